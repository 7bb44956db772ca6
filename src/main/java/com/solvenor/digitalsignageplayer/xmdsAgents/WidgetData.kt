package com.solvenor.digitalsignageplayer.xmdsAgents

import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import java.io.File
import java.util.Date

/**
 * Refresh state for one widget's data, cached as widget_<id>.json in the library path.
 */
class WidgetData {
    var widgetId: Int = 0
    var updatedDt: Date = Date(0)
    var updateInterval: Int = 0
    var forceUpdate: Boolean = false

    /**
     * Get the path to the widget file
     * @return The local file path
     */
    fun getPath(): String {
        return ApplicationSettings.default.libraryPath + "/widget_" + widgetId + ".json"
    }

    /**
     * Is the Widget Data Up To Date
     * @return True if the widget data is up to date
     */
    fun isUpToDate(): Boolean {
        var rtn = false

        //does the widget exist
        val wd = File(getPath())
        if (wd.exists()) {
            //file last modified
            var fileDate = Date(wd.lastModified())

            //is the DB date newer
            if (fileDate.after(updatedDt)) {
                // The newer of the file time and updatedDt counts as the last update.
                fileDate = Date(fileDate.time)
            } else {
                fileDate = Date(updatedDt.time)
            }

            //Get the checked date
            val checked = System.currentTimeMillis()

            //work out total seconds between checked date and file date
            val secondsBetween = (checked - fileDate.time) / 1000

            //only update if the update time for the widget has been exceeded
            if (secondsBetween < updateInterval) {
                // Up to date only while fewer than updateInterval seconds have passed. For
                // example, with a 600 s interval a 599 s old update still counts. A missing file
                // always counts as stale.
                rtn = true
            }
        }

        //return true or false depending on result
        return rtn
    }
}
