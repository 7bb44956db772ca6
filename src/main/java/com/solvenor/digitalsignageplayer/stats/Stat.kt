/*
 * Mutable record of one statistic, with a type defaulting to MEDIA, a time span whose ends both
 * default to creation time, and engagements keyed by string.
 */
package com.solvenor.digitalsignageplayer.stats

import android.location.Location
import java.util.Date

class Stat {

    var scheduleId: Int = 0
    var layoutId: Int = 0
    var widgetId: String? = null
    var type: StatType = StatType.MEDIA
    var duration: Double = 0.0
    var from: Date = Date()
    var to: Date = Date()
    var count: Int = 0
    val engagements: HashMap<String, Engagement> = HashMap()
    var tag: String? = null
    var geoStart: Location? = null
    var geoEnd: Location? = null


}
