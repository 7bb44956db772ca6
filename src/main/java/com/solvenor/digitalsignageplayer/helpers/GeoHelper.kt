package com.solvenor.digitalsignageplayer.helpers

import android.location.Location
import android.util.Log
import org.json.JSONObject

/**
 * Helper class for geometric operations and location calculations
 */
object GeoHelper {

    /**
     * Check if a location is within a polygon defined by GeoJSON
     * @param geoJson GeoJSON string containing polygon geometry
     * @param point GeoPoint to check
     * @return true if point is inside the polygon
     */
    fun isGeoInPoint(geoJson: String, point: GeoPoint): Boolean {
        return try {
            val root = JSONObject(geoJson)
            val geometry = root.getJSONObject("geometry")
            val type = geometry.getString("type")
            // Only a single Polygon is handled; MultiPolygon, Point and other types count as
            // outside.
            if (type != "Polygon") {
                Log.w("GeoHelper", "Unsupported geometry type: $type")
                return false
            }

            // GeoJSON coordinates are [longitude, latitude]
            val coordsArr = geometry.getJSONArray("coordinates")
            val polygon = mutableListOf<List<Pair<Double, Double>>>()
            for (i in 0 until coordsArr.length()) {
                val ring = coordsArr.getJSONArray(i)
                val list = mutableListOf<Pair<Double, Double>>()
                for (j in 0 until ring.length()) {
                    val coord = ring.getJSONArray(j)
                    // GeoJSON: [longitude, latitude]
                    val lon = coord.getDouble(0)
                    val lat = coord.getDouble(1)
                    // Internally store as (latitude, longitude)
                    list.add(lat to lon)
                }
                // Rings after the first are parsed but never tested, so a point inside a hole
                // still counts as inside.
                polygon.add(list)
            }

            // Use the first ring as the exterior
            val exterior = polygon.first()
            // Point check: (latitude, longitude)
            isPointInPolygon(point.latitude to point.longitude, exterior)
        } catch (e: Exception) {
            // Missing keys, malformed numbers and an empty coordinates array (first() throws) all
            // end here as false.
            Log.e("GeoHelper", "isGeoInPoint: Cannot parse geo location: ${e.message}")
            false
        }
    }

    /**
     * Check if a location is within a polygon defined by GeoJSON
     * @param geoJson GeoJSON string containing polygon geometry
     * @param location Android Location object
     * @return true if location is inside the polygon
     */
    fun isGeoInPoint(geoJson: String, location: Location): Boolean {
        // NaN coordinates are treated as outside without parsing the GeoJSON.
        if (location.latitude.isNaN() || location.longitude.isNaN()) {
            return false
        }
        return isGeoInPoint(geoJson, GeoPoint(location.latitude, location.longitude))
    }

    /**
     * Check if a location is within a polygon defined by GeoJSON
     * @param geoJson GeoJSON string containing polygon geometry
     * @param geoCoordinate GeoCoordinate to check
     * @return true if coordinate is inside the polygon
     */
    fun isGeoInPoint(geoJson: String, geoCoordinate: GeoCoordinate?): Boolean {
        // A null or unknown coordinate is outside by definition.
        if (geoCoordinate == null || !geoCoordinate.isKnown()) {
            return false
        }
        return isGeoInPoint(geoJson, GeoPoint(geoCoordinate.latitude, geoCoordinate.longitude))
    }

    /**
     * Convert Location to GeoCoordinate
     * @param location Android Location object
     * @return GeoCoordinate
     */
    fun locationToGeoCoordinate(location: Location): GeoCoordinate {
        return GeoCoordinate(location.latitude, location.longitude)
    }

    /**
     * Determines if a point (lat, lon) is inside a polygon using the ray-casting algorithm.
     * @param point The point to check as a Pair(latitude, longitude)
     * @param polygon The list of polygon vertices as Pair(latitude, longitude)
     * @return true if the point is inside the polygon
     */
    private fun isPointInPolygon(point: Pair<Double, Double>, polygon: List<Pair<Double, Double>>): Boolean {
        // x is latitude and y is longitude, matching the order stored in the rings.
        val x = point.first
        val y = point.second
        var inside = false
        // j starts at the last vertex, so the first edge closes the ring. A repeated closing point
        // gives a zero-length edge, which never straddles y.
        var j = polygon.lastIndex
        for (i in polygon.indices) {
            val (xi, yi) = polygon[i]
            val (xj, yj) = polygon[j]
            // An edge counts only if it straddles y and its crossing lies past x. Example: square
            // (0,0),(0,2),(2,2),(2,0) and point (1,1) give one crossing at x=2, so the point is
            // inside. 1e-10 keeps the divisor nonzero.
            val intersect = ((yi > y) != (yj > y)) &&
                (x < (xj - xi) * (y - yi) / (yj - yi + 1e-10) + xi)
            // An odd number of crossings means inside.
            if (intersect) inside = !inside
            j = i
        }
        return inside
    }
}
