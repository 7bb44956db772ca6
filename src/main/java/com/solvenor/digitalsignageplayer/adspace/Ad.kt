/*
 * Holds one ad's playback, wrapper and geo settings as mutable fields with empty, zero or fixed
 * defaults. Durations are stored as colon-separated text, and a shared private parser turns them
 * into whole seconds for getDuration and getWrapperAllowedDuration. The remaining helpers derive
 * an aspect ratio, a file name and a geo gate.
 */
package com.solvenor.digitalsignageplayer.adspace

import android.location.Location
import android.util.Log

/**
 * Standardized Ad object used for playback and Wrapper logic.
 */
data class Ad(
    var id: String = "",
    var adId: String = "",
    var title: String = "",
    var creativeId: String = "",
    var duration: String = "00:00:30", // Default to 30 seconds
    var type: String = "",          // e.g., "video/mp4", "image/jpeg"
    var xiboType: String = "",
    var width: Int = 0,
    var height: Int = 0,
    var adTagUri: String = "",
    var url: String = "",
    var impressionUrls: MutableList<String> = mutableListOf(),
    var errorUrls: MutableList<String> = mutableListOf(),
    
    // Wrapper specific parameters
    var isWrapper: Boolean = false,
    var isWrapperResolved: Boolean = false,
    var isWrapperOpenImmediately: Boolean = false,
    var isWrapperResolving: Boolean = false,
    var countWraps: Int = 0,
    
    var wrapperAllowedTypes: MutableList<String> = mutableListOf(),
    var wrapperAllowedDuration: String = "00:00:00",
    var wrapperPartner: String = "",
    var wrapperFileScheme: String = "creativeId", // fileName | creativeId
    var wrapperExtendUrl: String = "",
    var wrapperHttpMethod: String = "GET",
    var wrapperMaxDuration: Int = 0,
    var wrapperRateLimit: Int = 0,
    
    // Geo-Aware
    var isGeoAware: Boolean = false,
    var geoLocation: String = ""
) {
    fun getAspectRatio(): Double {
        // A zero height returns 0.0 instead of dividing; 1920x1080 gives about 1.778.
        return if (height == 0) 0.0 else width.toDouble() / height.toDouble()
    }

    fun getDuration(): Int {
        return try {
            // With the default "00:00:30" this yields 30; any exception yields 0.
            parseDuration(duration)
        } catch (e: Exception) {
            0
        }
    }
    
    fun getWrapperAllowedDuration(): Int {
        return try {
            parseDuration(wrapperAllowedDuration)
        } catch (e: Exception) {
            0
        }
    }

    /**
     * With the fileName scheme, url ".../clip.mp4" gives "axe_clip.mp4". Any other scheme uses
     * creativeId: type "video/mp4" with id "123" gives "axe_123.mp4", and non-video types get no
     * extension.
     */
    fun getFileName(): String {
        return if (wrapperFileScheme == "fileName") {
            "axe_${url.substringAfterLast("/")}"
        } else {
            if (type.startsWith("video")) {
                val ext = type.substringAfter("/")
                "axe_${creativeId}.${ext}"
            } else {
                "axe_${creativeId}"
            }
        }
    }
    
    // The position is only logged; any readable location counts as active.
    fun isGeoActive(lastLocation: Location?): Boolean {
        // Ads that are not geo-aware always count as active, whatever the location.
        if (!isGeoAware) return true
        if (lastLocation == null) return false
        
        return try {
            val lat = lastLocation.latitude
            val lon = lastLocation.longitude
            val point = Pair(lat, lon)
            Log.d("Ad", "Checking geo location for point $point against $geoLocation")
            true 
        } catch (e: Exception) {
            Log.e("Ad", "Geo check failed: ${e.message}")
            false
        }
    }

    private fun parseDuration(time: String): Int {
        // Non-numeric parts count as 0, so "01:xx:05" becomes 3605.
        val parts = time.split(":").map { it.toIntOrNull() ?: 0 }
        // "1:30" gives 90 seconds, and four or more parts give 0.
        return when (parts.size) {
            1 -> parts[0]
            2 -> parts[0] * 60 + parts[1]
            3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
            else -> 0
        }
    }
}
