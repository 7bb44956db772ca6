package com.solvenor.digitalsignageplayer.log

import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * This class implements a persistent log for the application.  All the output goes to a trace file.
 */

class XiboTraceListener {

    companion object {

        private val locker : Any = Any()
        /**
         * forEach runs over a snapshot, so messages added by other threads during a flush do not
         * break the iteration.
         */
        private val traceMessages = CopyOnWriteArrayList<TraceMessage>()
        /**
         * This is recomputed on each access, so settings changes affect the next flush.
         */
        private val logPath : String
            get() = ApplicationSettings.default.libraryPath + "/" + ApplicationSettings.default.logLocation

        private fun getLogTypeFromString(category: String?) : LogType {
            return when (category) {
                "Info" -> LogType.Info
                "Audit" -> LogType.Audit
                "Error" -> LogType.Error
                else -> LogType.Audit
            }
        }

        /**
         * Write a message into the collection of trace messages, for later storage to disk.
         */
        private fun addToCollection(message: String, category: String?) {
            // With "off" everything is dropped, with "error" only Error is kept, and with "info"
            // Error and Info are kept. Any other level keeps every category.
            if (ApplicationSettings.default.logLevel == "off")
                return
            val logType = getLogTypeFromString(category)
            if (ApplicationSettings.default.logLevel == "error" && logType != LogType.Error)
                return
            if (ApplicationSettings.default.logLevel == "info" &&
                logType != LogType.Error &&
                logType != LogType.Info)
                return

            val dateString = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            traceMessages.add(TraceMessage(message, dateString, category ?: "Audit"))
            // Audit level flushes on the 101st message and the other levels flush on the 26th.
            if (traceMessages.size > (if (ApplicationSettings.default.logLevel == "audit") 100 else 25))
                flush()
        }

        /**
         * Persist the trace messages to log file
         */
        private fun flushToFile() {
            if (traceMessages.isEmpty())
                return
            // Only the messages taken here are written and then removed, so a message another
            // thread adds meanwhile stays for the next flush.
            val messages = traceMessages.toList()
            try {
                // The millisecond suffix gives each flush its own file.
                val path = logPath + "_" + System.currentTimeMillis().toString()

                OutputStreamWriter(FileOutputStream(File(path), true), "utf-8").use {  output ->
                    messages.forEach { message ->
                        val theMessage = "<trace date=\"" + message.dateTime + "\" category=\"" + message.category +"\">" + message.message + "</trace>"
                        output.write( theMessage + "\n")
                    }
                }
            } catch (e: Exception) {
                // Write failures are ignored; the collected messages are dropped either way
            } finally {
                // They are removed even if the write fails, so failed messages are dropped, not
                // retried.
                messages.forEach { traceMessages.remove(it) }
            }
        }

        fun write(message: String, category: String? = null) {
            addToCollection(message, category)
        }

        fun writeLine(message: String, category: String? = null) {
            write(message + "\n", category)
        }

        /**
         * The current stack trace is appended. detailMessage is stored as the category and
         * filtered as Audit unless it names another type.
         */
        fun fail(message: String, detailMessage: String? = null) {
            var writeMessage = StringBuilder()
            writeMessage.appendLine(message)
            writeMessage.append(Throwable().stackTraceToString())
            addToCollection(writeMessage.toString(), detailMessage)
        }

        fun close() {
            flush()
        }

        fun flush() {
            // Write the collected messages to disk, one flush at a time so none is written twice
            synchronized(locker) { flushToFile() }
        }
    }

}
