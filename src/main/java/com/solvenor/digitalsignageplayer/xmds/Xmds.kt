/*
 * Calls a SOAP service over HTTP and returns its answers as strings, byte arrays or booleans. Each
 * public method puts its arguments into an ordered map and passes it to makeSoapRequest, along
 * with a method name and a return type. makeSoapRequest builds the envelope with
 * buildSoapEnvelope, which escapes string values with escapeXml, and posts it on the IO
 * dispatcher. A non-200 status becomes SoapFaultException, RateLimitException or a plain
 * Exception. On success, extractSoapResponse pulls out the inner text and the return type selects
 * the conversion. The url field must be set before any call.
 */
package com.solvenor.digitalsignageplayer.xmds

import android.util.Base64
import android.util.Log
import com.solvenor.digitalsignageplayer.log.LogMessage
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Requests share only the url field. Each request reads url once at its start, so changing it
 * affects only requests that start later.
 */
class Xmds {
    /**
     * While this is empty, every request throws IllegalArgumentException before any connection is
     * opened.
     */
    var url: String = ""
    var useDefaultCredentials: Boolean = true
    var credentials: String? = null

    companion object {
        private const val TAG = "Xmds"
        private const val SOAP_NAMESPACE = "urn:xmds"
        private const val SOAP_ENCODING_NS = "http://schemas.xmlsoap.org/soap/encoding/"
        private const val SOAP_ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/"
    }

    /**
     * Returns a ByteArray for "base64Binary", a Boolean for "boolean" and a String for any other
     * type. The public wrappers cast the result on that basis, so a wrapper's cast must match the
     * type it passes.
     */
    private suspend fun makeSoapRequest(methodName: String, parameters: Map<String, Any>, returnType: String = "string"): Any = withContext(Dispatchers.IO) {
        // The field is read once, so the emptiness check and the connection use the same value.
        val urlToCall = url

        if (urlToCall.isEmpty()) {
            Log.e(TAG, "URL must be set before making requests")
            throw IllegalArgumentException("URL must be set before making requests")
        }

        // The server key is kept out of the log, and long values are cut, so that a log or a
        // file sent is not logged whole again
        LogMessage.audit(TAG, "makeSoapRequest", "Making SOAP request to $urlToCall for method $methodName with parameters: ${parameters.filterKeys { it != "serverKey" }.mapValues { it.value.toString().take(200) }}")

        // The finally block below disconnects this connection on every path, including a throw.
        val connection = URL(urlToCall).openConnection() as HttpURLConnection

        try {
            // Prepare SOAP envelope
            val soapEnvelope = buildSoapEnvelope(methodName, parameters)

            // Configure request
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            // The header value is the namespace, a hash sign and the method name, for example
            // "urn:xmds#Schedule".
            connection.setRequestProperty("SOAPAction", "$SOAP_NAMESPACE#$methodName")
            // doOutput must be true before the request body can be written to outputStream.
            connection.doOutput = true
            connection.doInput = true
            // The limits are 30000 ms, or 30 seconds, for connecting and 30 seconds for each read.
            connection.connectTimeout = 30000
            connection.readTimeout = 30000

            // Write SOAP envelope
            OutputStreamWriter(connection.outputStream, "UTF-8").use{ writer ->
                writer.write(soapEnvelope)
                // Closing the writer in use also closes the output stream. The body must be
                // complete before responseCode is read, because reading it sends the request and
                // waits for the status.
                writer.flush()
            }

            // This blocks until the server's status line arrives, or throws an IOException on
            // timeout or network failure.
            val responseCode = connection.responseCode


            // Checks run in this order: a SOAP fault first, then 429, then a generic error. So a
            // 429 whose body holds a faultstring throws SoapFaultException, not
            // RateLimitException.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // When errorStream is null, the code falls back to inputStream. If that throws
                // IOException, the error body becomes "".
                val error = connection.errorStream?.let {
                    BufferedReader(InputStreamReader(it)).use { reader -> reader.readText() }
                } ?: try {
                    connection.inputStream.let {
                        BufferedReader(InputStreamReader(it)).use { reader -> reader.readText() }
                    }
                } catch (e: IOException) {
                    // An error answer with no body (e.g. a bare 429) has no stream to read
                    ""
                }

                // An empty or fault-free body gives null here, so control falls through to the
                // status checks.
                val faultString = extractFaultString(error)
                if(faultString != null){
                    throw SoapFaultException(faultString)
                } else if (responseCode == 429) {
                    // Retry-After is read only as whole seconds. A missing header, or a value in
                    // date form, gives the default of 120.
                    val retryAfter = connection.getHeaderField("Retry-After")?.toIntOrNull() ?: 120
                    throw RateLimitException("Rate limited. Retry after: $retryAfter seconds.", retryAfter)
                }

                // Only the first 200 characters of the error body go into the message.
                throw Exception("HTTP error $responseCode: ${error.take(200)}")

            }

            // The success body is decoded as UTF-8. The error bodies above use the platform
            // default charset.
            val response = BufferedReader(
                InputStreamReader(connection.inputStream, "UTF-8")
            ).use { reader: BufferedReader -> reader.readText() }


            val result = extractSoapResponse(methodName, response, returnType)

            // For base64Binary results, this logs the still-encoded text.
            LogMessage.audit(TAG, "makeSoapRequest", "Response for $methodName: ${result.take(200)}")


            // Boolean results are true only for "true" in any case. An empty result, as when the
            // tag is missing, gives false. Base64.decode turns "" into an empty array.
            return@withContext when (returnType) {
                "base64Binary" -> {
                    Base64.decode(result, Base64.DEFAULT)
                }

                "boolean" -> {
                    result.equals("true", ignoreCase = true)
                }

                else -> result
            }

        } finally {
            connection.disconnect()
        }
    }

    /**
     * Keys are written raw as element names. Only String values are escaped; other values use
     * toString, so Int 7 becomes "7" and Double 0.0 becomes "0.0". Because mapOf keeps insertion
     * order, the parameters appear in the order the caller listed them.
     */
    private fun buildSoapEnvelope(methodName: String, parameters: Map<String, Any>): String {
        val parametersXml = parameters.entries.joinToString("") { (key, value) ->
            val xmlValue = when (value) {
                is String -> escapeXml(value)
                else -> value.toString()
            }
            "<${key}>${xmlValue}</${key}>"
        }

        // The method element carries the tns prefix, while its parameter elements have no prefix.
        return """<?xml version="1.0" encoding="UTF-8"?>
<soap:Envelope xmlns:soap="$SOAP_ENVELOPE_NS" 
               xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
               xmlns:xsd="http://www.w3.org/2001/XMLSchema"
               xmlns:tns="$SOAP_NAMESPACE"
               soap:encodingStyle="$SOAP_ENCODING_NS">
    <soap:Body>
        <tns:$methodName>
            $parametersXml
        </tns:$methodName>
    </soap:Body>
</soap:Envelope>"""
    }


    /**
     * The ampersand must be replaced first. Otherwise the entities added by the later replacements
     * would be escaped again; as written, "a<b&c" becomes "a&lt;b&amp;c".
     */
    private fun escapeXml(text: String): String {
        return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\'", "&apos;")
            .replace("\"", "&quot;")
    }

    /**
     * Works in two steps: find the method's Response wrapper, then find the result element inside
     * it.
     */
    private fun extractSoapResponse(methodName: String, soapResponse: String, returnType: String): String {
        val responseWrapperTag = "${methodName}Response"

        // An optional namespace prefix is allowed, so "<ns1:ScheduleResponse>" matches. The lazy
        // group stops at the first closing wrapper tag.
        val responseWrapperRegex = Regex("<(?:[^:]+:)?$responseWrapperTag[^>]*>([\\s\\S]*?)</(?:[^:]+:)?$responseWrapperTag>", RegexOption.IGNORE_CASE)
        val responseWrapperMatch = responseWrapperRegex.find(soapResponse, 0)

        // Group 0 is the whole match, tags included. If no wrapper is found, the whole response is
        // searched instead.
        val responseContent = responseWrapperMatch?.groups?.get(0)?.value ?: soapResponse

        // Any method not listed here reads its result from a "return" element.
        val responseTag: String = when (methodName) {
            "Schedule" -> "ScheduleXml"
            "RequiredFiles" -> "RequiredFilesXml"
            "RegisterDisplay" -> "ActivationMessage"
            "GetFile", "GetDependency" -> "file"
            "GetResource" -> "resource"
            "GetData" -> "data"
            "GetWeather" -> "data"
            "SubmitLog", "SubmitStats", "MediaInventory", "SubmitScreenShot", "ReportFaults", "NotifyStatus" -> "success"
            else -> "return"
        }

        val tagRegex = Regex("<(?:[^:]+:)?$responseTag[^>]*>([\\s\\S]*?)</(?:[^:]+:)?$responseTag>", RegexOption.IGNORE_CASE)
        val match = tagRegex.find(responseContent, 0)

        // A missing result element yields "". That becomes false for boolean results and an empty
        // array for base64Binary ones.
        var result = match?.groups?.get(1)?.value ?: ""

        result = result.trim()

        // Base64 text contains no entities, so it skips this step. Replacing "&amp;" last keeps
        // "&amp;lt;" as the literal text "&lt;" rather than turning it into "<".
        if (returnType != "base64Binary") {
                result = result.replace("&lt;", "<")
                    .replace("&gt;", ">")
                    .replace("&apos;", "\'")
                    .replace("&quot;", "\"")
                    .replace("&amp;", "&")
        }
        return result
    }

    /**
     * Because the pattern is [^<]+, a faultstring that is empty or contains markup does not match,
     * and the method returns null.
     */
    private fun extractFaultString(soapResponse: String): String? {
        val faultRegex = Regex("<(?:[^:]+:)?faultstring[^>]*>([^<]+)</(?:[^:]+:)?faultstring>", RegexOption.IGNORE_CASE)
        val match = faultRegex.find(soapResponse, 0)
        return match?.groups?.get(1)?.value?.trim()
    }

    suspend fun registerDisplay(serverKey: String, hardwareKey: String, displayName: String,
                                 clientType: String, clientVersion: String, clientCode: Int,
                                 operatingSystem: String, macAddress: String, xmrChannel: String,
                                 xmrPubKey: String, licenceResult: String): String {
        // clientCode is an Int, so buildSoapEnvelope writes it with toString and does not escape
        // it.
        val params = mapOf(
            "serverKey" to serverKey,
            "hardwareKey" to hardwareKey,
            "displayName" to displayName,
            "clientType" to clientType,
            "clientVersion" to clientVersion,
            "clientCode" to clientCode,
            "operatingSystem" to operatingSystem,
            "macAddress" to macAddress,
            "xmrChannel" to xmrChannel,
            "xmrPubKey" to xmrPubKey,
            "licenceResult" to licenceResult
        )

        // Only hardwareKey is logged here. makeSoapRequest's own log line drops serverKey.
        LogMessage.audit(TAG, "registerDisplay","Registering display with hardwareKey: $hardwareKey")

        return makeSoapRequest("RegisterDisplay", params, "string") as String
    }

    /**
     * Returns the unescaped contents of the RequiredFilesXml element, or "" if that element is
     * absent.
     */
    suspend fun requiredFiles(serverKey: String, hardwareKey: String): String {
        val params = mapOf(
            "serverKey" to serverKey,
            "hardwareKey" to hardwareKey
        )

        return makeSoapRequest("RequiredFiles", params, "string") as String


    }

    /**
     * Returns the unescaped contents of the ScheduleXml element, or "" if that element is absent.
     */
    suspend fun schedule(serverKey: String, hardwareKey: String): String {
        val params = mapOf(
            "serverKey" to serverKey,
            "hardwareKey" to hardwareKey
        )

        return makeSoapRequest("Schedule", params, "string") as String

    }

    /**
     * The chunk values are Doubles written with toString, so 1048576 is sent as "1048576.0".
     */
    suspend fun getFile(serverKey: String, hardwareKey: String, fileId: Int,
                        fileType: String, chunkOffset: Double, chunkSize: Double): ByteArray {
        val params = mapOf(
            "serverKey" to serverKey,
            "hardwareKey" to hardwareKey,
            "fileId" to fileId,
            "fileType" to fileType,
            "chunkOffset" to chunkOffset,
            "chunkSize" to chunkSize
        )

        LogMessage.audit(TAG, "getFile", "Getting file with hardwareKey: $hardwareKey, fileId: $fileId")

        return makeSoapRequest("GetFile", params, "base64Binary") as ByteArray

    }

    /**
     * Reads its answer from the "resource" element; mediaId and regionId are escaped as strings.
     */
    suspend fun getResource(serverKey: String, hardwareKey: String, layoutId: Int,
                            regionId: String, mediaId: String): String {
        val params = mapOf(
            "serverKey" to serverKey,
            "hardwareKey" to hardwareKey,
            "layoutId" to layoutId,
            "regionId" to regionId,
            "mediaId" to mediaId
        )

        return makeSoapRequest("GetResource", params, "string") as String

    }

    /**
     * Any answer other than "true" in the success element, including a missing element, returns
     * false rather than throwing.
     */
    suspend fun notifyStatus(serverKey: String, hardwareKey: String, status: String): Boolean {
        val params = mapOf(
            "serverKey" to serverKey,
            "hardwareKey" to hardwareKey,
            "status" to status
        )

        return makeSoapRequest("NotifyStatus", params, "boolean") as Boolean

    }

    /**
     * logXml is escaped, so it travels as element text rather than as nested XML.
     */
    suspend fun submitLog(serverKey: String, hardwareKey: String, logXml: String): Boolean {
        val params = mapOf(
            "serverKey" to serverKey,
            "hardwareKey" to hardwareKey,
            "logXml" to logXml
        )

        return makeSoapRequest("SubmitLog", params, "boolean") as Boolean
    }

    suspend fun submitStats(serverKey: String, hardwareKey: String, statXml: String): Boolean {
        val params = mapOf(
            "serverKey" to serverKey,
            "hardwareKey" to hardwareKey,
            "statXml" to statXml
        )

        return makeSoapRequest("SubmitStats", params, "boolean") as Boolean
    }

    /**
     * The value is sent under the key "mediaInventory", not under the parameter's own name.
     */
    suspend fun mediaInventory(serverKey: String, hardwareKey: String, inventory: String): Boolean {
        val params = mapOf(
            "serverKey" to serverKey,
            "hardwareKey" to hardwareKey,
            "mediaInventory" to inventory
        )

        return makeSoapRequest("MediaInventory", params, "boolean") as Boolean
    }

    /**
     * Reads its answer from the "data" element, the same element GetWeather uses.
     */
    suspend fun getData(serverKey: String, hardwareKey: String, widgetId: Int): String {
        val params = mapOf(
            "serverKey" to serverKey,
            "hardwareKey" to hardwareKey,
            "widgetId" to widgetId
        )

        return makeSoapRequest("GetData", params, "string") as String
    }

    /**
     * Unlike getFile, the identifier here is a String, sent under the key "id".
     */
    suspend fun getDependency(serverKey: String, hardwareKey: String, fileType: String, id: String,
                              chunkOffset: Double, chunkSize: Double): ByteArray {
        val params = mapOf(
            "serverKey" to serverKey,
            "hardwareKey" to hardwareKey,
            "fileType" to fileType,
            "id" to id,
            "chunkOffset" to chunkOffset,
            "chunkSize" to chunkSize
        )

        return makeSoapRequest("GetDependency", params, "base64Binary") as ByteArray
    }

    /**
     * Returns true only when the success element holds "true".
     */
    suspend fun reportFaults(serverKey: String, hardwareKey: String, fault: String): Boolean {
        val params = mapOf(
            "serverKey" to serverKey,
            "hardwareKey" to hardwareKey,
            "fault" to fault
        )

        return makeSoapRequest("ReportFaults", params, "boolean") as Boolean
    }

    /**
     * Base64.DEFAULT inserts line breaks into long output. escapeXml leaves those and every base64
     * character unchanged.
     */
    suspend fun submitScreenShot(serverKey: String, hardwareKey: String, screenShot: ByteArray): Boolean {
        val params = mapOf(
            "serverKey" to serverKey,
            "hardwareKey" to hardwareKey,
            "screenShot" to Base64.encodeToString(screenShot, Base64.DEFAULT)
        )

        return makeSoapRequest("SubmitScreenShot", params, "boolean") as Boolean
    }


    /**
     * Returns the unescaped contents of the "data" element, or "" if that element is absent.
     */
    suspend fun getWeather(serverKey: String, hardwareKey: String): String {
        val params = mapOf(
            "serverKey" to serverKey,
            "hardwareKey" to hardwareKey
        )

        return makeSoapRequest("GetWeather", params, "string") as String

    }

}
