/*
 * Keeps, for the player, an in-memory record of MD5 hashes of library files keyed by relative
 * path, a list of layouts, media, widgets and other items flagged unsafe for a limited time,
 * layout-code to layout-id mappings, layout durations and per-hour play counts. setCacheManager
 * first merges the JSON file at the configured cache location into memory, then calls regenerate
 * to reconcile hashes against the required-files list. writeCacheManager writes files, unsafe
 * items and layout codes back in the same JSON shape; durations and play counts live only in
 * memory. A cached hash is reused only while the file on disk is not newer than the entry's cache
 * date. The hash-list methods share one lock, which is re-entered when regenerate and getMD5 call
 * add and remove.
 */
package com.solvenor.digitalsignageplayer.logic

import android.util.Log
import com.solvenor.digitalsignageplayer.log.ClientInfo
import com.solvenor.digitalsignageplayer.log.LogMessage
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Singleton: the constructor is private, so the only instance is the lazily created one in the
 * companion.
 */
class CacheManager private constructor(){

    private val TAG = "CacheManager"
    companion object {
        /**
         * Renaming the property getter to lazyInstance stops it from clashing on the JVM with the
         * explicit getInstance() function below, which would otherwise have the same signature.
         */
        @get:JvmName("lazyInstance")
        val instance: CacheManager by lazy { CacheManager() }
        fun getInstance(): CacheManager = instance
    }
    private val locker = Object()
    /**
     * Hash entries, kept to one per path by the load merge and by add.
     */
    private val files = ArrayList<Md5Resource>()
    /**
     * Unsafe entries, matched by type, layout id and id on load and in addUnsafeItem.
     */
    private val unsafeItems = ArrayList<UnsafeItem>()
    private val layoutCodes = ArrayList<LayoutCode>()
    /**
     * Last known duration per layout id, overwritten on each record and never written to disk.
     */
    private val layoutDurations = HashMap<Int, Int>()
    /**
     * Play counts per schedule id for the current clock hour only.
     */
    private val playsPerHour = HashMap<Int, Int>()
    /**
     * Time of the last increment, used to detect that an hour boundary has passed; starts at
     * construction time.
     */
    private var lastPlaysPerHourRecorded = Date()

    /**
     * Loading and regeneration sit in separate try blocks, so a missing or unparsable cache file
     * still leads to hashes being rebuilt for the required files on disk.
     */
    fun setCacheManager() {
        synchronized(locker) {
           try {
                LogMessage.audit(TAG, "setCacheManager", "Setting Cache Manager in location ${ApplicationSettings.default.cacheManagerLocation}")
                val cacheMgrFile = File(ApplicationSettings.default.cacheManagerLocation)
                if (cacheMgrFile.exists())
                {
                    LogMessage.audit(TAG, "setCacheManager", "Reusing Cache Manager from ${cacheMgrFile.absolutePath}")
                    // Any JSON or field error aborts the rest of loading, but entries merged
                    // before the error stay in memory.
                    val json = JSONObject(cacheMgrFile.readText())
                    if (json.has("files")) {
                        val filesArray = json.getJSONArray("files")
                        for (i in 0 until filesArray.length()) {
                            val fileObj = filesArray.getJSONObject(i)
                            val newFile = Md5Resource(
                                fileObj.getString("md5"),
                                fileObj.getString("path"),
                                Date(fileObj.getLong("cacheDate")))
                            // Duplicate paths keep the newest cacheDate: entries stamped 1000 and
                            // 2000 leave the 2000 one, and equal dates keep the first.
                            val index = files.indexOfFirst { it.path == newFile.path }
                            if (index != -1) {
                                if (newFile.cacheDate.after(files[index].cacheDate)) {
                                    files[index] = newFile
                                }
                            } else {
                                files.add(newFile)
                            }
                        }
                    }
                    if (json.has("unsafeItems")) {
                        val unsafeArray = json.getJSONArray("unsafeItems")
                        for (i in 0 until unsafeArray.length()) {
                            val itemObj = unsafeArray.getJSONObject(i)
                            // The type is restored by enum name but the code by ordinal, so the
                            // stored numbers depend on the order of UnsafeFaultCodes; an ordinal
                            // past the end throws and stops loading.
                            val newItem = UnsafeItem(
                                Date(itemObj.getLong("dateTime")),
                                UnsafeItemType.valueOf(itemObj.getString("type")),
                                UnsafeFaultCodes.entries[itemObj.getInt("code")],
                                itemObj.getInt("layoutId"),
                                itemObj.optString("id", ""),
                                itemObj.getString("reason"),
                                itemObj.getInt("ttl")
                            )
                            // Same identity as addUnsafeItem uses; the later dateTime wins.
                            val index = unsafeItems.indexOfFirst { it.type == newItem.type && it.layoutId == newItem.layoutId && it.id == newItem.id }
                            if (index != -1) {
                                if (newItem.dateTime.after(unsafeItems[index].dateTime)) {
                                    unsafeItems[index] = newItem
                                }
                            } else {
                                unsafeItems.add(newItem)
                            }
                        }
                    }
                    if (json.has("layoutCodes")) {
                        val codesArray = json.getJSONArray("layoutCodes")
                        for (i in 0 until codesArray.length()) {
                            val codeObj = codesArray.getJSONObject(i)
                            val newCode = LayoutCode(
                                codeObj.getInt("layoutId"),
                                codeObj.getString("code")
                            )
                            // Codes carry no date, so the last entry for a layout id in the file
                            // wins.
                            val index = layoutCodes.indexOfFirst { it.layoutId == newCode.layoutId }
                            if (index != -1) {
                                layoutCodes[index] = newCode
                            } else {
                                layoutCodes.add(newCode)
                            }
                        }
                    }
                    LogMessage.audit(TAG, "setCacheManager", "CacheManager set successfully. Files: ${files.joinToString { it.toString() }}")
                }
            } catch (ex: Exception) {
               LogMessage.error(TAG, "setCacheManager", "Failed to set Cache Manager: ${ex.message}")
            }
            try {
                LogMessage.audit(TAG, "setCacheManager", "Regenerating Cache Manager from required files")
                regenerate()
            } catch (ex: Exception) {
                LogMessage.error(TAG, "setCacheManager", "Failed to regenerate Cache Manager: ${ex.message}")
            }
        }
    }

    /**
     * Returns the cached hash when the file still exists and has not been modified since its
     * cacheDate; otherwise it hashes the file from disk.
     */
    fun getMD5(path: String): String {
        synchronized(locker) {
            for (file in files) {
                if (file.path == path) {
                    // check if file still exists
                    val filePath = ApplicationSettings.default.libraryPath + "/" + path
                    val fileObj = File(filePath)
                    if (fileObj.exists()) {
                        // Get last write time in milliseconds
                        val lastWriteMillis = fileObj.lastModified()
                        // Example: cached at 10:00 and modified at 10:05, so the hash is
                        // recomputed and the entry replaced with one stamped now, which makes the
                        // next call return the cached value.
                        if (lastWriteMillis > file.cacheDate.time) {
                            LogMessage.audit(TAG, "getMD5", "File has been modified since cache, recalculating MD5")
                            val md5 = calcMd5(path)
                            remove(path)
                            add(path, md5)
                            return md5
                        }
                        // When the file is gone, the loop goes on and ends in calcMd5, which
                        // yields "0" for a missing file.
                        return file.md5
                    }
                }
            }
            LogMessage.audit(TAG, "getMD5", "MD5 not found in cache, calculating new MD5 for path: $path")
            // The computed value is not stored; a caller that wants it reused must call add.
            return calcMd5(path)
        }
    }

    /**
     * Streams the file in 8 KB chunks and returns a 32-character lowercase hex digest, or "0" when
     * the file is missing or reading fails.
     */
    private fun calcMd5(path: String) : String {
        try {
            LogMessage.audit(TAG, "calcMd5", "Calculating MD5 for path: $path")

            val filePath = ApplicationSettings.default.libraryPath + "/" + path
            val file = File(filePath)

            LogMessage.audit(TAG, "calcMd5", "File path resolved to: $filePath")

            if (!file.exists()) {
                return "0"
            }

            val digest = MessageDigest.getInstance("MD5")
            FileInputStream(file).use { inputStream ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                // read returns -1 at end of stream, so the loop stops at the first non-positive
                // count.
                while (inputStream.read(buffer).also { bytesRead = it } > 0) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            val hashBytes = digest.digest()
            val hexString = StringBuilder()
            for (b in hashBytes) {
                // The mask turns the signed byte into 0..255: byte -1 becomes "ff", and byte 10
                // becomes "a", padded to "0a" below so every byte gives two digits.
                val hex = Integer.toHexString(0xFF and b.toInt())
                if (hex.length == 1) hexString.append('0')
                hexString.append(hex)
            }
            return hexString.toString()
        } catch (ex: Exception) {
            LogMessage.error(TAG, "calcMd5", "Error calculating MD5 for path $path: ${ex.message}")
            return "0"
        }
    }

    /**
     * Inserts or updates by path, always stamping the entry with the current time, which later
     * counts as the moment the hash was last trusted.
     */
    fun add(path: String, md5: String) {
        synchronized(locker) {
            val file = files.find { it.path == path }
            if (file == null) {
                LogMessage.audit(TAG, "add", "Adding new MD5 for path: $path, md5: $md5")
                files.add(Md5Resource(md5, path, Date()))
            } else {
                LogMessage.audit(TAG, "add", "Updating existing MD5 for path: $path, md5: $md5")
                file.md5 = md5
                file.cacheDate = Date()
            }
        }
    }

    /**
     * Removes every entry whose path matches, not just the first.
     */
    fun remove(path: String) {
        synchronized(locker) {
            val iterator = files.iterator()
            while (iterator.hasNext()) {
                val file = iterator.next()
                if (file.path == path) {
                    iterator.remove()
                    LogMessage.audit(TAG, "remove", "Removed MD5 resource for path: $path")
                }
            }
        }
    }

    /**
     * Writes the same keys setCacheManager reads; a write failure is logged through
     * android.util.Log only and leaves memory unchanged.
     */
    fun writeCacheManager() {
        synchronized(locker) {
            LogMessage.audit(TAG, "writeCacheManager", "Writing CacheManager to disk")
            LogMessage.audit(TAG, "writeCacheManager", "Files count: ${files.size}, Unsafe items count: ${unsafeItems.size}, Layout codes count: ${layoutCodes.size}")
            LogMessage.audit(TAG, "writeCacheManager", "Files: ${files.joinToString { it.toString() }}")
            try {
                val json = JSONObject()
                val filesArray = JSONArray()
                for (file in files) {
                    val fileObj = JSONObject()
                    fileObj.put("md5", file.md5)
                    fileObj.put("path", file.path)
                    fileObj.put("cacheDate", file.cacheDate.time)
                    filesArray.put(fileObj)
                }
                LogMessage.audit(TAG, "writeCacheManager", "filesArray content: $filesArray")
                json.put("files", filesArray)
                val unsafeArray = JSONArray()
                for (item in unsafeItems) {
                    val itemObj = JSONObject()
                    itemObj.put("dateTime", item.dateTime.time)
                    itemObj.put("type", item.type.name)
                    // Stored as the ordinal, matching the index lookup used on load.
                    itemObj.put("code", item.code.ordinal)
                    itemObj.put("layoutId", item.layoutId)
                    // An empty id is written as-is; loading reads it with a default of "" as well.
                    itemObj.put("id", item.id)
                    itemObj.put("reason", item.reason)
                    itemObj.put("ttl", item.ttl)
                    unsafeArray.put(itemObj)
                }
                json.put("unsafeItems", unsafeArray)
                val codesArray = JSONArray()
                for (code in layoutCodes) {
                    val codeObj = JSONObject()
                    codeObj.put("layoutId", code.layoutId)
                    codeObj.put("code", code.code)
                    codesArray.put(codeObj)
                }
                json.put("layoutCodes", codesArray)
                val cacheMgrFile = File(ApplicationSettings.default.cacheManagerLocation)
                LogMessage.audit(TAG, "writeCacheManager", "Writing CacheManager to file: ${cacheMgrFile.absolutePath} with content: $json")
                cacheMgrFile.writeText(json.toString())
            } catch (ex: Exception) {
                Log.e(TAG, "Unable to write CacheManager to disk: ${ex.message}")
            }
        }
    }

    /**
     * A path is valid only if it is cached and its file exists; within two minutes of caching that
     * is enough, and after that the file must also be no newer than its cacheDate.
     */
    fun isValidPath(path: String): Boolean {
        synchronized(locker) {
            val f = files.find { it.path == path }
            // Checked after the lookup, so an empty path is rejected even when an entry with an
            // empty path exists.
            if (path.isEmpty()) return false
            if (f == null) {
                LogMessage.audit(TAG, "isValidPath", "Path not found in cache: $path")
                return false
            }
            // 2 * 60 * 1000 = 120000 ms. Example: cached at 10:00, checked at 10:01 only tests
            // existence; checked at 10:05, a file modified at 09:59 is valid and one modified at
            // 10:03 is not.
            if (f.cacheDate.time > (Date().time - 2 * 60 * 1000)) {
                val filePath = ApplicationSettings.default.libraryPath + "/" + path
                val fileObj = File(filePath)
                if (fileObj.exists()) {
                    LogMessage.audit(TAG, "isValidPath", "File exists: $filePath")
                    return true
                }
                LogMessage.audit(TAG, "isValidPath", "File does not exist: $filePath")
                return false
            }
            try {
                val filePath = ApplicationSettings.default.libraryPath + "/" + path
                val fileObj = File(filePath)
                if (fileObj.exists()) {
                    return (fileObj.lastModified() <= f.cacheDate.time)
                }
                LogMessage.audit(TAG, "isValidPath", "File does not exist: $filePath")
                return false
            } catch (ex: Exception) {
                LogMessage.error(TAG, "isValidPath", "Error checking file validity: ${ex.message}")
                return false
            }
        }
    }

    /**
     * Makes the hash list agree with the required-files list: present files get a current hash and
     * missing ones are dropped; entries not on the list are left alone.
     */
    fun regenerate() {
        synchronized(locker) {
            val requiredFilesPath = ApplicationSettings.default.libraryPath + "/" + ApplicationSettings.default.requiredFilesFile
            val fileObj = File(requiredFilesPath)
            // Without a required-files file, nothing changes.
            if (!fileObj.exists()) {
                LogMessage.audit(TAG, "regenerate", "Required files not found at $requiredFilesPath")
                return
            }
            try {
                LogMessage.audit(TAG, "regenerate", "Regenerating CacheManager from required files")
                val requiredFiles = RequiredFiles.loadFromDisk()
                LogMessage.audit(TAG, "regenerate", "Required files loaded")
                for (file in requiredFiles.requiredFileList) {
                    // The cache key is the saveAs name, or the path when saveAs is empty, matching
                    // where the file is looked up under the library.
                    val filePath = file.saveAs.ifEmpty { file.path }
                    val fullPath = ApplicationSettings.default.libraryPath + "/" + filePath
                    LogMessage.audit(TAG, "regenerate", "Processing required file: $filePath")
                    val fileObj = File(fullPath)
                    if (fileObj.exists()) {
                        LogMessage.audit(TAG, "regenerate", "File exists: $fullPath")
                        // getMD5 reuses or recomputes the hash, and add then restamps the entry
                        // with now, so every present required file counts as freshly cached
                        // afterwards.
                        add(filePath, getMD5(filePath))
                    } else {
                        LogMessage.audit(TAG, "regenerate", "File does not exist: $fullPath, removing from cache")
                        remove(filePath)
                    }
                }
            } catch (ex: Exception) {
                LogMessage.error(TAG, "regenerate", "Failed to regenerate from required files: ${ex.message}")
            }
        }
    }

    /**
     * A ttl of 0 becomes 86400 seconds (one day). An existing widget entry is matched by id in any
     * layout and gets a new time, code and reason but keeps its old ttl; when first finds no match
     * it throws, and the catch adds a new entry with layout id 0.
     */
    fun addUnsafeWidget(code: UnsafeFaultCodes, widgetId: String, reason: String, ttl: Int = 86400) {
        val ttlFinal = if (ttl == 0) 86400 else ttl
        try {
            val item = unsafeItems.first { it.type == UnsafeItemType.Widget && it.id == widgetId }
            item.dateTime = Date()
            item.code = code
            item.reason = reason
        } catch (_: Exception) {
            unsafeItems.add(UnsafeItem(Date(), UnsafeItemType.Widget, code, 0, widgetId, reason, ttlFinal))
        }
        // Each change pushes the full text list to ClientInfo.
        ClientInfo.instance.updateUnsafeList(unsafeListAsString())
    }

    /**
     * Same update-or-insert as addUnsafeWidget, but the match also needs the type and layout id to
     * be equal.
     */
    fun addUnsafeItem(type: UnsafeItemType, code: UnsafeFaultCodes, layoutId: Int, id: String, reason: String, ttl: Int = 86400) {
        val ttlFinal = if (ttl == 0) 86400 else ttl
        try {
            val item = unsafeItems.first { it.type == type && it.layoutId == layoutId && it.id == id }
            item.dateTime = Date()
            item.code = code
            item.reason = reason
        } catch (_: Exception) {
            unsafeItems.add(UnsafeItem(Date(), type, code, layoutId, id, reason, ttlFinal))
        }
        ClientInfo.instance.updateUnsafeList(unsafeListAsString())
    }

    /**
     * Drops every entry with this layout id whatever its type; passing 0 also drops widget entries
     * added by addUnsafeWidget.
     */
    fun removeUnsafeLayout(layoutId: Int) {
        val iterator = unsafeItems.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (item.layoutId == layoutId) {
                iterator.remove()
            }
        }
        ClientInfo.instance.updateUnsafeList(unsafeListAsString())
    }

    /**
     * Any item type with this layout id counts, including media and widget entries. ClientInfo is
     * told only when an expired entry was removed.
     */
    fun isUnsafeLayout(layoutId: Int): Boolean {
        var cleanUpNeeded = false
        var isUnsafe = false
        val iterator = unsafeItems.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (item.layoutId == layoutId) {
                // Expiry is dateTime plus ttl seconds. An expired match is dropped as it is met,
                // but the loop stops at the first live match, so expired entries after it stay
                // until a later call.
                if (Date().time > (item.dateTime.time + item.ttl * 1000L)) {
                    cleanUpNeeded = true
                    iterator.remove()
                } else {
                    isUnsafe = true
                    break
                }
            }
        }
        if (cleanUpNeeded) ClientInfo.instance.updateUnsafeList(unsafeListAsString())
        return isUnsafe
    }

    /**
     * Plain negation, so it shares the expiry cleanup of isUnsafeLayout.
     */
    fun isLayoutSafe(layoutId: Int): Boolean {
        return !isUnsafeLayout(layoutId)
    }

    /**
     * Matches only Media entries by id, whatever their layout, with the same expiry and
     * stop-at-first-live rule as isUnsafeLayout.
     */
    fun isUnsafeMedia(mediaId: String): Boolean {
        var cleanUpNeeded = false
        var isUnsafe = false
        val iterator = unsafeItems.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (item.type == UnsafeItemType.Media && item.id == mediaId) {
                // Multiplying by 1000L makes the sum a Long, so large ttl values do not overflow
                // Int; ttl 86400 gives 86400000 ms.
                if (Date().time > (item.dateTime.time + item.ttl * 1000L)) {
                    cleanUpNeeded = true
                    iterator.remove()
                } else {
                    isUnsafe = true
                    break
                }
            }
        }
        if (cleanUpNeeded) ClientInfo.instance.updateUnsafeList(unsafeListAsString())
        return isUnsafe
    }

    /**
     * Matches only Widget entries by id, whatever their layout, with the same expiry rule.
     */
    fun isUnsafeWidget(widgetId: String): Boolean {
        var cleanUpNeeded = false
        var isUnsafe = false
        val iterator = unsafeItems.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (item.type == UnsafeItemType.Widget && item.id == widgetId) {
                if (Date().time > (item.dateTime.time + item.ttl * 1000L)) {
                    cleanUpNeeded = true
                    iterator.remove()
                } else {
                    isUnsafe = true
                    break
                }
            }
        }
        if (cleanUpNeeded) ClientInfo.instance.updateUnsafeList(unsafeListAsString())
        return isUnsafe
    }

    /**
     * One line per entry with type, id, code ordinal, reason and ttl; expired entries not yet
     * removed are still listed.
     */
    private fun unsafeListAsString(): String {
        val sb = StringBuilder()
        for (item in unsafeItems) {
            sb.appendLine("${item.type}: ${item.id}, [${item.code.ordinal}] ${item.reason}, ttl: ${item.ttl}")
        }
        return sb.toString()
    }

    /**
     * Builds the JSON report of live entries; expired ones are skipped here but stay in the list.
     */
    @Throws(JSONException::class)
    fun unsafeListAsJsonString(): String {
        if (unsafeItems.isEmpty()) return "[]"
        // Times are formatted in the device's default time zone, with US digits.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val jsonArray = JSONArray()
        for (item in unsafeItems) {
            // A fault is reported until its ttl runs out.
            if (Date().time > item.dateTime.time + item.ttl * 1000L) continue
            val obj = JSONObject()
            obj.put("date", formatter.format(item.dateTime))
            // Example: dateTime 12:00:00 with ttl 3600 gives expires 13:00:00.
            obj.put("expires", formatter.format(Date(item.dateTime.time + item.ttl * 1000L)))
            obj.put("code", item.code.ordinal)
            obj.put("reason", item.reason)
            // The id goes under a key named after the type; other types carry only layoutId.
            when (item.type) {
                UnsafeItemType.Media -> obj.put("mediaId", item.id)
                UnsafeItemType.Widget -> obj.put("widgetId", item.id)
                UnsafeItemType.Region -> obj.put("regionId", item.id)
                else -> {}
            }
            obj.put("layoutId", item.layoutId)
            jsonArray.put(obj)
        }
        return jsonArray.toString()
    }

    /**
     * Updates the code of an existing layout id in place, otherwise appends a new mapping.
     */
    fun addLayoutCode(layoutId: Int, code: String) {
        for (layoutCode in layoutCodes) {
            if (layoutCode.layoutId == layoutId) {
                layoutCode.code = code
                return
            }
        }
        layoutCodes.add(LayoutCode(layoutId, code))
    }

    @Throws(Exception::class)
    fun getLayoutId(layoutCode: String): Int {
        for (code in layoutCodes) {
            if (code.code == layoutCode) {
                return code.layoutId
            }
        }
        throw Exception("Layout Code $layoutCode not found.")
    }

    fun clearLayoutCodes() {
        layoutCodes.clear()
    }

    /**
     * A later call for the same layout replaces the earlier duration.
     */
    fun recordLayoutDuration(layoutId: Int, duration: Int) {
        layoutDurations[layoutId] = duration
    }

    fun getLayoutDuration(layoutId: Int, defaultValue: Int): Int {
        return layoutDurations[layoutId] ?: defaultValue
    }

    /**
     * Counts are cleared once the last increment happened before the start of the current clock
     * hour. Example: last play at 09:58 and now 10:01 gives an hour start of 10:00, so the counts
     * reset; a last play at 10:00:30 keeps them.
     */
    private fun resetPlaysPerHourIfNecessary() {
        val currentHourStart = Calendar.getInstance().apply {
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (lastPlaysPerHourRecorded.before(currentHourStart.time)) {
            playsPerHour.clear()
        }
    }

    /**
     * Reset runs before counting so the new play lands in the current hour, and the timestamp is
     * updated after so later checks see this hour's activity.
     */
    fun incrementPlaysPerHour(scheduleId: Int) {
        resetPlaysPerHourIfNecessary()
        playsPerHour[scheduleId] = (playsPerHour[scheduleId] ?: 0) + 1
        lastPlaysPerHourRecorded = Date()
    }

    /**
     * Resetting here too makes counts from a past hour read 0 even when no play has been recorded
     * since.
     */
    fun getPlaysPerHour(scheduleId: Int): Int {
        resetPlaysPerHourIfNecessary()
        return playsPerHour[scheduleId] ?: 0
    }
}
