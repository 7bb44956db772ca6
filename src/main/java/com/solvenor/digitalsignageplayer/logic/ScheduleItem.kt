/*
 * Models one playable schedule entry: its layout file, validity window, priority, geo rules and
 * cycle or interrupt settings, with two pieces of private state beside the public fields. The last
 * tested coordinate lets setIsGeoActive skip repeated location checks. The committed duration
 * counts playback against shareOfVoice for interrupt items: addCommittedDuration accumulates,
 * isDurationSatisfied compares and resetCommittedDuration starts a fresh count. The companion
 * builds a splash item and an adspace exchange placeholder.
 */
package com.solvenor.digitalsignageplayer.logic

import com.solvenor.digitalsignageplayer.helpers.GeoCoordinate
import com.solvenor.digitalsignageplayer.helpers.GeoHelper
import com.solvenor.digitalsignageplayer.helpers.GeoPoint
import com.solvenor.digitalsignageplayer.log.LogMessage
import java.io.Serializable
import java.util.Date
import java.util.UUID

/**
 * Equality needs id, scheduleId, both dates and actionId to match. Items read from the schedule
 * share the empty actionId; items made for actions carry their action's id.
 */
class ScheduleItem : Serializable {
    var id: Int = 0
    var scheduleId: Int = 0
    var layoutFile: String = ""
    var priority: Int = 0
    var fromDt = Date()
    var toDt = Date()
    var duration: Int = 0
    var isGeoAware: Boolean = false
    var isGeoActive: Boolean = false
    var geoLocation: String = ""
    /**
     * Last point checked by setIsGeoActive; null until a known coordinate arrives on a geo-aware
     * item.
     */
    private var testedAgainst: GeoPoint? = null
    var dependents: MutableList<String> = ArrayList()
    var actionId: UUID = UUID(0L, 0L)
    var isOverlay: Boolean = false
    var refresh: Boolean = false
    var cycleGroupKey: String = ""
    var cyclePlayCount: Int = 0
    var shareOfVoice: Int = 0
    var isCyclePlayback: Boolean = false
    var cycleScheduleItems: MutableList<ScheduleItem> = ArrayList()
    var maxPlaysPerHour: Int = 0
    var isAdspaceExchange: Boolean = false
    var override: Boolean = false

    var nodeName: String = ""
    /**
     * Changed only by addCommittedDuration and resetCommittedDuration, and read only by
     * isDurationSatisfied.
     */
    private var durationCommitted: Int = 0

    companion object {
        @JvmStatic
        fun splash(): ScheduleItem {
            val item = ScheduleItem()
            // Zero id and zero scheduleId are exactly what isSplash tests, so a freshly
            // constructed item with default fields also counts as a splash.
            item.id = 0
            item.scheduleId = 0
            item.duration = 10
            return item
        }

        @JvmStatic
        fun createForAdspaceExchange(duration: Int, shareOfVoice: Int): ScheduleItem {
            val item = ScheduleItem()
            // An id of -1 keeps this item from testing as a splash, and the window from the epoch
            // to Long.MAX_VALUE covers any date.
            item.id = -1
            item.isAdspaceExchange = true
            item.shareOfVoice = shareOfVoice
            item.duration = duration
            item.fromDt = Date(0)
            item.toDt = Date(Long.MAX_VALUE)
            item.layoutFile = "axe"
            item.isCyclePlayback = false
            return item
        }
    }

    override fun toString(): String {
        // For id 5, priority 2 and shareOfVoice 30 this gives "[5] (I) P2"; a non-interrupt item
        // gets "[5]  P2" with two spaces.
        val interrupt = if (isInterrupt()) "(I) " else " "
        return "[$id] ${interrupt}P$priority"
    }

    override fun hashCode(): Int {
        // Uses only fields that equals also compares, so equal items hash alike; changing id or
        // scheduleId while the item sits in a hash set or map key loses it there.
        return id + scheduleId
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScheduleItem) return false

        if (this.id != other.id) return false
        if (this.scheduleId != other.scheduleId) return false
        if (this.fromDt != other.fromDt) return false
        if (this.toDt != other.toDt) return false
        if (this.actionId != other.actionId) return false

        return true
    }

    fun isSplash(): Boolean {
        // Writes an audit log entry on every call.
        LogMessage.audit("ScheduleItem",  "isSplash",
            "Checking if ScheduleItem is splash: id=$id, scheduleId=$scheduleId, file=$layoutFile")
        return id == 0 && scheduleId == 0
    }

    fun isInterrupt(): Boolean {
        // Any positive shareOfVoice marks the item as an interrupt; 0 or a negative value does
        // not.
        return shareOfVoice > 0
    }

    // The location test is only re-run when the coordinate differs from the last one tested.
    fun setIsGeoActive(geoCoordinate: GeoCoordinate?): Boolean {
        // The active flag is cleared here but testedAgainst keeps its last value.
        if (!isGeoAware || geoCoordinate == null || !geoCoordinate.isKnown()) {
            isGeoActive = false
            return false
        }

        val current = GeoPoint(geoCoordinate.latitude, geoCoordinate.longitude)

        if (testedAgainst != null && testedAgainst == current) {
            return isGeoActive
        }

        testedAgainst = current

        // The result is stored so the early return above can hand it back for the same point.
        isGeoActive = GeoHelper.isGeoInPoint(geoLocation, current)
        return isGeoActive
    }

    fun addCommittedDuration(duration: Int) {
        durationCommitted += duration
    }

    fun isDurationSatisfied(): Boolean {
        // With shareOfVoice 30, commits of 10, 10 and 10 satisfy it on the third; with
        // shareOfVoice 0 it is satisfied before any commit.
        return durationCommitted >= shareOfVoice
    }

    fun resetCommittedDuration() {
        durationCommitted = 0
    }
}
