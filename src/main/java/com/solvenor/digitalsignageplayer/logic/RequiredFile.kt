/*
 * Mutable record of one required file, with checksum, save name, type, retry count, download and
 * chunk progress, and its owning layout, region, media and dependency.
 */
package com.solvenor.digitalsignageplayer.logic

import java.util.Date

class RequiredFile {
    var id: Int = 0
    var size: Double = 0.0
    var md5: String = ""
    var path: String = ""
    var saveAs: String = ""
    var fileType: String = ""
    var isHttp: Boolean = false
    var retrys: Int = 0
    var isComplete: Boolean = false
    var lastChecked = Date()
    var layoutId: Int = 0
    var regionId: String = ""
    var mediaId: String = ""
    var updateInterval: Int = 0
    var isDownloading: Boolean = false
    var chunkSize: Double = 0.0
    var chunkOffset: Double = 0.0
    var dependencyFileType: String = ""
    var dependencyId: String = ""

    /**
     * Compares the type case-insensitively, so "Widget" or "WIDGET" also count.
     */
    fun isWidgetData():Boolean{
        return fileType.equals("widget", ignoreCase = true)
    }
}
