package com.solvenor.digitalsignageplayer.helpers

/**
 * A latitude and longitude, compared by value.
 */
data class GeoPoint(val latitude: Double, val longitude: Double)
