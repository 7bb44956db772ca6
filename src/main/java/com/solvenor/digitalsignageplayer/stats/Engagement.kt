/*
 * Mutable holder pairing a tag with a count and a duration.
 */
package com.solvenor.digitalsignageplayer.stats

class Engagement {

    var count: Int = 0
    var duration: Double = 0.0
    var tag: String = ""

}
