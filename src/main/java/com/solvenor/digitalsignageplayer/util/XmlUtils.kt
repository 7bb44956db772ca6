package com.solvenor.digitalsignageplayer.util

import android.util.Log
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Utility class for XML operations.
 */
object XmlUtils {
    private const val TAG = "XmlUtils"

    /**
     * Creates a DocumentBuilderFactory with external entity resolution turned off
     * where the parser supports it.
     */
    fun newDocumentBuilderFactory(): DocumentBuilderFactory {
        // Both features share one try, so if the parser rejects one, any later one is not set and
        // the parser's defaults apply.
        val factory = DocumentBuilderFactory.newInstance()
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        } catch (e: Exception) {
            Log.d(TAG, "External entity features not supported: ${e.message}")
        }
        return factory
    }

    /**
     * Determines if a given string is likely properly formatted XML.
     *
     * @param text String to check
     * @return true if the string appears to be valid XML, false otherwise
     */
    @JvmStatic
    fun isXmlString(text: String?): Boolean {
        // Null, empty and whitespace-only input return false, which makes xmlToJson and
        // xmlToObject return null.
        if (text == null || text.isBlank()) {
            return false
        }

        // The trimmed copy is only used for the bracket check; the original text is parsed, so
        // whitespace before an XML declaration still fails the parse.
        val trimmed = text.trim()

        // Must start with '<' and end with '>'
        if (!trimmed.startsWith("<") || !trimmed.endsWith(">")) {
            return false
        }

        // Try to parse with JAXP as a final check
        return try {
            val factory = newDocumentBuilderFactory()
            val builder = factory.newDocumentBuilder()
            val inputSource = InputSource(StringReader(text))
            // Any parse error, such as a malformed or truncated document, yields false rather than
            // an exception.
            val doc = builder.parse(inputSource)
            doc.documentElement != null
        } catch (e: Exception) {
            Log.d(TAG, "String is not valid XML: ${e.message}")
            false
        }
    }

    /**
     * Converts an XML string to a JSONObject.
     *
     * @param xmlString XML string to convert
     * @return JSONObject representation of the XML, or null if conversion fails
     */
    @JvmStatic
    fun xmlToJson(xmlString: String?): JSONObject? {
        // This check parses the text once, and the code below parses it again.
        if (!isXmlString(xmlString)) {
            return null
        }

        return try {
            val factory = newDocumentBuilderFactory()
            val builder = factory.newDocumentBuilder()
            // Cannot throw, because isXmlString returned false for null.
            val inputSource = InputSource(StringReader(xmlString!!))
            val document = builder.parse(inputSource)

            // Merges adjacent text nodes and drops empty ones, so split text still counts as the
            // single text child that nodeToJson checks for.
            document.documentElement.normalize()
            // The root element's name is not kept. Example: <a x="1"><b>2</b></a> gives
            // {"rootAttributes":{"x":"1"},"b":{"value":"2"}}.
            val rootElement = document.documentElement

            // Convert the XML document to JSON
            nodeToJson(rootElement, true)
        } catch (e: Exception) {
            Log.e(TAG, "Error converting XML to JSON", e)
            null
        }
    }

    /**
     * Converts an XML node to a JSONObject recursively.
     *
     * @param node The node to convert
     * @param isRoot Whether this is the root node
     * @return JSONObject representation of the node
     */
    private fun nodeToJson(node: Node, isRoot: Boolean = false): JSONObject {
        val json = JSONObject()

        // Handle attributes if present
        if (node is Element && node.hasAttributes()) {
            val attributes = node.attributes
            // Root attributes are kept apart under rootAttributes, while attributes of nested
            // elements share keys with child elements.
            if (isRoot) {
                val attrJson = JSONObject()
                for (i in 0 until attributes.length) {
                    val attr = attributes.item(i)
                    attrJson.put(attr.nodeName, attr.nodeValue)
                }
                if (attrJson.length() > 0) {
                    json.put("rootAttributes", attrJson)
                }
            } else {
                // Children are added after attributes, so a child element with an attribute's name
                // replaces that attribute's value.
                for (i in 0 until attributes.length) {
                    val attr = attributes.item(i)
                    json.put(attr.nodeName, attr.nodeValue)
                }
            }
        }

        val childNodes = node.childNodes
        val childCount = childNodes.length

        // Handle text content for nodes with child text
        if (childCount == 1 && childNodes.item(0).nodeType == Node.TEXT_NODE) {
            val textContent = childNodes.item(0).textContent.trim()
            if (textContent.isNotEmpty()) {
                json.put("value", textContent)
            }
            return json
        }

        // Process child elements
        val childNodeMap = mutableMapOf<String, MutableList<Node>>()
        
        for (i in 0 until childNodes.length) {
            val childNode = childNodes.item(i)
            
            // With mixed content each non-blank text run overwrites the last, so <p>a<b/>c</p>
            // keeps only "c" as textContent.
            if (childNode.nodeType == Node.TEXT_NODE) {
                val textContent = childNode.textContent.trim()
                if (textContent.isNotEmpty()) {
                    json.put("textContent", textContent)
                }
            } else if (childNode.nodeType == Node.ELEMENT_NODE) {
                val nodeName = childNode.nodeName
                // mutableMapOf keeps insertion order, so JSON keys follow the first appearance of
                // each child name.
                if (!childNodeMap.containsKey(nodeName)) {
                    childNodeMap[nodeName] = mutableListOf()
                }
                childNodeMap[nodeName]?.add(childNode)
            }
        }

        // Convert element child nodes to JSON
        for ((nodeName, nodeList) in childNodeMap) {
            // The shape depends on count: one <item> becomes an object, two or more become an
            // array, so readers must accept both.
            if (nodeList.size == 1) {
                json.put(nodeName, nodeToJson(nodeList[0]))
            } else {
                val jsonArray = JSONArray()
                for (node in nodeList) {
                    jsonArray.put(nodeToJson(node))
                }
                json.put(nodeName, jsonArray)
            }
        }

        return json
    }

    /**
     * Converts an XML string to an object of the specified type.
     *
     * @param xmlString XML string to convert
     * @param clazz Class of the object to create
     * @param json The XML already converted to JSON, for a nested element; the XML string is then not read
     * @return Instance of the specified class, or null if conversion fails
     */
    @JvmStatic
    fun <T> xmlToObject(xmlString: String?, clazz: Class<T>, json: JSONObject? = null): T? {
        if (json == null && !isXmlString(xmlString)) {
            return null
        }

        // The class needs a no-argument constructor; without one the catch below returns null.
        return try {
            // First convert to JSON, then to object
            val jsonObj = json ?: xmlToJson(xmlString) ?: return null

            // Create new instance of class
            val instance = clazz.getDeclaredConstructor().newInstance()

            // Get all fields
            val fields = clazz.declaredFields

            for (field in fields) {
                try {
                    // Allow access to private fields
                    field.isAccessible = true

                    val fieldName = field.name

                    // Try to find the field in the JSON, falling back to case-insensitive comparison
                    var jsonField: String? = null
                    var directMatch = false
                    
                    // Direct match
                    if (jsonObj.has(fieldName)) {
                        jsonField = fieldName
                        directMatch = true
                    } else {
                        // Case-insensitive search
                        val keys = jsonObj.keys()
                        // The first key that matches ignoring case wins, in the JSON object's key
                        // order.
                        var possibleMatch = ""
                        while (keys.hasNext()) {
                            val key = keys.next()
                            if (key.equals(fieldName, ignoreCase = true)) {
                                possibleMatch = key
                                break
                            }
                        }
                        if (possibleMatch.isNotEmpty()) {
                            jsonField = possibleMatch
                        }
                    }

                    // Case-insensitive matches are only applied to String fields
                    if (jsonField != null && (directMatch || field.type == String::class.java)) {
                        // xmlToJson emits only strings, JSONObject and JSONArray, so a child
                        // element arrives as a JSONObject and the conversions below start from
                        // strings.
                        val value = jsonObj.get(jsonField)

                        when (field.type) {
                            String::class.java -> {
                                // Only set string directly if it's not a JSONObject or JSONArray
                                if (value !is JSONObject && value !is JSONArray) {
                                    field.set(instance, value.toString())
                                }
                            }
                            Int::class.javaPrimitiveType, Int::class.javaObjectType -> {
                                if (value is Number) {
                                    field.set(instance, value.toInt())
                                } else if (value is String) {
                                    try {
                                        // Strings such as "5.0" or " 5" throw
                                        // NumberFormatException and leave the field at its
                                        // default.
                                        field.set(instance, value.toInt())
                                    } catch (e: NumberFormatException) {
                                        Log.w(TAG, "Could not convert $value to Int for $fieldName")
                                    }
                                }
                            }
                            // Only primitive long matches here; a boxed Long field falls through
                            // to the else branch.
                            Long::class.javaPrimitiveType -> {
                                if (value is Number) {
                                    field.setLong(instance, value.toLong())
                                } else if (value is String) {
                                    try {
                                        field.setLong(instance, value.toLong())
                                    } catch (e: NumberFormatException) {
                                        Log.w(TAG, "Could not convert $value to Long for $fieldName")
                                    }
                                }
                            }
                            Boolean::class.java, Boolean::class.javaPrimitiveType -> {
                                if (value is Boolean) {
                                    field.setBoolean(instance, value)
                                } else if (value is String) {
                                    // Only "true" in any letter case gives true; "1" or "yes"
                                    // gives false.
                                    field.setBoolean(instance, value.lowercase() == "true")
                                } else if (value is Number) {
                                    field.setBoolean(instance, value.toInt() != 0)
                                }
                            }
                            Float::class.java, Float::class.javaPrimitiveType -> {
                                if (value is Number) {
                                    field.setFloat(instance, value.toFloat())
                                } else if (value is String) {
                                    try {
                                        field.setFloat(instance, value.toFloat())
                                    } catch (e: NumberFormatException) {
                                        Log.w(TAG, "Could not convert $value to Float for $fieldName")
                                    }
                                }
                            }
                            Double::class.java, Double::class.javaPrimitiveType -> {
                                if (value is Number) {
                                    field.setDouble(instance, value.toDouble())
                                } else if (value is String) {
                                    try {
                                        field.setDouble(instance, value.toDouble())
                                    } catch (e: NumberFormatException) {
                                        Log.w(TAG, "Could not convert $value to Double for $fieldName")
                                    }
                                }
                            }
                            else -> {
                                // Handle nested object types
                                if (value is JSONObject) {
                                    val nestedObj = xmlToObject(null, field.type as Class<Any>, value)
                                    if (nestedObj != null) {
                                        field.set(instance, nestedObj)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Log field-specific error but continue with other fields
                    Log.e(TAG, "Error setting property ${field.name}: ${e.message}")
                }
            }

            // Returned even when no field matched, holding the constructor's defaults.
            instance
        } catch (e: Exception) {
            Log.e(TAG, "Error converting XML to object", e)
            null
        }
    }
    
    /**
     * Converts an XML string to an object of the reified type T.
     * 
     * @param xmlString XML string to convert
     * @return Instance of T, or null if conversion fails
     */
    @JvmStatic
    inline fun <reified T> xmlToObject(xmlString: String?): T? {
        return xmlToObject(xmlString, T::class.java)
    }

    /**
     * Unescapes XML entities in a string.
     *
     * @param xmlString XML string to unescape
     * @return Unescaped XML string
     */
    @JvmStatic
    fun unescapeXml(xmlString: String): String {
        // &amp; is replaced last so an entity is unescaped only once: "&amp;lt;" becomes "&lt;",
        // not "<". Numeric references such as &#60; are left as they are.
        return xmlString
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&amp;", "&")
    }
}
