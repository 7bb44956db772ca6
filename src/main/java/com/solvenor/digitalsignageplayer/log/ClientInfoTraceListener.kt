/*
 * Routes text log calls into the ClientInfo message buffer, filtering by the configured log level.
 * Category names map to LogType, and null or unknown names are treated as Audit. Level "error"
 * keeps only Error, "info" keeps Error and Info, "audit" keeps everything, and any other level
 * keeps nothing.
 */
package com.solvenor.digitalsignageplayer.log

import com.solvenor.digitalsignageplayer.logic.ApplicationSettings

class ClientInfoTraceListener {
    
    companion object {
        private fun getLogTypeFromString(category: String?): LogType {
            return when (category) {
                "Info" -> LogType.Info
                "Audit" -> LogType.Audit
                "Error" -> LogType.Error
                else -> LogType.Audit
            }
        }
        
        /**
         * Objects passed without a category are recorded only at audit level.
         */
        fun write(obj: Any) {
            when (ApplicationSettings.default.logLevel) {
                "audit" -> ClientInfo.instance.addToLogGrid(obj.toString(), LogType.Audit)
                else -> {} // Do nothing
            }
        }
        
        fun write(message: String, category: String? = null) {
            val logType = getLogTypeFromString(category)
            when (ApplicationSettings.default.logLevel) {
                "error" -> if (logType == LogType.Error) {
                    ClientInfo.instance.addToLogGrid(message, logType)
                }
                "info" -> if (logType == LogType.Error || logType == LogType.Info) {
                    ClientInfo.instance.addToLogGrid(message, logType)
                }
                "audit" -> ClientInfo.instance.addToLogGrid(message, logType)
                else -> {} // Do nothing
            }
        }
        
        fun writeLine(message: String) {
            // No category means Audit, so this line is dropped unless the level is audit.
            write(message + "\n", null)
        }
        
        fun writeLine(obj: Any) {
            write("$obj\n", null)
        }
        
        fun writeLine(message: String, category: String) {
            write(message + "\n", category)
        }
        
        fun writeLine(obj: Any, category: String) {
            write("$obj\n", category)
        }
        
        fun fail(message: String) {
            // No-op
        }
        
        fun fail(message: String, detailMessage: String) {
            // No-op
        }
    }
}
