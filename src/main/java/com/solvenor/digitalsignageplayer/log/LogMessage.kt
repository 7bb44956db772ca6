package com.solvenor.digitalsignageplayer.log

import android.util.Log
import com.solvenor.digitalsignageplayer.logic.XmlHelper
import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory

/**
 * This class represents a log message on the system.  It is written out as an XML fragment and can be
 * rebuilt from one; text that cannot be parsed is kept as the message itself.
 */
class LogMessage {
    var logDate : Date = Date()
    var thread : String? = null
    var method : String? = null
    var message : String? = null
    var scheduleId : Int = 0
    var layoutId : Int = 0
    var mediaId : Int = 0

    /**
     * Any parse failure keeps the whole input as the message, with method "Unknown" and the
     * current thread's name. This includes malformed XML or a bad date.
     */
    constructor(xmlMessage : String) {
        logDate = Date()
        try {
            var xmlDocumentBuilderFactory = DocumentBuilderFactory.newInstance()
            var xmlDocumentBuilder = xmlDocumentBuilderFactory.newDocumentBuilder()
            // The fragment gets a root element so that its elements parse as one document.
            val bytesMsg = "<log>$xmlMessage</log>".toByteArray()
            val inputMsg = ByteArrayInputStream(bytesMsg)
            val xml = xmlDocumentBuilder.parse(inputMsg)

            // A missing logdate gives the 1970 default rather than the current time.
            val dateString = XmlHelper.selectFirstElementInnerTextOrDefault(xml,"logdate", "1970-01-01 00:00:00")
            // Locale.US keeps the digits ASCII whatever the device locale. A string that does not
            // match the pattern throws, and the catch below handles it.
            logDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateString) ?: Date()
            message = XmlHelper.selectFirstElementInnerTextOrDefault(xml, "message", "")
            method = XmlHelper.selectFirstElementInnerTextOrDefault(xml, "method", "")
            thread = XmlHelper.selectFirstElementInnerTextOrDefault(xml, "thread", "")
        }
        catch (e: Exception) {
            logDate = Date()
            message = xmlMessage
            method = "Unknown"
            thread = Thread.currentThread().name
        }
    }

    constructor(method : String, message : String) {
        this.logDate = Date()
        this.method = method
        this.message = message
        thread = Thread.currentThread().name
    }

    /**
     * The ids stay 0 unless one of these overloads sets them.
     */
    constructor(method :String, message : String, scheduleId : Int, layoutId : Int) : this(method, message) {
        this.scheduleId = scheduleId
        this.layoutId = layoutId
    }

    constructor(method : String, message : String, scheduleId : Int, layoutId: Int, mediaId : Int) : this(method, message, scheduleId, layoutId) {
       this.mediaId = mediaId
    }

    override fun toString() : String {
        var sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var str = StringBuilder()
        str.append("<logdate>" + sdf.format(logDate) + "</logdate>")
        str.append("<thread>" + (thread ?: "") + "</thread>")
        str.append("<method>" + (method ?: "") + "</method>")
        // Only the message text is escaped. Thread and method are written as they are.
        str.append("<message>" + escapeXml(message ?: "") + "</message>")
        // A zero id is treated as "none" and its element is left out.
        if (scheduleId != 0)
            str.append("<scheduleid>" + scheduleId + "</scheduleid>")
        if (layoutId != 0)
            str.append("<layoutid>" + layoutId + "</layoutid>")
        if (mediaId != 0)
            str.append("<mediaid>" + mediaId + "</mediaid>")
        return str.toString()
    }

    /**
     * "&" must be replaced first. Otherwise the entities added by later replacements would be
     * escaped again, so "<" would become "&amp;lt;" instead of "&lt;".
     */
    private fun escapeXml(input: String): String {
        return input
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    /**
     * These helpers go to Android's Log, where audit maps to debug and trace to verbose, and as an
     * entry of their category to the trace file and ClientInfo, which keep it by the log level;
     * trace counts as Audit there.
     */
    companion object {
        fun error(className: String, method: String, message: String) {
            Log.e(className, "$method: $message")
            write("Error", className, method, message)
        }

        fun info(className: String, method: String, message: String) {
            Log.i(className, "$method: $message")
            write("Info", className, method, message)
        }

        fun audit(className: String, method: String, message: String) {
            Log.d(className, "$method: $message")
            write("Audit", className, method, message)
        }

        fun trace(className: String, method: String, message: String) {
            Log.v(className, "$method: $message")
            write("Audit", className, method, message)
        }

        private fun write(category: String, className: String, method: String, message: String) {
            val entry = LogMessage("$className.$method", message).toString()
            XiboTraceListener.write(entry, category)
            ClientInfoTraceListener.write(entry, category)
        }
    }

}
