/*
 * An overlay-layout action that is active for duration seconds, counted from its ISO-formatted
 * createdDt. isServiced reports whether that window has closed.
 */
package com.solvenor.digitalsignageplayer.action

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

class OverlayLayoutPlayerAction(
    var layoutId: Int = 0,
    var duration: Int = 0,
    var downloadRequired: Boolean = false,
    var createdDt: String = ""
) : PlayerActionInterface {
    override val actionName: String
        get() = NAME

    private var _id: UUID? = null
    val id: UUID
        get() {
            if (this._id == null || this._id == UUID(0, 0))
                this._id = UUID.randomUUID()
            return this._id!!
        }

    fun isDownloadRequired(): Boolean {
        return downloadRequired
    }

    fun isServiced(): Boolean {
        return try {
            val startTime = LocalDateTime.parse(createdDt, formatter)
            val endTime = startTime.plusSeconds(duration.toLong())
            // With duration 30 this is true only once more than 30 seconds have passed since the
            // parsed start, and with duration 0 it is true as soon as now is after the start.
            LocalDateTime.now().isAfter(endTime)
        } catch(e: Exception) {
            // Unlike the layout-change action, an empty or unparseable createdDt counts as
            // serviced, so such an action is treated as finished.
            true
        }
    }

    companion object {
        const val NAME = "overlayLayout"
        private val formatter: DateTimeFormatter = DateTimeFormatter.ISO_DATE_TIME
    }
}
