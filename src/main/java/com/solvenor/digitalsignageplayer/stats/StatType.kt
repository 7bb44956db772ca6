/*
 * Lists stat kinds and maps them to and from lowercase strings. Parsing ignores case and falls
 * back to MEDIA for any unknown value.
 */
package com.solvenor.digitalsignageplayer.stats

enum class StatType {

    LAYOUT,
    MEDIA,
    EVENT;

    override fun toString():String {
        return  when(this) {
            LAYOUT -> "layout"
            MEDIA -> "media"
            EVENT -> "event"
        }
    }

    companion object {
        fun fromString(value: String) : StatType {

            return when (value.lowercase()) {
                "layout" -> LAYOUT
                "media" -> MEDIA
                "event" -> EVENT
                else -> MEDIA
            }
        }
    }
}
