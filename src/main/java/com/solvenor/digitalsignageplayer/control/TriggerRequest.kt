/*
 * Holds a trigger string and integer id, serializable with kotlinx.serialization.
 */
package com.solvenor.digitalsignageplayer.control

import kotlinx.serialization.Serializable

@Serializable
data class TriggerRequest(val trigger: String, val id: Int)
