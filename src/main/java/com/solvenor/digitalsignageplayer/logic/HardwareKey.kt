/*
 * Derives and persists a per-device identifier, exposes a cached MAC-style string and a channel
 * hash built from that identifier, and manages an RSA key pair stored as files in the app's files
 * directory. The identifier is an MD5 of build properties, a hash of the files directory path and
 * the MAC string. It is read from ApplicationSettings, and it is recomputed and written back only
 * when the stored value is empty or regenerate is called. channelId hashes the server URI, server
 * key and identifier, and keeps the result until clearChannel. A single ReentrantLock serialises
 * regeneration and key-pair loading or creation, while the companion supplies network and OS
 * details that need no instance.
 */
package com.solvenor.digitalsignageplayer.logic

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Collections
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class HardwareKey(private val context: Context) {
    private var macAddress: String? = null
    private val locker = ReentrantLock()
    private var hardwareKey: String = ApplicationSettings.default.hardwareKey

    init {
        if (hardwareKey.isEmpty()) {
            regenerate()
        }
    }

    var channel: String? = null

    val key: String
        get() = hardwareKey

    val mac: String
        get() {
            // getMacAddress returns a non-null String, so the cached value is set before the !!
            // read below.
            if (macAddress.isNullOrEmpty())
                macAddress = getMacAddress()
            return macAddress!!
        }

    val channelId: String
        get() {
            // The hash is kept after first use, so a later change to serverUri or serverKey is not
            // reflected until clearChannel resets it; the three strings are concatenated with no
            // separator before hashing.
            if (channel.isNullOrEmpty()) {
                val serverUri = ApplicationSettings.default.serverUri
                val serverKey = ApplicationSettings.default.serverKey
                channel = Hashes.md5(serverUri + serverKey + hardwareKey)
            }
            return channel!!
        }

    fun clearChannel() {
        channel = null
    }

    fun regenerate() {
        locker.withLock {
            // Any exception from the build, path or MAC lookups falls back to a fixed string,
            // which is then saved as the key like any other value.
            hardwareKey = try {
                Hashes.md5(getCPUId() + getVolumeId() + mac)
            } catch (_: Exception) {
                "ChangeForUniqueKey"
            }
            // Persisting here lets the next construction read the key from settings instead of
            // regenerating it.
            ApplicationSettings.default.hardwareKey = hardwareKey
            ApplicationSettings.default.save()
        }
    }

    private fun getCPUId(): String {
        // Null Build fields are dropped and the remaining ones are joined with no separator.
        return listOfNotNull(
            Build.BOARD,
            Build.HARDWARE,
            Build.BOOTLOADER,
            Build.FINGERPRINT
        ).joinToString("")
    }


    private fun getVolumeId() = try {
        // String.hashCode is an Int, so this yields a decimal string of up to eleven characters,
        // counting a possible minus sign.
        File(context.filesDir.path).canonicalPath.hashCode().toString()
    } catch (_: Exception) {
        "000000"
    }

    private fun getMacAddress(): String {
        return try {
            // Try WifiManager for Android 6.0+ (API 23+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? android.net.wifi.WifiManager
                val info = wifiManager?.connectionInfo
                val mac = info?.macAddress
                // An empty address, or one equal to this fixed value, falls back to the derived
                // string below.
                if (!mac.isNullOrEmpty() && mac != "02:00:00:00:00:00") {
                    mac
                } else {
                    // Fallback to Settings.Secure.ANDROID_ID
                    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    val uniqueString = "${Build.MANUFACTURER}-${Build.MODEL}-${Build.SERIAL}-$androidId"
                    // The 32 hex digits are cut to 17 and split into pairs, which gives eight
                    // pairs plus one single trailing digit, as in ab:cd:...:9.
                    val hash = Hashes.md5(uniqueString).take(17)
                    hash.chunked(2).joinToString(":")
                }
            } else {
                // Fallback to NetworkInterface for older Android versions
                val interfaces = NetworkInterface.getNetworkInterfaces()
                val all = Collections.list(interfaces)
                // Only interfaces named wlan0 or eth0 are considered, ignoring case. The first one
                // with a non-empty hardware address wins, and its bytes become upper-case,
                // colon-separated hex.
                all.filter { it.name.equals("wlan0", true) || it.name.equals("eth0", true) }
                    .firstNotNullOfOrNull { intf -> intf.hardwareAddress?.takeIf { it.isNotEmpty() } }
                    ?.joinToString(":") { "%02X".format(it) }
                    ?: "00:00:00:00:00:00"
            }
        } catch (ex: Exception) {
            android.util.Log.e("HardwareKey", "MAC Address fetch failed", ex)
            // This uses the same hash-derived form as the API 23+ fallback but leaves out
            // Build.SERIAL, so the two can give different values on the same device.
            val androidId = try {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (_: Exception) {
                "unknown"
            }
            val uniqueString = "${Build.MANUFACTURER}-${Build.MODEL}-$androidId"
            val hash = Hashes.md5(uniqueString).take(17)
            hash.chunked(2).joinToString(":")
        }
    }

    private var keyPair: KeyPair? = null

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun getXmrKey(): KeyPair {
        locker.withLock {
            // The pair is cached per instance, and the lock makes concurrent first calls load or
            // generate it only once.
            if (keyPair != null) return keyPair!!
            val privateKeyFile = File(context.filesDir, "id_rsa")
            val publicKeyFile = File(context.filesDir, "id_rsa.pub")
            // If both exist, load them
            if (privateKeyFile.exists() && publicKeyFile.exists()) {
                try {
                    val privBytes = privateKeyFile.readBytes()
                    val pubBytes = publicKeyFile.readBytes()
                    val keyFactory = KeyFactory.getInstance("RSA")
                    val privKey = keyFactory.generatePrivate(PKCS8EncodedKeySpec(privBytes))
                    val pubKey = keyFactory.generatePublic(X509EncodedKeySpec(pubBytes))
                    keyPair = KeyPair(pubKey, privKey)
                    return keyPair!!
                } catch (e: Exception) {
                    // If loading fails, delete files and regenerate
                    privateKeyFile.delete()
                    publicKeyFile.delete()
                    android.util.Log.e("HardwareKey", "Failed to load existing keys, regenerating", e)
                }
            }
            // Generate new keys
            val keyPairGenerator = KeyPairGenerator.getInstance("RSA")
            keyPairGenerator.initialize(1024)
            keyPair = keyPairGenerator.generateKeyPair()
            // Store to files
            privateKeyFile.outputStream().use { it.write(keyPair!!.private.encoded) }
            publicKeyFile.outputStream().use { it.write(keyPair!!.public.encoded) }
            return keyPair!!
        }
    }

    fun getXmrPublicKey(): String? {
        return try {
            // The X.509 encoding is Base64-encoded on a single line; any failure, including file
            // IO, yields null.
            Base64.encodeToString(getXmrKey().public.encoded, Base64.NO_WRAP)
        } catch (ex: Exception) {
            android.util.Log.e("HardwareKey", "getXmrPublicKey failed", ex)
            null
        }
    }

    companion object {
        fun getLocalIPAddress(): String? {
            return try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                val all = Collections.list(interfaces)
                val allAddr = mutableListOf<InetAddress>()
                for (intf in all) {
                    val addrs = Collections.list(intf.inetAddresses)
                    allAddr.addAll(addrs)
                }
                // Addresses from all interfaces are pooled in enumeration order, and the first
                // non-loopback one is returned, which may be IPv6 or link-local.
                val addr = allAddr.firstOrNull { !it.isLoopbackAddress }
                addr?.hostAddress
            } catch (ex: SocketException) {
                android.util.Log.e("HardwareKey", "getLocalIPAddress failed", ex)
                null
            }
        }

        fun getOperatingSystemAsJson(): String {
            val json = JSONObject()
            // The object has a "version" string prefixed with Android and a numeric "sdk" level.
            json.put("version", "Android ${Build.VERSION.RELEASE}")
            json.put("sdk", Build.VERSION.SDK_INT)
            return json.toString()
        }
    }
}
