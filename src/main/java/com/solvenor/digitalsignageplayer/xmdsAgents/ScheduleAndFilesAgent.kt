package com.solvenor.digitalsignageplayer.xmdsAgents

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

// Extension function untuk Document selectNodes
fun Document.selectNodes(xpath: String): NodeList {
    // Hanya mendukung "//purge/item"; selain itu NodeList kosong
    when(xpath) {
        "//purge/item" -> {
            val elements = getElementsByTagName("purge")
            if (elements.length > 0) {
                // Only the first purge element is searched for items.
                val element = elements.item(0) as Element
                return element.getElementsByTagName("item")
            }
        }
    }
    // Any other path, or no purge element, yields an empty list.
    return object : NodeList {
        override fun item(index: Int): Node? = null
        override fun getLength(): Int = 0
    }
}
