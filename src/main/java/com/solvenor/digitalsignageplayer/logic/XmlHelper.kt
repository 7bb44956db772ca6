/*
 * Static helpers that read text or attribute values from a W3C DOM tree. Each returns a default
 * supplied by the caller when the wanted node, text or attribute is absent.
 */
package com.solvenor.digitalsignageplayer.logic

import org.w3c.dom.Document
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class XmlHelper {

    companion object {

        @JvmStatic
        fun getNodeInnerTextOrDefault(node: Node, nodeName: String, defaultValue: String): String {
            val nodes: NodeList = node.childNodes

            // Only direct children are scanned, not deeper descendants. The first child whose name
            // matches wins, even if later children also match.
            for (i in 0 until nodes.length) {
                val childNode = nodes.item(i)

                if (childNode.nodeName == nodeName)
                    return childNode.textContent ?: defaultValue
            }

            return defaultValue
        }

        @JvmStatic
        fun selectFirstElementInnerTextOrDefault(
            doc: Document,
            tagName: String,
            defaultValue: String
        ): String {
            // getElementsByTagName searches the whole document in document order, so item 0 is the
            // first matching element anywhere in it.
            val list: NodeList = doc.getElementsByTagName(tagName)

            if (list.length > 0) {
                val textContent: String? = list.item(0).textContent

                if (textContent != null) {
                    return textContent
                }
            }

            return defaultValue
        }

        /**
         * Falls back to defVal when the node has no attribute map, as with non-element nodes, or
         * when it lacks the named attribute.
         */
        @JvmStatic
        fun getAttrib(node: Node, attrib: String, defVal: String): String =
            node.attributes?.getNamedItem(attrib)?.nodeValue ?: defVal
    }
}
