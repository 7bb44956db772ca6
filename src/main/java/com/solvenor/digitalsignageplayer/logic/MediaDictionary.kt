/*
 * Keeps named string options in insertion order and reads them back as strings or ints, using a
 * default when a name is absent or empty.
 */
package com.solvenor.digitalsignageplayer.logic

/**
 * Dictionary for Media options
 */
class MediaDictionary {
    private val options: MutableList<MediaOption> = mutableListOf()

    fun add(name: String, value: String) {
        options.add(MediaOption(name, value))
    }

    fun replace(name: String, value: String) {
        // Only the first entry with this name is removed, and the new value is appended at the end
        // of the list.
        val foundIndex = options.indexOfFirst { it.name == name }
        if (foundIndex >= 0) options.removeAt(foundIndex)

        add(name, value)
    }

    fun clear() {
        options.clear()
    }

    fun getCount() = options.size

    operator fun get(name: String) =
        options.firstOrNull { it.name == name }?.value ?: ""

    operator fun get(name: String, def: String) =
        try {
            get(name).ifEmpty { null } ?: def
        } catch (_: Exception) {
            def
        }

    /**
     * A non-numeric value such as "12a" makes toInt throw, and the catch returns def instead.
     */
    operator fun get(name: String, def: Int) =
        try {
            get(name).ifEmpty { null }?.toInt() ?: def
        } catch (_: Exception) {
            def
        }
}
