/*
 * A layout-change action that counts how often it has played and decides when it is finished. With
 * a duration of 0 it is serviced once it has played at least once. Otherwise it is serviced once
 * that many seconds have passed since its createdDt timestamp.
 */
package com.solvenor.digitalsignageplayer.action

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class LayoutChangePlayerAction : PlayerActionInterface {
    override val actionName: String
        get() = NAME

    private var _id: UUID? = null
    val id: UUID
        get() {
            // An unset or nil id is replaced with a random one on first read and then stays fixed.
            if (_id == null || _id == UUID(0,0))
                _id = UUID.randomUUID()
            return _id!!
        }

    private var playCount = 0
    var layoutId = 0
    var downloadRequired = false
    var duration = 0
    var changeMode = ""
    var createdDt = ""

    fun isDownloadRequired() : Boolean {
        return downloadRequired
    }

    fun setPlayed() {
        playCount++
    }

    fun isServiced(): Boolean {
        if (duration == 0) {
            return playCount > 0
        }

        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            val date = sdf.parse(createdDt)
            val now = Date()

            // For example, with duration 60 the action counts as serviced from 60 seconds after
            // createdDt onward, while an unparseable createdDt returns false and keeps it pending.
            date != null && (date.time + (duration * 1000) < now.time)
        }
        catch(ex: Exception) {
            false
        }
    }

    companion object {
        const val NAME = "changeLayout"
    }
}
