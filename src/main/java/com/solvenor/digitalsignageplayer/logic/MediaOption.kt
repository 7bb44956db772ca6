package com.solvenor.digitalsignageplayer.logic

/**
 * Media option
 */
class MediaOption(var name: String = "", var value: String = "")
