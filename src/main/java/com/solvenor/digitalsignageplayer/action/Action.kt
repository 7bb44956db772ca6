/*
 * Models one trigger-to-target action and builds it from XML DOM elements. Actions built by
 * createFromXmlNode take their hit area from the caller's top, left, width and height. Schedule
 * actions instead get fixed "webhook", "schedule" and "screen" values and an empty rect, so
 * isPointInside accepts any point for them. createFromXmlNodeList wraps the single-node builder
 * and silently drops nodes that fail to convert. priorityForActionSource gives each source name a
 * fixed rank.
 */
package com.solvenor.digitalsignageplayer.action

import android.graphics.PointF
import android.graphics.RectF
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import kotlin.text.toIntOrNull

data class Action(
    var id: Int = 0,
    var actionType: String? = null,
    var triggerType: String? = null,
    var triggerCode: String? = null,
    var widgetId: Int = 0,
    var sourceId: Int = 0,
    var source: String? = null,
    var targetId: Int = 0,
    var target: String? = null,
    var layoutCode: String? = null,
    var bubble: Boolean = false,
    var isDrawer: Boolean = false,
    var commandCode: String? = null,
    var rect: RectF = RectF(0f, 0f, 0f, 0f)
) {

    /**
     * Returns true when the point falls inside the hit area. A rect with zero width and zero
     * height is treated as covering the whole surface.
     */
    fun isPointInside(point: PointF): Boolean {
        // An empty rect matches every point
        if (rect.width() == 0f && rect.height() == 0f)
            return true

        // If only one side is zero, the early return is skipped and RectF.contains reports false
        // for every point.
        return rect.contains(point.x, point.y)
    }

    companion object {
        fun createFromXmlNode(
            node: Node,
            top: Int = 0,
            left: Int = 0,
            width: Int = 0,
            height: Int = 0,
            isDrawer: Boolean = false
        ): Action {
            // Throws ClassCastException for text or comment nodes, which the list builder catches
            // and skips.
            val data = node as Element
            val attrs = data.attributes

            // Missing or non-numeric integer attributes become 0, and missing string attributes
            // become null. For top 10, left 20, width 100 and height 50, the rect is (20, 10, 120,
            // 60). With the default zeros it is empty and matches every point.
            return Action(
                id = attrs.getNamedItem("id")?.nodeValue?.toIntOrNull() ?: 0,
                actionType = attrs.getNamedItem("actionType")?.nodeValue,
                triggerType = attrs.getNamedItem("triggerType")?.nodeValue,
                triggerCode = attrs.getNamedItem("triggerCode")?.nodeValue,
                widgetId = attrs.getNamedItem("widgetId")?.nodeValue?.toIntOrNull() ?: 0,
                sourceId = attrs.getNamedItem("sourceId")?.nodeValue?.toIntOrNull() ?: 0,
                source = attrs.getNamedItem("source")?.nodeValue,
                targetId = attrs.getNamedItem("targetId")?.nodeValue?.toIntOrNull() ?: 0,
                target = attrs.getNamedItem("target")?.nodeValue,
                layoutCode = attrs.getNamedItem("layoutCode")?.nodeValue,
                bubble = false,
                isDrawer = isDrawer,
                commandCode = null,
                rect = RectF(
                    left.toFloat(),
                    top.toFloat(),
                    (left + width).toFloat(),
                    (top + height).toFloat()
                )
            )
        }

        fun createFromScheduleNode(node: Node): Action {
            val data = node as Element
            val attrs = data.attributes

            // The id is read from "scheduleid" rather than "id". The trigger type is always
            // "webhook", whatever the element says.
            return Action(
                id = attrs.getNamedItem("scheduleid")?.nodeValue?.toIntOrNull() ?: 0,
                actionType = attrs.getNamedItem("actionType")?.nodeValue,
                triggerType = "webhook",
                triggerCode = attrs.getNamedItem("triggerCode")?.nodeValue,
                widgetId = 0,
                sourceId = 0,
                source = "schedule",
                targetId = 0,
                target = "screen",
                layoutCode = attrs.getNamedItem("layoutCode")?.nodeValue,
                bubble = false,
                isDrawer = false,
                commandCode = attrs.getNamedItem("commandCode")?.nodeValue,
                rect = RectF(0f, 0f, 0f, 0f)
            )
        }

        fun createFromXmlNodeList(
            nodeList: NodeList,
            top: Int = 0,
            left: Int = 0,
            width: Int = 0,
            height: Int = 0,
            isDrawer: Boolean = false
        ): MutableList<Action> {
            val actions = mutableListOf<Action>()

            // A node that fails to convert is left out, so the result can be shorter than
            // nodeList.length.
            for (i in 0 until nodeList.length) {
                val node = nodeList.item(i)
                try {
                    actions.add(createFromXmlNode(node, top, left, width, height, isDrawer))
                } catch (ex: Exception) {
                }
            }

            return actions
        }

        /**
         * Null and unlisted sources, including "schedule", fall through to 4.
         */
        fun priorityForActionSource(source: String?): Int {
            return when (source) {
                "region" -> 2
                "widget" -> 1
                "layout" -> 3
                else -> 4
            }
        }
    }
}
