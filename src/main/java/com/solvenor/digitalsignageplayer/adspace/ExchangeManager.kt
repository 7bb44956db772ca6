/*
 * Keeps a buffet of ads fetched as VAST XML from a remote exchange and hands them out one at a
 * time to a caller that asks for a given size. configure and fillForWidget refill the buffet
 * through fill, which builds the request URL and passes it to request. request parses each Ad
 * element and records share of voice, average duration and prefetch specs from the response. getAd
 * serves the first playable ad and starts a background unwrapAds pass when unresolved wrappers are
 * waiting. adBuffet is guarded by buffetLock, creative downloads are deduplicated through
 * creativesDownloading, and prefetch downloads JSON-listed media that is not yet cached.
 */
package com.solvenor.digitalsignageplayer.adspace

import android.util.Log
import com.solvenor.digitalsignageplayer.log.ClientInfo
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.CacheManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

class ExchangeManager {
    private val TAG = "ExchangeManager"
    private val adspaceUrl = "https://exchange.xibo-adspace.com/vast/device"
    /**
     * One client serves ad requests, unwrap requests, error pings, JSON fetches and creative
     * downloads; connect and read each time out after 10 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Holds the last value given to setActive; only a change of state triggers a prefetch or a
     * clear.
     */
    private var isActive = false
    /**
     * Set by request when a response brings a prefetch spec not seen before; fill then launches
     * prefetch once and resets it.
     */
    private var isNewPrefetchAdded = false
    
    /**
     * Guards adBuffet between the calling thread and the IO coroutines that run unwrapAds and call
     * removeFromBuffet.
     */
    private val buffetLock = ReentrantLock()
    
    /**
     * Read from the x-adspace-sov header of a top-level fill response and kept at its last value
     * when the header is missing or not a number. While it is above zero and ads remain, configure
     * skips refilling.
     */
    var shareOfVoice = 0
        private set
    /**
     * Read from the x-adspace-avg-duration header of top-level responses; a missing or non-numeric
     * header leaves the previous value.
     */
    var averageAdDuration = 0
        private set
    /**
     * Starts a year in the past, so the first configure treats the buffet as expired and also
     * passes the three-minute fill check.
     */
    private var lastFillDate: Calendar = Calendar.getInstance().apply { add(Calendar.YEAR, -1) }
    /**
     * Starts one hour ahead of now; configure launches prefetch only once this value is more than
     * a day before the current time.
     */
    private var lastPrefetchDate: Calendar = Calendar.getInstance().apply { add(Calendar.HOUR, 1) }
    /**
     * Prefetch specs from "prefetch" extensions, kept without duplicates. Each is either a plain
     * JSON URL or a "||"-separated spec that prefetch splits.
     */
    private val prefetchUrls = mutableListOf<String>()
    
    /**
     * Set while unwrapAds runs, so a second launch returns at once.
     */
    private var isUnwrapping = false
    /**
     * Ads waiting to be served, in arrival order. Wrappers stay here until unwrapAds swaps them
     * for the ads they resolve to.
     */
    private val adBuffet = mutableListOf<Ad>()

    /**
     * Per-partner minimum number of seconds between unwrap requests, taken from the rateLimit
     * extension of wrapper ads.
     */
    private val lastUnwrapRateLimits = ConcurrentHashMap<String, Int>()
    /**
     * Per-partner time of the latest unwrap request, stamped by request before it sends.
     */
    private val lastUnwrapDates = ConcurrentHashMap<String, Calendar>()
    
    /**
     * File names with a download in flight. downloadAd checks and adds names under this list's
     * monitor, and the download callbacks remove them.
     */
    internal val creativesDownloading = Collections.synchronizedList(mutableListOf<String>())

    /**
     * Reads the size without taking buffetLock.
     */
    val countAvailableAds: Int
        get() = adBuffet.size

    fun isAdAvailable(): Boolean {
        return countAvailableAds > 0
    }

    /**
     * Turning on with known prefetch specs runs prefetch in a background coroutine; turning off
     * empties the buffet. Passing the current state does nothing.
     */
    fun setActive(active: Boolean) {
        if (isActive != active) {
            if (active) {
                if (prefetchUrls.isNotEmpty()) {
                    // Call prefetch asynchronously
                    CoroutineScope(Dispatchers.IO).launch { prefetch() }
                }
            } else {
                buffetLock.lock()
                try {
                    adBuffet.clear()
                } finally {
                    buffetLock.unlock()
                }
            }
        }
        isActive = active
    }

    /**
     * Drops a buffet whose last fill is over an hour old. Unless ads and a positive share of voice
     * are already present, it forces a fill at most once every three minutes and starts prefetch
     * when the prefetch date is over a day old. The fill runs on the calling thread and blocks on
     * the network.
     */
    fun configure() {
        // If we last added an ad more than an hour ago, it's expired
        val expiry = Calendar.getInstance()
        // Example: at 12:00 the expiry is 11:00, so a buffet last filled at 10:59 is cleared.
        expiry.add(Calendar.HOUR, -1)
        if (lastFillDate.before(expiry)) {
            buffetLock.lock()
            try {
                adBuffet.clear()
            } finally {
                buffetLock.unlock()
            }
        }

        // Check if we need to configure
        if (isAdAvailable() && shareOfVoice > 0) {
            Log.d(TAG, "Configure: we do not need to configure this time around")
            return
        }

        // last fill more than 3 minutes ago?
        val fillOnce3Minutes = Calendar.getInstance()
        fillOnce3Minutes.add(Calendar.MINUTE, -3)
        if (lastFillDate.before(fillOnce3Minutes)) {
            // force skips fill's own enough-ads check; the three-minute gate above is what limits
            // the rate.
            fill(force = true, isUseWidget = false, partner = null)
        }

        val doPrefetch = Calendar.getInstance()
        doPrefetch.add(Calendar.DAY_OF_YEAR, -1)
        if (lastPrefetchDate.before(doPrefetch)) {
            CoroutineScope(Dispatchers.IO).launch { prefetch() }
        }
    }

    /**
     * Returns the first servable ad and removes it from the buffet. Checks run in order: geofence,
     * media type, exact aspect ratio, cached file. Every rejection reports its code where shown,
     * removes the ad and throws AdspaceNoAdException, so a caller can call again to try the next
     * ad.
     */
    fun getAd(width: Double, height: Double): Ad {
        if (!isAdAvailable()) {
            // An empty buffet fails before any locking or unwrap launch.
            throw AdspaceNoAdException()
        }

        val ad = try {
            getAvailableAd()
        } catch (e: Exception) {
            // Any failure of getAvailableAd, including its own no-ad exception, becomes one
            // exception with a message.
            Log.i(TAG, "GetAd: no available ad returned while unwrapping")
            throw AdspaceNoAdException("No ad returned")
        }

        val currentLocation = ClientInfo.getInstance().currentGeoLocation
        if (!ad.isGeoActive(currentLocation)) {
            reportError(ad.errorUrls, 408)
            removeFromBuffet(ad)
            throw AdspaceNoAdException("Outside geofence")
        }

        // The MediaFile type attribute, for example "video/mp4", sets xiboType to "video".
        if (ad.type.startsWith("video")) {
            ad.xiboType = "video"
        } else if (ad.type.startsWith("image")) {
            ad.xiboType = "image"
        } else {
            reportError(ad.errorUrls, 200)
            removeFromBuffet(ad)
            throw AdspaceNoAdException("Type not recognised")
        }

        // The doubles must match exactly. For example, 1920/1080 and 1280/720 give the same
        // double, so both sizes pass against the same ratio.
        if (width / height != ad.getAspectRatio()) {
            reportError(ad.errorUrls, 203)
            removeFromBuffet(ad)
            throw AdspaceNoAdException("Dimensions invalid")
        }

        if (!CacheManager.getInstance().isValidPath(ad.getFileName())) {
            // The download runs in the background, but the ad is still dropped, so this buffet
            // entry is never served.
            downloadAd(ad)
            removeFromBuffet(ad)
            throw AdspaceNoAdException("Creative pending download")
        }

        removeFromBuffet(ad)
        return ad
    }

    /**
     * Refills in widget mode with the partner only when one or no ads remain.
     */
    fun fillForWidget(partner: String) {
        if (countAvailableAds <= 1) {
            fill(force = true, isUseWidget = true, partner = partner)
        }
    }

    /**
     * Records the fill time before anything else, so a skipped or failed request still holds off
     * configure's next forced fill for three minutes. Calls request synchronously and appends
     * whatever ads come back, possibly none.
     */
    private fun fill(force: Boolean, isUseWidget: Boolean, partner: String?) {
        lastFillDate = Calendar.getInstance()

        // do not fill if we have enough ads
        if (!force && shareOfVoice > 0 && countAvailableAds > 0) {
            return
        }

        // Path is vast/device/request/<hardwareKey>, with the server URI as ownerKey;
        // HttpUrl.Builder encodes the segment and query values.
        val urlBuilder = HttpUrl.Builder()
            .scheme("https")
            .host("exchange.xibo-adspace.com")
            .addPathSegment("vast")
            .addPathSegment("device")
            .addPathSegment("request")
            .addPathSegment(ApplicationSettings.default.hardwareKey)
            .addQueryParameter("ownerKey", ApplicationSettings.default.serverUri)

        if (isUseWidget) {
            urlBuilder.addQueryParameter("isUseWidget", "1")
                .addQueryParameter("partner", partner)
        }

        val currentLocation = ClientInfo.getInstance().currentGeoLocation
        // Coordinates are sent only when a location is known.
        if (currentLocation != null) {
            urlBuilder.addQueryParameter("lat", currentLocation.latitude.toString())
                .addQueryParameter("lng", currentLocation.longitude.toString())
        }

        val newAds = request(urlBuilder.build().toString())
        
        buffetLock.lock()
        try {
            adBuffet.addAll(newAds)
        } finally {
            buffetLock.unlock()
        }

        // The flag is cleared after the launch, so prefetch starts once per fill that found new
        // specs.
        if (isNewPrefetchAdded) {
            CoroutineScope(Dispatchers.IO).launch { prefetch() }
            isNewPrefetchAdded = false
        }
    }

    /**
     * Removes the first equal entry under the lock; does nothing if the ad is already gone, for
     * example taken by unwrapAds.
     */
    private fun removeFromBuffet(ad: Ad) {
        buffetLock.lock()
        try {
            adBuffet.remove(ad)
        } finally {
            buffetLock.unlock()
        }
    }

    /**
     * Scans under the lock for the first ad that is not a wrapper or whose wrapper is resolved,
     * and returns it without removing it. Only wrappers before that ad that are neither resolved
     * nor resolving start an unwrap. Example: [unresolved wrapper, inline] returns the inline ad
     * and launches unwrapAds; [resolving wrapper] throws and launches nothing.
     */
    private fun getAvailableAd(): Ad {
        // Checked without the lock; the scan below may still find nothing.
        if (adBuffet.isEmpty()) {
            throw AdspaceNoAdException()
        }

        var anyUnresolved = false
        var firstAvailableAd: Ad? = null

        buffetLock.lock()
        try {
            for (ad in adBuffet) {
                if (!ad.isWrapper || ad.isWrapperResolved) {
                    firstAvailableAd = ad
                    break
                } else if (!anyUnresolved) {
                    if (!ad.isWrapperResolving) {
                        anyUnresolved = true
                    }
                }
            }
        } finally {
            buffetLock.unlock()
        }

        if (anyUnresolved) {
            Log.i(TAG, "GetAvailableAd: will call to unwrap an ad, there are $countAvailableAds")
            // Launched after the unlock, because unwrapAds takes the same lock.
            CoroutineScope(Dispatchers.IO).launch { unwrapAds() }
        }

        if (firstAvailableAd == null) {
            throw AdspaceNoAdException()
        }

        return firstAvailableAd
    }

    /**
     * Sends one request and turns the response into Ads. With no wrappedAd it is a top-level fill
     * and also reads the share-of-voice and duration headers. With a wrapper, an error status, an
     * empty body or an exception reports code 303 to the wrapper's error URLs. XML that does not
     * parse returns an empty list without a report. Exceptions are caught, so callers get a list,
     * possibly empty.
     */
    private fun request(url: String, wrappedAd: Ad? = null): List<Ad> {
        // Stamped before sending, so a failed unwrap still counts toward the partner's rate limit.
        wrappedAd?.let { setUnwrapLast(it.wrapperPartner) }

        val buffet = mutableListOf<Ad>()
        try {
            // OkHttp requires a body for POST and forbids one for GET, hence the empty body only
            // when the wrapper asks for POST.
            val request = Request.Builder()
                .url(url)
                .method(wrappedAd?.wrapperHttpMethod ?: "GET", if (wrappedAd?.wrapperHttpMethod == "POST") RequestBody.create(null, ByteArray(0)) else null)
                .build()

            // use closes the response on every return path inside the block.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    if (wrappedAd != null && wrappedAd.isWrapper) {
                        reportError(wrappedAd.errorUrls, 303)
                    }
                    return buffet
                }

                // A null body is treated like an empty one.
                val body = response.body?.string() ?: ""
                if (body.isEmpty()) {
                    if (wrappedAd != null && wrappedAd.isWrapper) {
                        reportError(wrappedAd.errorUrls, 303)
                    }
                    return buffet
                }

                // Headers are read only from top-level fills, never from unwrap responses.
                if (wrappedAd == null) {
                    val sov = response.header("x-adspace-sov")
                    if (!sov.isNullOrEmpty()) {
                        try {
                            shareOfVoice = sov.toInt()
                        } catch (e: Exception) {
                            Log.e(TAG, "Request: error parsing SOV header")
                        }
                    }

                    val avgDuration = response.header("x-adspace-avg-duration")
                    if (!avgDuration.isNullOrEmpty()) {
                        try {
                            averageAdDuration = avgDuration.toInt()
                        } catch (e: Exception) {
                            Log.e(TAG, "Request: error parsing avg duration header")
                        }
                    }
                }

                val xmlDoc = parseXml(body)
                if (xmlDoc == null) {
                    Log.e(TAG, "Failed to parse XML response")
                    return buffet
                }

                val rootElement = xmlDoc.documentElement
                // getElementsByTagName searches all descendants, so Ad elements at any depth are
                // collected.
                val nodeList = rootElement.getElementsByTagName("Ad")
                
                // Each VAST Ad becomes an Ad: an InLine one with its creative, a Wrapper one with the
                // tag URI that unwrapAds requests later. Extensions carry the geo and wrapper fields.
                for (i in 0 until nodeList.length) {
                    val node = nodeList.item(i) as Element
                    // Both helpers search this Ad's descendants. texts returns every trimmed
                    // match, while element takes only the first, so with several MediaFile
                    // elements only the first is used.
                    fun texts(tag: String) = node.getElementsByTagName(tag).let { l -> (0 until l.length).map { l.item(it).textContent.trim() } }
                    fun element(tag: String) = node.getElementsByTagName(tag).item(0) as Element?
                    val ad = Ad(id = node.getAttribute("id"), title = texts("AdTitle").firstOrNull() ?: "", adTagUri = texts("VASTAdTagURI").firstOrNull() ?: "")
                    ad.isWrapper = element("Wrapper") != null
                    ad.impressionUrls.addAll(texts("Impression"))
                    ad.errorUrls.addAll(texts("Error"))
                    element("Creative")?.let { ad.creativeId = it.getAttribute("id"); ad.adId = it.getAttribute("adId") }
                    texts("Duration").firstOrNull()?.let { ad.duration = it }
                    element("MediaFile")?.let {
                        ad.type = it.getAttribute("type")
                        // Missing or non-numeric sizes become 0.
                        ad.width = it.getAttribute("width").toIntOrNull() ?: 0
                        ad.height = it.getAttribute("height").toIntOrNull() ?: 0
                        ad.url = it.textContent.trim()
                    }
                    val extensions = node.getElementsByTagName("Extension")
                    for (j in 0 until extensions.length) {
                        val value = extensions.item(j).textContent.trim()
                        // Unknown extension types are ignored. A repeated type overwrites the
                        // earlier value, except prefetch, which collects new specs.
                        when ((extensions.item(j) as Element).getAttribute("type")) {
                            "geoFence" -> { ad.isGeoAware = true; ad.geoLocation = value }
                            "partner" -> ad.wrapperPartner = value
                            "httpMethod" -> ad.wrapperHttpMethod = value
                            "rateLimit" -> ad.wrapperRateLimit = value.toIntOrNull() ?: 0
                            "fileScheme" -> ad.wrapperFileScheme = value
                            "prefetch" -> if (!prefetchUrls.contains(value)) { prefetchUrls.add(value); isNewPrefetchAdded = true }
                        }
                    }
                    // setUnwrapRateThreshold ignores an empty partner name, so such wrappers are
                    // never rate limited.
                    if (ad.isWrapper) setUnwrapRateThreshold(ad.wrapperPartner, ad.wrapperRateLimit)
                    // An ad unwrapped from a wrapper also reports to the wrapper's URLs and names its
                    // file by the wrapper's scheme.
                    wrappedAd?.let { ad.impressionUrls.addAll(it.impressionUrls); ad.errorUrls.addAll(it.errorUrls); ad.wrapperFileScheme = it.wrapperFileScheme }
                    buffet.add(ad)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Request: failed to make or parse request. e: ${e.message}")
             // Only wrapper requests report here; a failed top-level fill is just logged.
             if (wrappedAd != null && wrappedAd.isWrapper) {
                reportError(wrappedAd.errorUrls, 303)
            }
        }
        return buffet
    }

    /**
     * For each spec, fetches a JSON array and downloads every listed media file not yet cached,
     * prefixing each name with "axe_". A spec u||m||f reads objects whose field m is the media URL
     * and field f the file name, with an optional fourth part naming a MIME type field. A plain
     * spec is an array of URL strings. A failure in one spec is logged and the loop moves on.
     */
    private suspend fun prefetch() {
        for (url in prefetchUrls) {
            try {
                var fetchUrl = url
                var fileNameField: String? = null
                var mediaUrlField: String? = null
                var mimeTypeField: String? = null

                // A "||" spec with fewer than three parts throws on bits[2], and the catch below
                // skips that spec.
                if (url.contains("||")) {
                    val bits = url.split("||")
                    fetchUrl = bits[0]
                    mediaUrlField = bits[1]
                    fileNameField = bits[2]
                    if (bits.size > 3) mimeTypeField = bits[3]
                }

                if (fileNameField != null && mediaUrlField != null) {
                    val jsonStr = fetchJson(fetchUrl)
                    val jsonArray = JSONArray(jsonStr)
                    
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        val mediaUrl = item.getString(mediaUrlField)
                        var dlFilename = "axe_" + item.getString(fileNameField)
                        
                        // Example: name "a" with MIME "video/mp4" becomes axe_a.mp4; a name with a
                        // dot or a non-video type is left alone.
                        if (mimeTypeField != null && !dlFilename.contains('.')) {
                            val mimeType = item.getString(mimeTypeField)
                            val mimeSplit = mimeType.split("/")
                            if (mimeSplit.size > 1 && mimeSplit[0] == "video") {
                                dlFilename += "." + mimeSplit[1]
                            }
                        }
                        
                        if (!CacheManager.getInstance().isValidPath(dlFilename)) {
                            downloadAd(mediaUrl, dlFilename)
                        }
                    }
                } else {
                    val jsonStr = fetchJson(fetchUrl)
                    val jsonArray = JSONArray(jsonStr)
                    
                    val len = jsonArray.length()
                    for (i in 0 until len) {
                         val mediaUrl = jsonArray.getString(i)
                         // Simple logic to extract filename from URL
                         val fileName = "axe_" + mediaUrl.split("/").last()
                         if (!CacheManager.getInstance().isValidPath(fileName)) {
                             downloadAd(mediaUrl, fileName)
                         }
                    }
                }

            } catch (e: Exception) {
                 Log.e(TAG, "Prefetch: failed to call prefetch. e = ${e.message}")
            }
        }
    }

    /**
     * Walks the buffet from the end and takes out each wrapper that is neither resolved nor
     * resolving and whose partner is not rate limited. It requests each wrapper's tag URI with the
     * lock released. The resolved ads are appended only after the walk, so they are not revisited
     * in this pass. A wrapper that resolves to nothing leaves the buffet for good; rate-limited
     * wrappers stay for a later pass.
     */
    private fun unwrapAds() {
        if (isUnwrapping) return
        
        buffetLock.lock()
        try {
            isUnwrapping = true
            val unwrappedAds = mutableListOf<Ad>()
            // Iterate backwards to safely remove
            for (i in adBuffet.indices.reversed()) {
                // The buffet can shrink while the lock is released for a request below.
                val ad = adBuffet.getOrNull(i) ?: continue
                if (ad.isWrapper && !ad.isWrapperResolved && !ad.isWrapperResolving) {
                    
                    if (!isUnwrapRateThreshold(ad.wrapperPartner)) {
                        Log.i(TAG, "UnwrapAds: resolving ${ad.id}")
                        // The wrapper is marked resolving and then held only in this local
                        // variable while its request runs.
                        ad.isWrapperResolving = true
                        adBuffet.removeAt(i)

                        try {
                            // buffetLock is released for this network call, so fill, getAd,
                            // removeFromBuffet and setActive(false) do not wait for it.
                            buffetLock.unlock()
                            // The lock is taken again even if request throws, so the finally below
                            // always unlocks a held lock.
                            val resolved = try { request(ad.adTagUri, ad) } finally { buffetLock.lock() }
                            unwrappedAds.addAll(resolved)
                        } catch (e: Exception) {
                            Log.e(TAG, "UnwrapAds: wrapped ad did not resolve: ${e.message}")
                        }
                    }
                }
            }
            Log.d(TAG, "UnwrapAds: ${unwrappedAds.size} unwrapped")
            adBuffet.addAll(unwrappedAds)
            unwrappedAds.clear()
            isUnwrapping = false
        } finally {
            buffetLock.unlock()
        }
    }

    /**
     * For each non-empty URL, puts the current local time, with milliseconds and a numeric zone
     * offset, into [TIMESTAMP] and the code into [ERRORCODE]. It then fires a GET in its own
     * coroutine and closes the response unread. It returns without waiting, and failures are only
     * logged.
     */
    private fun reportError(urls: List<String>, errorCode: Int) {
        for (url in urls) {
            if (url.isNotEmpty()) {
                try {
                    // A new formatter per URL, since SimpleDateFormat instances are not safe to
                    // share across threads.
                    val timestampFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
                    val ts = timestampFormat.format(Date())
                    val finalUrl = url.replace("[TIMESTAMP]", ts).replace("[ERRORCODE]", errorCode.toString())
                    
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            val req = Request.Builder().url(finalUrl).build()
                            client.newCall(req).execute().close()
                        } catch (e: Exception) {
                             Log.e(TAG, "ReportError: failed to report error to $finalUrl, code: $errorCode")

                        }
                    }
                } catch (e: Exception) {
                     Log.e(TAG, "ReportError: failed to report error to $url, code: $errorCode. e: ${e.message}")
                }
            }
        }
    }

    /**
     * Under the creativesDownloading monitor, it skips names already downloading and refuses names
     * that resolve outside the library. When a name has an extension and its extensionless twin is
     * already in the library, it copies that file instead of downloading. Otherwise it records the
     * name and enqueues an OkHttp call. The name is released on failure, on any response, or if
     * the call cannot be set up.
     */
    private fun downloadAd(url: String, fileName: String) {
        synchronized(creativesDownloading) {
            if (creativesDownloading.contains(fileName)) {
                Log.i(TAG, "DownloadAd: Already downloading $fileName")
                return
            }

            if (!isInLibrary(fileName)) {
                Log.e(TAG, "DownloadAd: $fileName is not a file inside the library")
                return
            }
            
            if (fileName.contains('.')) {
                try {
                    // Example: for clip.mp4 the library is checked for a file named clip.
                    val nameWithoutExt = fileName.substringBeforeLast('.')
                    val nameFile = File(ApplicationSettings.default.libraryPath, nameWithoutExt)
                    if (nameFile.exists()) {
                        val targetFile = File(ApplicationSettings.default.libraryPath, fileName)
                        nameFile.copyTo(targetFile, overwrite = true)
                        return
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "DownloadAd: Failed to get filename without extension")
                }
            }

            // Added before the launch, so a second call made during the download sees it.
            creativesDownloading.add(fileName)
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val req = Request.Builder().url(url).build()
                    // enqueue runs these callbacks on OkHttp's threads; the coroutine only issues
                    // the call.
                    client.newCall(req).enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Log.e(TAG, "DownloadAd: Failed to download $fileName, e: ${e.message}")
                            creativesDownloading.remove(fileName)
                            // Drops any cache entry under this name, so a partial file is not
                            // listed.
                            CacheManager.getInstance().remove(fileName)
                        }

                        override fun onResponse(call: Call, response: Response) {
                            try {
                                // An error status carries no creative, so nothing is saved or cached.
                                if (!response.isSuccessful) {
                                    Log.e(TAG, "DownloadAd: Failed to download $fileName, HTTP ${response.code}")
                                    return
                                }
                                response.body?.let { body ->
                                    try {
                                        val file = File(ApplicationSettings.default.libraryPath, fileName)
                                        FileOutputStream(file).use { output ->
                                            body.byteStream().copyTo(output)
                                        }
                                        
                                        // The checksum is taken after use has closed the output
                                        // stream, so the whole file is hashed.
                                        CacheManager.getInstance().add(fileName, CacheManager.getInstance().getMD5(fileName))
                                    } catch (e: Exception) {
                                        Log.e(TAG, "DownloadAd: Failed to save $fileName, e: ${e.message}")
                                    }
                                }
                            } finally {
                                // The response is closed and the name is always released once a
                                // response arrives, even if saving fails, so a later call can retry
                                // the download.
                                response.close()
                                creativesDownloading.remove(fileName)
                            }
                        }
                    })
                } catch (e: Exception) {
                    Log.e(TAG, "DownloadAd: Failed to initiate download for $fileName, e: ${e.message}")
                    creativesDownloading.remove(fileName)
                }
            }
        }
    }

    private fun downloadAd(ad: Ad) {
        downloadAd(ad.url, ad.getFileName())
    }

    /**
     * Canonicalises both paths, which resolves "..", and accepts the name only if the library
     * directory is one of the target's ancestors. Example: "a.mp4" has the library as its parent,
     * so it passes; "../x" has the library's parent as its parent, and climbing never reaches the
     * library, so it fails. An I/O error gives false.
     */
    private fun isInLibrary(fileName: String): Boolean {
        return try {
            val libraryPath = ApplicationSettings.default.libraryPath
            val base = File(libraryPath, ".").canonicalFile
            var parent = File(libraryPath, fileName).canonicalFile.parentFile
            while (parent != null) {
                if (parent == base) return true
                parent = parent.parentFile
            }
            false
        } catch (e: IOException) {
            false
        }
    }

    /**
     * An empty partner is not recorded, so its wrappers are never limited.
     */
    private fun setUnwrapRateThreshold(partner: String, seconds: Int) {
        if (partner.isNotEmpty()) {
            lastUnwrapRateLimits[partner] = seconds
        }
    }

    private fun setUnwrapLast(partner: String) {
        if (partner.isNotEmpty()) {
            lastUnwrapDates[partner] = Calendar.getInstance()
        }
    }

    /**
     * True only when the partner has a positive limit and a recorded last unwrap, and that time
     * plus the limit is still in the future. Example: with a limit of 60 and the last unwrap at
     * 12:00:00, a check at 12:00:30 returns true and the wrapper waits; at 12:01:05 it returns
     * false.
     */
    private fun isUnwrapRateThreshold(partner: String): Boolean {
        if (partner.isEmpty()) return false
        if (!lastUnwrapRateLimits.containsKey(partner)) return false

        val threshold = lastUnwrapRateLimits[partner] ?: 0
        if (threshold <= 0) return false

        if (!lastUnwrapDates.containsKey(partner)) return false
        val lastDate = lastUnwrapDates[partner] ?: return false

        val calAtThreshold = Calendar.getInstance()
        // Copies the time so that add does not move the stored Calendar.
        calAtThreshold.time = lastDate.time // Copy
        calAtThreshold.add(Calendar.SECOND, threshold)

        // Returns TRUE (HIT) if calAtThreshold is AFTER NOW (Rate Limited)
        return calAtThreshold.after(Calendar.getInstance())
    }

    /**
     * Returns null when parsing fails. External general and parameter entities are turned off
     * where the parser supports those features, so entities in a response's DOCTYPE do not load
     * outside resources.
     */
    private fun parseXml(xmlString: String): Document? {
        return try {
            val factory = DocumentBuilderFactory.newInstance()
            // Keep external entities out of the parsed responses
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            } catch (e: Exception) {
                // Not every parser supports these features
            }
            val builder = factory.newDocumentBuilder()
            val inputSource = InputSource(StringReader(xmlString))
            builder.parse(inputSource)
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing XML: ${e.message}")
            null
        }
    }

    /**
     * Runs on the IO dispatcher. A non-success status throws IOException, which prefetch catches.
     * A null body gives an empty string, which JSONArray then rejects with an exception.
     */
    private suspend fun fetchJson(url: String): String {
        return withContext(Dispatchers.IO) {
            val req = Request.Builder().url(url).build()
            client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected code $response")
                response.body?.string() ?: ""
            }
        }
    }
}
