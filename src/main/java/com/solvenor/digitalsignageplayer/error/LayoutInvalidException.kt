/*
 * Exception subclass carrying only a caller-supplied message string.
 */
package com.solvenor.digitalsignageplayer.error

class LayoutInvalidException(message: String) : Exception(message)
