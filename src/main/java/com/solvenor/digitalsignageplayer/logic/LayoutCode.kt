/*
 * Holds a mutable pairing of a layout id with a code string.
 */
package com.solvenor.digitalsignageplayer.logic

data class LayoutCode(var layoutId: Int, var code: String)
