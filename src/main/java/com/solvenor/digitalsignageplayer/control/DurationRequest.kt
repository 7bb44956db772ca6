package com.solvenor.digitalsignageplayer.control

import kotlinx.serialization.Serializable

/**
 * Serializable data class for duration updates; expire needs no duration, so it defaults to 0
 */
@Serializable
data class DurationRequest(val id: Int, val duration: Int = 0)
