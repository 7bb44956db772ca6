/*
 * Holds the app's compile-time constants: a server address, default intervals and limits,
 * preference file names and the string keys for stored settings.
 */
package com.solvenor.digitalsignageplayer.util

/**
 * Constants used throughout the app.
 */
object Constants {
    // Development
    const val CMS_URL = "http://192.168.1.30:9003/"

    // Collection intervals
    const val DEFAULT_COLLECT_INTERVAL = 900
    /**
     * Each DEFAULT_ interval shares its stem with a KEY_ constant below, such as
     * KEY_COLLECT_INTERVAL. No unit is stated for these numbers.
     */
    const val DEFAULT_LIBRARY_AGENT_INTERVAL = 30

    // File constants
    const val PREFS_FILE = "xibo_prefs"
    /**
     * PREFS_FILE, ENCRYPTED_PREFS_FILE and PREFS_NAME are three different file-name strings.
     */
    const val ENCRYPTED_PREFS_FILE = "xibo_secure_prefs"

    const val PREFS_NAME = "XiboPlayerPrefs"
    /**
     * All key strings below are distinct. A duplicate would make two settings read and write the
     * same entry. A const val is inlined into its callers at compile time, so callers see a
     * changed string only after they are rebuilt.
     */
    const val KEY_CMS_KEY = "cms_key"
    const val KEY_DISPLAY_NAME = "display_name"
    const val KEY_DEVICE_CODE = "device_code"
    const val KEY_AUTH_TOKEN = "auth_token"
    const val KEY_IS_AUTHORIZED = "is_authorized"
    const val KEY_DISPLAY_ID = "display_id"
    const val KEY_SERVER_KEY = "server_key"
    const val KEY_HARDWARE_KEY = "hardware_key"
    const val KEY_SCREENSHOT_REQUESTED = "screenshot_requested"
    const val KEY_MAC_ADDRESS = "mac_address"
    const val KEY_DEFAULT_LAYOUT_DURATION = "default_layout_duration"
    const val KEY_COLLECT_INTERVAL = "collect_interval"
    const val KEY_LIBRARY_AGENT_INTERVAL = "library_agent_interval"
    const val KEY_FORCE_HTTPS = "force_https"
    const val KEY_SCHEDULE_GENERATED = "schedule_generated"
    const val KEY_LAST_ACTIVITY = "last_activity"
    const val KEY_LAST_XMDS_CONNECTION = "last_xmds_connection"
    const val KEY_LIBRARY_PATH = "library_path"
    const val KEY_MAX_CONCURRENT_DOWNLOADS = "max_concurrent_downloads"
    const val KEY_MAX_LOG_FILE_UPLOADS = "max_log_file_uploads"
    const val KEY_DISPLAY_TIMEZONE = "display_timezone"
    const val KEY_XMR_PUBKEY = "xmr_pubkey"
    const val KEY_XMR_PRIVKEY = "xmr_privkey"
    const val KEY_XMR_CMS_KEY = "xmr_cms_key"
    const val KEY_XMR_CHANNEL = "xmr_channel"
    const val KEY_XMR_NETWORK_ADDRESS = "xmr_network_address"
    const val KEY_XMR_KEY = "xmr_key"
    const val KEY_DEFAULT_LAYOUT_ID = "default_layout_id"
    const val KEY_DEVELOPMENT_MODE = "development_mode"
    const val KEY_XMDS_CHECK_SCHEDULE = "xmds_check_schedule"
    const val KEY_XMDS_CHECK_RF = "xmds_check_rf"

    // Default values
    const val DEFAULT_MAX_CONCURRENT_DOWNLOADS = 3
    /**
     * Shares its stem with KEY_MAX_LOG_FILE_UPLOADS, in the same way
     * DEFAULT_MAX_CONCURRENT_DOWNLOADS shares its stem with KEY_MAX_CONCURRENT_DOWNLOADS.
     */
    const val DEFAULT_MAX_LOG_FILE_UPLOADS = 10
}
