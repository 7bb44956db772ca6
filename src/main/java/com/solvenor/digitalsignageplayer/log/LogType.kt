package com.solvenor.digitalsignageplayer.log

/**
 * The category of a log message.
 */
enum class LogType {
    /**
     * XiboTraceListener files unknown or missing category strings under Audit.
     */
    Info, Audit, Error
}
