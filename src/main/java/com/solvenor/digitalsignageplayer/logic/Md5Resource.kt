/*
 * Mutable record tying an md5 string and a path to a cacheDate.
 */
package com.solvenor.digitalsignageplayer.logic

import java.util.Date

data class Md5Resource(var md5: String, var path: String, var cacheDate: Date)
