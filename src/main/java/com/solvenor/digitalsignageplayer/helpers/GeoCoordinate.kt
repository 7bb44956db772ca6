package com.solvenor.digitalsignageplayer.helpers

/**
 * A location's latitude and longitude; NaN in either means the location is not known.
 */
class GeoCoordinate(val latitude: Double, val longitude: Double) {
    fun isKnown(): Boolean = !latitude.isNaN() && !longitude.isNaN()
}
