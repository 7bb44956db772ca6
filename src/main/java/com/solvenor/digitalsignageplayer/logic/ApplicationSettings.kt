/*
 * Holds the player's configuration as one process-wide object that is filled from layered XML
 * sources and written back to disk. init stores the application context and starts a background
 * thread that calls load. load reads the bundled default config, then the global settings file,
 * then the hardware key file, then the library's config.xml, and each later source overrides the
 * earlier ones through populateFromXml and setPropertyValue. save uses reflection to split the
 * properties into the global settings file, the hardwarekey file and config.xml. The companion's
 * lock serialises load and save, and derived getters compute paths, the XMDS URL, the retry factor
 * and the download window from the stored fields.
 */
package com.solvenor.digitalsignageplayer.logic

import android.content.Context
import android.os.Build
import android.util.Log
import com.solvenor.digitalsignageplayer.action.Command
import java.io.File
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import java.time.LocalTime
import java.util.Date
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlin.reflect.full.memberProperties
import org.w3c.dom.Node

/**
 * The constructor is private, so the single instance built in the companion is shared by every
 * caller in the process.
 */
class ApplicationSettings private constructor() {

    companion object {
        /**
         * Built eagerly when the class loads, so default and getDefault can never return null,
         * even before init has been called.
         */
        private val instance = ApplicationSettings()
        /**
         * A companion-level monitor held by both load and save, so a save cannot interleave with a
         * load that is still populating fields.
         */
        private val locker = Object()
        
        /**
         * Written by init on the caller's thread and read on the loader thread, so it is volatile;
         * once the referent is cleared, appFilesDir returns an empty string and load and save skip
         * all file work.
         */
        @Volatile
        private var contextRef: WeakReference<Context>? = null
        
        /**
         * Exposed to Java as defaultSettings(); it returns the same object as getDefault.
         */
        @JvmStatic
        @get:JvmName("defaultSettings")
        val default: ApplicationSettings
            get() = instance

        @JvmStatic
        fun getDefault(): ApplicationSettings = instance

        @JvmStatic
        fun isReady(): Boolean {
            // Exact, case-sensitive match against the registerCode value, which only
            // setPropertyValue or a direct assignment changes.
            return default.registerCode == "READY"
        }
        
        @JvmStatic
        fun init(appContext: Context) {
            // applicationContext is stored so the weak reference points at the process-wide
            // context rather than at the caller's component.
            contextRef = WeakReference(appContext.applicationContext)
            // Loading counts from here, so nothing reads the settings before the thread loads them.
            instance.loading = true
            
            // Auto-load settings on initialization
            Thread {
                // Any exception escaping load on this thread, such as one from reading the
                // hardware key file, is caught here and logged instead of ending the process.
                try {
                    com.solvenor.digitalsignageplayer.log.LogMessage.audit("ApplicationSettings", "init", "Auto-loading settings on init...")
                    // Runs under the companion lock, so a load or save called at the same moment
                    // from another thread waits until this one finishes.
                    instance.load()
                    com.solvenor.digitalsignageplayer.log.LogMessage.audit("ApplicationSettings", "init", "Auto-load completed. RegisterCode: ${instance.registerCode}")
                } catch (e: Exception) {
                    com.solvenor.digitalsignageplayer.log.LogMessage.error("ApplicationSettings", "init", "Failed to auto-load settings on init: ${e.message}")
                }
            }.start()
        }
    }
    
    /**
     * Set by init before the thread starts and by load, then cleared at the end of load. The
     * private setter means only this class and its companion write it.
     */
    @Volatile
    var loading: Boolean = false
        private set
    
    // Property lists for persistence
    private val globalProperties = listOf(
        "serverUri", "serverKey", "libraryPath", "proxyUser", "proxyPassword", 
        "proxyDomain", "proxyPort"
    )
    
    /**
     * Names skipped by both populateFromXml and save. Every private property of the class is
     * listed here, so save never makes a reflective getter call on a private member. The computed
     * and runtime-only values are also listed, so they are neither written to config.xml nor read
     * back from it.
     */
    private val excludedProperties = listOf(
        "globalProperties", "excludedProperties", "loaded", "_displayName",
        "_libraryPath", "_serverUri", "_xmdsErrorCountSinceSuccessful",
        "_xmdsLastConnection", "_maxLogFileUploads", "default", "xiboClientXmdsXmds",
        "clientVersion", "version", "clientCodeVersion", "ffmpegAvailable",
        "xmdsCheckSchedule", "xmdsCheckRf", "appFilesDir", "cacheManagerLocation",
        "globalSettingsLocation", "scheduleLocation", "loading", "downloadStartWindowTime",
        "downloadEndWindowTime", "embeddedServerAddress", "inDownloadWindow",
        "xmdsErrorCountSinceSuccessful", "xmdsLastConnection", "xmdsCollectionIntervalFactor"
    )

    /**
     * Interval at which to poll for registration.
     */
    var registerPollingInterval: Int = 15

    /**
     * The Client Version
     */
    val clientVersion: String = "4 R404.1"

    /**
     * The XMDS version
     */
    val version: String = "7"

    /**
     * The Client Code Version
     */
    val clientCodeVersion: Int = 404

    /**
     * The name of the file where global settings are stored
     */
    var globalSettingsFile: String = ""

    /**
     * The name of the file where the schedule is stored
     */
    var scheduleFile: String = ""

    /**
     * Log file location
     */
    var logLocation: String = ""

    /**
     * The name of the file where the cache manager is stored
     */
    var cacheManagerFile: String = ""

    /**
     * The name of the file where the required files are stored
     */
    var requiredFilesFile: String = ""

    /**
     * The video rendering engine
     */
    var videoRenderingEngine: String = ""

    /**
     * The global Settings File
     */
    var globalSettingsLocation: String = ""
        get() = if (field.isEmpty() && globalSettingsFile.isNotEmpty()) 
            "$appFilesDir${File.separator}$globalSettingsFile" else field

    /**
     * The Cache manager file
     */
    var cacheManagerLocation: String = ""
        get() = if (field.isEmpty() && cacheManagerFile.isNotEmpty()) 
            "$libraryPath${File.separator}$cacheManagerFile" else field

    /**
     * The Schedule File
     */
    var scheduleLocation: String = ""
        get() = if (field.isEmpty() && scheduleFile.isNotEmpty()) 
            "$appFilesDir${File.separator}$scheduleFile" else field

    /**
     * The Application file directory
     */
    var appFilesDir: String = ""
        get() {
            // The backing field is ignored; the value always comes from the live context and is
            // empty when no context is held.
            val appContext = contextRef?.get()
            return appContext?.filesDir?.absolutePath ?: ""
        }

    /**
     * The Media Files Storage Path.
     */
    private var _libraryPath: String = ""
    /**
     * Reading this property can change state: it resolves a default path and creates the
     * directory. Both load and save read it to place the hardwarekey and config.xml files.
     */
    var libraryPath: String
        get() {
            // "DEFAULT" is treated as unset. For example, a librarypath of "DEFAULT" resolves to
            // the files directory plus "/library", but only while a context is available.
            if (_libraryPath.isEmpty() || _libraryPath == "DEFAULT") {
                val appContext = contextRef?.get()
                if (appContext != null) {
                    // Use app-specific directory on Android
                    val defaultPath = java.io.File(appFilesDir, "library")
                    // The resolved path is cached in the backing field. Because save writes
                    // libraryPath through this getter, the global file then stores the absolute
                    // path rather than "DEFAULT".
                    _libraryPath = defaultPath.absolutePath
                }
            }
            
            // Create the directory if it doesn't exist
            if (_libraryPath.isNotEmpty()) {
                val libraryDir = java.io.File(_libraryPath)
                // Checked on every read, so a directory deleted at runtime is recreated the next
                // time the path is used.
                if (!libraryDir.exists()) {
                    try {
                        // The boolean result of mkdirs is not checked, so a directory that cannot
                        // be created is only noticed when a later file write fails.
                        libraryDir.mkdirs()
                        android.util.Log.d("ApplicationSettings", "Created library directory: ${libraryDir.absolutePath}")
                    } catch (e: Exception) {
                        android.util.Log.e("ApplicationSettings", "Failed to create library directory: ${e.message}")
                    }
                }
            }
            
            return _libraryPath
        }
        set(value) { _libraryPath = value }

    /**
     * Server key
     */
    var serverKey: String = ""

    /**
     * The Display name for this client
     */
    private var _displayName: String = ""
    /**
     * The sentinel "DEVICE_NAME" maps to the device model. Since save calls this getter,
     * config.xml ends up holding the model string rather than the sentinel.
     */
    var displayName: String
        get() = if (_displayName == "DEVICE_NAME") Build.MODEL else _displayName
        set(value) { _displayName = value }

    /**
     * Server Uri - eg https://[yourCms]
     */
    private var _serverUri: String = ""
    /**
     * A plain pass-through; setPropertyValue writes the backing field directly.
     */
    var serverUri: String
        get() = _serverUri
        set(value) { _serverUri = value }

    /**
     * Gets the Xmds on the Xibo CMS
     */
    val xiboClientXmdsXmds: String
        get() = "${serverUri.trimEnd('/')}/xmds.php?v=$version"

    /**
     * The proxy username
     */
    var proxyUser: String = ""

    /**
     * The proxy password
     */
    var proxyPassword: String = ""

    /**
     * The proxy domain
     */
    var proxyDomain: String = ""

    /**
     * Proxy Port
     */
    var proxyPort: String = ""

    /**
     * The location of the blacklist for this client
     */
    var blackListLocation: String = ""

    /**
     * The Hardware Key
     */
    var hardwareKey: String = ""

    /**
     * The current log level
     */
    var logLevel: String = ""

    /**
     * The Embedded Server Port
     */
    var embeddedServerPort: Int = 0

    /**
     * The library agent interval
     */
    var libraryAgentInterval: Int = 0

    /**
     * Licensed state of this display
     */
    var licensed: Int = 0

    /**
     * Whether or not the settings have been loaded
     */
    private var loaded: Boolean = false

    /**
     * Read from and written to config.xml like any other plain string setting.
     */
    var hash: String = ""

    /**
     * Whether to request a screen shot on the next collection
     */
    var screenShotRequested: Boolean = false

    /**
     * The last successful XMDS connection; setting it resets the error count
     */
    private var _xmdsLastConnection: Date = Date(0)
    /**
     * Setting a connection time clears the error count, so xmdsCollectionIntervalFactor returns to
     * 1.0 after any successful contact.
     */
    var xmdsLastConnection: Date
        get() = _xmdsLastConnection
        set(value) {
            // The count is cleared before the date is stored, and neither step is synchronized,
            // unlike incrementXmdsErrorCount.
            _xmdsErrorCountSinceSuccessful = 0
            _xmdsLastConnection = value
        }

    /**
     * The number of XMDS errors since we were last successful
     */
    private var _xmdsErrorCountSinceSuccessful: Int = 0

    /**
     * Synchronised on the instance's own monitor, not on the companion's lock used by load and
     * save.
     */
    @Synchronized
    fun incrementXmdsErrorCount() {
        _xmdsErrorCountSinceSuccessful++
    }

    fun getXmdsErrorCountSinceSuccessful(): Int = _xmdsErrorCountSinceSuccessful

    /**
     * The collection interval to use given the number of errors we have had
     */
    fun xmdsCollectionIntervalFactor(): Float {
        // Worked values: 0 errors gives 1.0; 1 gives 0.5; 4 gives 2.0; 10 gives 5.0; 11 or more is
        // capped at 5.0. Counts from 1 to 10 therefore scale linearly at half the count.
        return when {
            _xmdsErrorCountSinceSuccessful == 0 -> 1.0f
            _xmdsErrorCountSinceSuccessful > 10 -> 5.0f
            else -> _xmdsErrorCountSinceSuccessful / 2.0f
        }
    }

    /**
     * XMDS reset timeout
     */
    var xmdsResetTimeout: Int = 0

    /**
     * List of shell commands that are allowed to run in this player
     */
    var shellCommandAllowList: String = ""

    /**
     * Accepted from XML by setPropertyValue but listed in excludedProperties, so save never writes
     * it to config.xml.
     */
    var xmdsCheckSchedule: String = ""

    /**
     * Same as xmdsCheckSchedule: it can be read in, but it is never saved.
     */
    var xmdsCheckRf: String = ""

    /**
     * Splash screen override
     */
    var splashOverride: String = ""

    /**
     * Log to Disk Location
     */
    var logToDiskLocation: String = ""

    var showInTaskbar: Boolean = false

    var cursorStartPosition: String = ""

    /**
     * Show information on the client display with what key
     */
    var clientInformationKeyCode: String = ""

    /**
     * XMR network address
     */
    var xmrNetworkAddress: String = ""

    /**
     * Aggregation Level
     */
    var aggregationLevel: String = ""

    /**
     * Whether expired files are deleted
     */
    var enableExpiredFileDeletion: Boolean = false

    /**
     * Maximum number of log files to upload, 10 when unset
     */
    private var _maxLogFileUploads: Int = 0
    /**
     * Zero means unset and reads as 10. Because save writes through this getter, an unset value is
     * persisted as 10.
     */
    var maxLogFileUploads: Int
        get() = if (_maxLogFileUploads == 0) 10 else _maxLogFileUploads
        set(value) { _maxLogFileUploads = value }

    /**
     * Whether to activate single sign on using OS account
     */
    var allowSingleSignOnUsingOSPrimaryAccount: Boolean = false

    /**
     * Auth server whitelist
     */
    var authServerWhitelist: String = ""

    /**
     * Force HTTPs scheme when a http scheme might have been used.
     */
    var forceHttps: Boolean = false

    /**
     * Whitelist for Edge browser
     */
    var edgeBrowserWhitelist: String = ""

    /**
     * Start of the download window (H:i)
     */
    var downloadStartWindow: String = ""

    /**
     * End of the download window (H:i)
     */
    var downloadEndWindow: String = ""

    /**
     * Use FFMPEG when available.
     */
    var useFFmpeg: Boolean = false

    /**
     *  Use FFmpeg for HLS stream playback
     */
    var useFFmpegForHls: Boolean = false

    /**
     * The collection interval after which we should collect
     */
    var collectInterval: Int = 0

    /**
     * Whether Adspace is enabled
     */
    var isAdspaceEnabled: Boolean = false

    /**
     * Embedded Server allow WAN
     */
    var embeddedServerAllowWan: Boolean = false

    /**
     * Stats Enabled
     */
    var statsEnabled: Boolean = false

    /**
     * Stats Flush Count
     */
    var statsFlushCount: Int = 0

    /**
     * Duration of an empty layout
     */
    var emptyLayoutDuration: Float = 0f

    /**
     * Enable Mouse Cursor
     */
    var enableMouse: Boolean = false

    /**
     * Send Current Layout as status update
     */
    var sendCurrentLayoutAsStatusUpdate: Boolean = false

    /**
     * Player Double Buffering
     */
    var doubleBuffering: Boolean = false

    /**
     * Global screenshot interval
     */
    var screenShotRequestInterval: Int = 0

    /**
     * Screenshot size
     */
    var screenShotSize: Int = 0

    /**
     * Enable shell commands.
     */
    var enableShellCommands: Boolean = false

    /**
     * The maximum concurrent downloads
     */
    var maxConcurrentDownloads: Int = 0

    /**
     * The offset X for this display
     */
    var offsetX: Float = 0f

    /**
     * The offset Y for this display
     */
    var offsetY: Float = 0f

    /**
     * The size X for this display
     */
    var sizeX: Float = 0f

    /**
     * The size Y for this display
     */
    var sizeY: Float = 0f

    /**
     * When a Layout is modified, expire it
     */
    var expireModifiedLayouts: Boolean = false

    /**
     * Key used for Client Information
     */
    var clientInfomationCtrlKey: Boolean = false

    /**
     * PowerPoint enabled
     */
    var powerpointEnabled: Boolean = false

    /**
     * Fallback to legacy Internet Explorer
     */
    var fallbackToInternetExplorer: Boolean = false

    /**
     * Fallback to Edge (Chromium)
     */
    var fallbackToEdge: Boolean = false

    /**
     * Display TimeZone
     */
    var displayTimeZone: String = ""

    /**
     * Read from and saved to config.xml as plain strings; nothing in this class acts on the new
     * address or key.
     */
    var newCmsAddress: String = ""
    var newCmsKey: String = ""

    // Commands list
    var commands: List<Command>? = null

    // Video playback settings
    var videoStartTimeout: Int = 0

    /**
     * Parsed with toBoolean, so only "true" in any letter case turns it on; a bare "1" without a
     * checkbox type attribute gives false.
     */
    var preventSleep: Boolean = false

    // Geolocation settings
    var isRecordGeoLocationOnProofOfPlay: Boolean = false

    /**
     * Gets the embedded server address bound on 127.0.0.1
     */
    val embeddedServerAddress: String
        get() = "http://127.0.0.1:${if (embeddedServerPort == 0) 9696 else embeddedServerPort}/"

    /**
     * Download Start Window as a LocalTime
     */
    val downloadStartWindowTime: LocalTime
        get() = getTimeFromHi(downloadStartWindow)

    /**
     * Download End Window as a LocalTime
     */
    val downloadEndWindowTime: LocalTime
        get() = getTimeFromHi(downloadEndWindow)

    /**
     * Are we in the download window?
     */
    val inDownloadWindow: Boolean
        get() {
            // The outer try returns true on any parse failure, and getTimeFromHi already falls
            // back to midnight for bad input.
            return try {
                // A raw string comparison, so "8:00" and "08:00" are not equal here. They parse to
                // the same time, however, which sends them into the overnight branch, where the
                // result is always true.
                if (downloadStartWindow == downloadEndWindow) {
                    return true // nothing set, so pass this on.
                }

                // Uses the device's default time zone, not displayTimeZone.
                val now = LocalTime.now()
                val start = downloadStartWindowTime
                val end = downloadEndWindowTime

                // Worked example for the overnight branch: with a window of 22:00 to 06:00, now
                // 23:00 gives true, and now 12:00 is both after the end and before the start,
                // which gives false. Both ends are inclusive in either branch.
                if (start.isBefore(end)) {
                    // time range within the same day
                    !now.isBefore(start) && !now.isAfter(end)
                } else {
                    // time range to start in one day and finish on the next
                    !(now.isAfter(end) && now.isBefore(start))
                }
            } catch (e: Exception) {
                // true so that we continue to download on misconfiguration
                true
            }
        }

    /**
     * Load the player
     * @throws FileNotFoundException
     */
    @Throws(FileNotFoundException::class)
    fun load() {
        // Holding the companion lock means a second caller waits here and then finds loaded
        // already set.
        synchronized(locker) {
            if (!loaded) {
                Log.d("ApplicationSettings", "Settings need to be loaded.")
                // This is also set by init before the thread starts; the matching clear is at the
                // end of this branch.
                loading = true

            // With no context, none of the sources are read and loaded stays false, so the next
            // call to load tries again.
            val appContext = contextRef?.get()
            if (appContext != null) {
                // Set the initial values for the class
                try {
                    // Load default.config.xml from assets
                    val defaultConfigStream = appContext.assets.open("default.config.xml")
                    // The bundled defaults are applied first, so every later source only overrides
                    // the keys it contains. They can also supply globalSettingsFile, which the
                    // next step needs to find the global file.
                    val factory = DocumentBuilderFactory.newInstance()
                    val builder = factory.newDocumentBuilder()
                    // use closes the asset stream even when parsing throws.
                    val document = defaultConfigStream.use { builder.parse(it) }
                    populateFromXml(document)
                } catch (e: Exception) {
                    Log.e("ApplicationSettings", "Failed to load default settings", e)
                }

                // Load Global Settings
                val globalFile = File(globalSettingsLocation)
                // When no global settings file name is known, the path is empty and exists returns
                // false, so this source is skipped. This step must run before the two below,
                // because it can set librarypath, which decides where they look.
                if (globalFile.exists()) {
                    try {
                        val factory = DocumentBuilderFactory.newInstance()
                        val builder = factory.newDocumentBuilder()
                        val document = builder.parse(globalFile)
                        populateFromXml(document)
                    } catch (e: Exception) {
                        Log.e("ApplicationSettings", "Failed to load global settings", e)
                    }
                }

                // Load hardware key
                val hwKeyFile = File(libraryPath, "hardwarekey")
                // The hardware key is kept in its own file beside the library rather than in
                // config.xml; save excludes it from that file for the same reason.
                if (hwKeyFile.exists()) {
                    // The whole file text becomes the key, including any trailing newline, and an
                    // I/O error here is not caught inside load.
                    hardwareKey = hwKeyFile.readText()
                }

                // Load player config
                val playerConfigFile = File(libraryPath, "config.xml")
                // Applied last, so player settings saved by save override both the defaults and
                // the global file.
                if (playerConfigFile.exists()) {
                    try {
                        val factory = DocumentBuilderFactory.newInstance()
                        val builder = factory.newDocumentBuilder()
                        val document = builder.parse(playerConfigFile)
                        populateFromXml(document)
                    } catch (e: Exception) {
                        Log.e("ApplicationSettings", "Failed to load player config", e)
                    }
                }

                // Set only when a context existed, so save refuses to write until at least one
                // full read has happened.
                loaded = true
            }

                // The flag is cleared and the success line logged even when no context was
                // available and nothing was read.
                loading = false
                com.solvenor.digitalsignageplayer.log.LogMessage.audit("ApplicationSettings", "load", "Settings loaded successfully. RegisterCode: $registerCode. ServerUri: $serverUri")
            } else {
                Log.d("ApplicationSettings", "Settings already loaded, returning.")
                // Repeat calls still clear the flag, undoing the true that init set before
                // starting its thread.
                loading = false
            }
        }
    }

    /**
     * Save the player
     */
    fun save() {
        // This check is made outside the lock, so a save before any successful load writes nothing
        // and leaves the stored files as they are.
        if (!loaded) return

        synchronized(locker) {
            // Without a context, libraryPath and appFilesDir cannot be resolved, so nothing is
            // written.
            val appContext = contextRef?.get() ?: return

            // Save global settings
            try {
                val factory = DocumentBuilderFactory.newInstance()
                val builder = factory.newDocumentBuilder()
                val doc = builder.newDocument()
                val root = doc.createElement("ApplicationSettings")
                doc.appendChild(root)

                // memberProperties lists every property of the class, and only the seven names in
                // globalProperties are written to this file.
                this::class.memberProperties.forEach { prop ->
                    if (prop.name in globalProperties) {
                        val node = doc.createElement(prop.name)
                        // Values are written with toString and no type attribute. On reload they
                        // take the string path, and setPropertyValue parses them back.
                        val value = prop.getter.call(this)?.toString() ?: ""
                        node.textContent = value
                        root.appendChild(node)
                    }
                }

                val transformer = TransformerFactory.newInstance().newTransformer()
                val source = DOMSource(doc)
                // If globalSettingsFile is empty, this path is empty, and the write fails into the
                // catch below without stopping the other two saves.
                val result = StreamResult(File(globalSettingsLocation))
                transformer.transform(source, result)
            } catch (e: Exception) {
                Log.e("ApplicationSettings", "Failed to save global settings", e)
            }

            // Save hardware key
            try {
                // Written on its own so the key survives even when config.xml cannot be written.
                File(libraryPath, "hardwarekey").writeText(hardwareKey)
            } catch (e: Exception) {
                com.solvenor.digitalsignageplayer.log.LogMessage.error("ApplicationSettings", "run", "Failed to save hardware key ${e.message}")
            }

            // Save player settings
            try {
                val factory = DocumentBuilderFactory.newInstance()
                val builder = factory.newDocumentBuilder()
                val doc = builder.newDocument()
                val root = doc.createElement("PlayerSettings")
                doc.appendChild(root)

                // Everything outside the global list and the excluded list goes to config.xml.
                // hardwareKey is filtered here because it has its own file.
                this::class.memberProperties.forEach { prop ->
                    if (prop.name !in globalProperties && 
                        prop.name !in excludedProperties &&
                        prop.name != "hardwareKey") {
                        
                        // When commands is null, the else branch writes an empty commands element.
                        // Reading that back gives an empty list, not null.
                        if (prop.name == "commands" && commands != null) {
                            val commandsNode = doc.createElement("commands")
                            root.appendChild(commandsNode)
                            
                            // Each command becomes an element named by its code. createElement
                            // rejects a code that is not a valid XML name, and the outer catch
                            // then abandons the whole config.xml write.
                            commands!!.forEach { command ->
                                val commandNode = doc.createElement(command.code)
                                
                                val commandString = doc.createElement("commandString")
                                commandString.textContent = command.commandString
                                commandNode.appendChild(commandString)
                                
                                val validationString = doc.createElement("validationString")
                                validationString.textContent = command.validation
                                commandNode.appendChild(validationString)
                                
                                commandsNode.appendChild(commandNode)
                            }
                        } else {
                            // The per-property try means one value that fails to render drops only
                            // that element, not the file.
                            try {
                                val node = doc.createElement(prop.name)
                                val value = prop.getter.call(this)?.toString() ?: ""
                                node.textContent = value
                                root.appendChild(node)
                            } catch (e: Exception) {
                                com.solvenor.digitalsignageplayer.log.LogMessage.error("ApplicationSettings", "save", "Unable to write property: ${prop.name}")
                            }
                        }
                    }
                }

                val transformer = TransformerFactory.newInstance().newTransformer()
                val source = DOMSource(doc)
                // Written to the same path load reads last, so these values take priority on the
                // next load.
                val result = StreamResult(File(libraryPath, "config.xml"))
                transformer.transform(source, result)
            } catch (e: Exception) {
                Log.e("ApplicationSettings", "Failed to save player settings", e)
            }
        }
    }

    /**
     * Populate this class with values from an XML Document
     */
    fun populateFromXml(document: org.w3c.dom.Document) {
        // A document with no root element changes nothing.
        val rootElement = document.documentElement ?: return
        
        // Only direct children of the root are read; each element name is treated as a property
        // name.
        for (i in 0 until rootElement.childNodes.length) {
            val node = rootElement.childNodes.item(i)
            // The excluded check is case-sensitive, while the later property match is lowercased.
            // For example, "loading" is filtered here, but "Loading" reaches setPropertyValue,
            // which also ignores it.
            if (node.nodeType == Node.ELEMENT_NODE && node.nodeName !in excludedProperties) {
                // Matched case-insensitively. Its children are elements named by the command code,
                // each holding commandString and validationString, which mirrors the layout save
                // writes.
                if (node.nodeName.lowercase() == "commands") {
                    val commandsList = mutableListOf<Command>()
                    for (j in 0 until node.childNodes.length) {
                        val child = node.childNodes.item(j)
                        if (child.nodeType == Node.ELEMENT_NODE) {
                            val command = Command()
                            command.code = child.nodeName
                            command.commandString = XmlHelper.getNodeInnerTextOrDefault(child, "commandString", "")
                            command.validation = XmlHelper.getNodeInnerTextOrDefault(child, "validationString", "")
                            commandsList.add(command)
                        }
                    }
                    // The whole list is replaced, so a later source with a commands element
                    // discards every command from earlier sources.
                    commands = commandsList
                } else {
                    try {
                        val propName = node.nodeName
                        val value = node.textContent
                        // A missing type attribute means a plain string; this is the case for
                        // every file save produces.
                        val type = node.attributes?.getNamedItem("type")?.textContent ?: "string"
                        
                        // Worked example: type "checkbox" with text "1" becomes true, and
                        // setPropertyValue then parses "true". Without the type, "1".toBoolean()
                        // gives false. Numbers that fail to parse become 0 before setPropertyValue
                        // sees them.
                        val typedValue: Any = when (type) {
                            "double" -> value.toFloatOrNull() ?: 0f
                            "int" -> value.toIntOrNull() ?: 0
                            "checkbox" -> value != "0"
                            else -> value
                        }
                        
                        // One bad value is caught per node, so the remaining elements are still
                        // applied.
                        setPropertyValue(propName, typedValue)
                    } catch (e: Exception) {
                        Log.d("ApplicationSettings", "XML configuration for [${node.nodeName}] which this player doesn't understand: ${e.message}")
                    }
                }
            }
        }
    }
    
    /**
     * Maps lowercased XML names to fields. serverUri, libraryPath, displayName and
     * maxLogFileUploads are written through their backing fields, so their getters' defaulting and
     * directory creation wait until the next read.
     */
    private fun setPropertyValue(propertyName: String, value: Any) {
        try {
            // Lowercasing makes "ServerUri" and "serveruri" land on the same field. Values already
            // typed by populateFromXml are turned back into strings and parsed again here.
            when (propertyName.lowercase()) {
                "serveruri" -> _serverUri = value.toString()
                "serverkey" -> serverKey = value.toString()
                "librarypath" -> _libraryPath = value.toString()
                "proxyuser" -> proxyUser = value.toString()
                "proxypassword" -> proxyPassword = value.toString()
                "proxydomain" -> proxyDomain = value.toString()
                "proxyport" -> proxyPort = value.toString()
                "displayname" -> _displayName = value.toString()
                "hardwarekey" -> hardwareKey = value.toString()
                "registerpollinginterval" -> registerPollingInterval = value.toString().toIntOrNull() ?: 60
                "newcmsaddress" -> newCmsAddress = value.toString()
                "newcmskey" -> newCmsKey = value.toString()
                "registercode" -> registerCode = value.toString()
                
                // Video rendering and playback settings
                "videostarttimeout" -> videoStartTimeout = value.toString().toIntOrNull() ?: 0
                "videorenderingengine" -> videoRenderingEngine = value.toString()
                "preventsleep" -> preventSleep = value.toString().toBoolean()
                "powerpointenabled" -> powerpointEnabled = value.toString().toBoolean()
                "isrecordgeolocationonproofofplay" -> isRecordGeoLocationOnProofOfPlay = value.toString().toBoolean()
                "sizex" -> sizeX = value.toString().toFloatOrNull() ?: 0f
                "sizey" -> sizeY = value.toString().toFloatOrNull() ?: 0f
                "offsetx" -> offsetX = value.toString().toFloatOrNull() ?: 0f
                "offsety" -> offsetY = value.toString().toFloatOrNull() ?: 0f
                
                // Screenshot settings
                "screenshotrequested" -> screenShotRequested = value.toString().toBoolean()
                "screenshotrequestinterval" -> screenShotRequestInterval = value.toString().toIntOrNull() ?: 0
                "screenshotsize" -> screenShotSize = value.toString().toIntOrNull() ?: 0
                
                // XMDS settings
                "xmdsresettimeout" -> xmdsResetTimeout = value.toString().toIntOrNull() ?: 0
                "xmdscheckrf" -> xmdsCheckRf = value.toString()
                "xmdscheckschedule" -> xmdsCheckSchedule = value.toString()
                "collectinterval" -> collectInterval = value.toString().toIntOrNull() ?: 0
                
                // Other settings
                "shellcommandallowlist" -> shellCommandAllowList = value.toString()
                "loglevel" -> logLevel = value.toString()
                "loglocation" -> logLocation = value.toString()
                "logtodisklocation" -> logToDiskLocation = value.toString()
                "maxlogfileuploads" -> _maxLogFileUploads = value.toString().toIntOrNull() ?: 0
                "splashoverride" -> splashOverride = value.toString()
                "showintaskbar" -> showInTaskbar = value.toString().toBoolean()
                "cursorstartposition" -> cursorStartPosition = value.toString()
                "clientinformationkeycode" -> clientInformationKeyCode = value.toString()
                "clientinfomationctrlkey" -> clientInfomationCtrlKey = value.toString().toBoolean()
                "xmrnetworkaddress" -> xmrNetworkAddress = value.toString()
                "aggregationlevel" -> aggregationLevel = value.toString()
                "displaytimezone" -> displayTimeZone = value.toString()
                "downloadstartwindow" -> downloadStartWindow = value.toString()
                "downloadendwindow" -> downloadEndWindow = value.toString()
                "forcehttps" -> forceHttps = value.toString().toBoolean()
                "useffmpeg" -> useFFmpeg = value.toString().toBoolean()
                "useffmpegforhls" -> useFFmpegForHls = value.toString().toBoolean()
                "enablemouse" -> enableMouse = value.toString().toBoolean()
                "sendcurrentlayoutasstatusupdate" -> sendCurrentLayoutAsStatusUpdate = value.toString().toBoolean()
                "doublebuffering" -> doubleBuffering = value.toString().toBoolean()
                "enableshellcommands" -> enableShellCommands = value.toString().toBoolean()
                "maxconcurrentdownloads" -> maxConcurrentDownloads = value.toString().toIntOrNull() ?: 0
                "expiremodifiedlayouts" -> expireModifiedLayouts = value.toString().toBoolean()
                "fallbacktointernetexplorer" -> fallbackToInternetExplorer = value.toString().toBoolean()
                "fallbacktoedge" -> fallbackToEdge = value.toString().toBoolean()
                "blacklistlocation" -> blackListLocation = value.toString()
                "authserverwhitelist" -> authServerWhitelist = value.toString()
                "edgebrowserwhitelist" -> edgeBrowserWhitelist = value.toString()
                "allowsinglesignonusingosprimaryaccount" -> allowSingleSignOnUsingOSPrimaryAccount = value.toString().toBoolean()
                "embeddedserverport" -> embeddedServerPort = value.toString().toIntOrNull() ?: 0
                "embeddedserverallowwan" -> embeddedServerAllowWan = value.toString().toBoolean()
                "licensed" -> licensed = value.toString().toIntOrNull() ?: 0
                "isadspaceenabled" -> isAdspaceEnabled = value.toString().toBoolean()
                "statsenabled" -> statsEnabled = value.toString().toBoolean()
                "statsflushcount" -> statsFlushCount = value.toString().toIntOrNull() ?: 0
                "emptylayoutduration" -> emptyLayoutDuration = value.toString().toFloatOrNull() ?: 0f
                "libraryagentinterval" -> libraryAgentInterval = value.toString().toIntOrNull() ?: 0
                "enableexpiredfiledeletion" -> enableExpiredFileDeletion = value.toString().toBoolean()
                "hash" -> hash = value.toString()
                "globalsettingsfile" -> globalSettingsFile = value.toString()
                "schedulefile" -> scheduleFile = value.toString()
                "cachemanagerfile" -> cacheManagerFile = value.toString()
                "requiredfilesfile" -> requiredFilesFile = value.toString()
                
                // Calculated/read-only properties are skipped
                "xmdslastconnection" -> {}
                "xmdserrorcountsincesuccessful" -> {}
                "xmdscollectionintervalfactor" -> {}
                "cachemanagerlocation" -> {}
                "globalsettingslocation" -> {}
                "schedulelocation" -> {}
                "appfilesdir" -> {}
                "loading" -> {}
                "embeddedserveraddress" -> {}
                "downloadstartwindowtime" -> {}
                "downloadendwindowtime" -> {}
                "indownloadwindow" -> {}
                
                // Unknown properties - log what we're missing
                else -> {
                    // Names with no branch are only logged; no field changes.
                    com.solvenor.digitalsignageplayer.log.LogMessage.error("ApplicationSettings", "setPropertyValue", "Unknown XML configuration property: $propertyName with value: $value")
                }
            }
        } catch (e: Exception) {
            // Because of this catch, a failed assignment never reaches the per-node catch in
            // populateFromXml.
            Log.e("ApplicationSettings", "Failed to set property $propertyName: ${e.message}")
        }
    }

    /**
     * Register Code
     */
    var registerCode: String = ""

    /**
     * Convert H:i string to LocalTime
     */
    private fun getTimeFromHi(hi: String): LocalTime {
        // Worked values: "8:30" gives 08:30; "8:30:15" ignores the seconds; text without a colon,
        // such as an empty string, gives midnight.
        return try {
            if (!hi.contains(":")) {
                return LocalTime.of(0, 0)
            }

            val parts = hi.split(":")
            // An hour above 23, a minute above 59 or non-numeric parts throw, and the catch below
            // returns midnight.
            LocalTime.of(parts[0].toInt(), parts[1].toInt())
        } catch (e: Exception) {
            Log.d("ApplicationSettings", "Unable to parse H:i: $hi. Error = ${e.message}")
            LocalTime.of(0, 0)
        }
    }
}

// Uppercases the first character using the root locale
private fun String.firstCharToUpper(): String = this.replaceFirstChar { it.uppercase(Locale.ROOT) }
