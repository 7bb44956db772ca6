package com.solvenor.digitalsignageplayer.control

import kotlinx.serialization.Serializable

/**
 * Serializable data class for duration updates
 */
@Serializable
data class DurationRequest(val id: Int, val duration: Int)
