package com.solvenor.digitalsignageplayer.logic

import java.util.Locale

// Uppercases the first character using the root locale
private fun String.firstCharToUpper(): String = this.replaceFirstChar { it.uppercase(Locale.ROOT) }
