/*
 * Holds the serializable request body posted to the fault endpoint.
 */
package com.solvenor.digitalsignageplayer.control

import kotlinx.serialization.Serializable

@Serializable
data class FaultRequest(
    val code: Int,
    val key: String,
    val ttl: Int,
    val reason: String,
)
