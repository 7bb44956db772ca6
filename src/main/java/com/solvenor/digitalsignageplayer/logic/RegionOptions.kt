/*
 * Mutable settings for one display region: geometry, background, looping, owning layout and
 * schedule, and transition, defaulting to zero, empty, false or the epoch date.
 */
package com.solvenor.digitalsignageplayer.logic

import java.util.Date

data class RegionOptions(
    var scaleFactor: Double = 1.0,
    var width: Int = 0,
    var height: Int = 0,
    var top: Int = 0,
    var left: Int = 0,
    var originalWidth: Int = 0,
    var originalHeight: Int = 0,
    var backgroundLeft: Int = 0,
    var backgroundTop: Int = 0,
    var regionLoop: Boolean = false,
    var layoutId: Int = 0,
    var regionId: String = "",
    var scheduleId: Int = 0,
    var backgroundImage: String = "",
    var backgroundColor: String = "",
    var layoutModifiedDate: Date = Date(0),
    var playerWidth: Int = 0,
    var playerHeight: Int = 0,
    var transitionType: String = "",
    var transitionDuration: Int = 0,
    var transitionDirection: String = ""
){
    /**
     * Overrides the data-class text to show only size, position and ids, e.g. (640,360,0,0,5,r1).
     */
    override fun toString(): String {
        return "($width,$height,$top,$left,$layoutId,$regionId)"
    }

}
