/*
 * Exception subclass with no-argument and message constructors, adding no fields or behavior.
 */
package com.solvenor.digitalsignageplayer.adspace

class AdspaceNoAdException : Exception {
    constructor() : super()
    constructor(message: String) : super(message)
}
