/*
 * Computes MD5 digests of a file, a byte array or a UTF-8 string and returns each as 32 lowercase
 * hex characters. The string form delegates to the byte-array form, and every overload logs the
 * exception message before rethrowing it.
 */
package com.solvenor.digitalsignageplayer.logic

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Hashes {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun md5(file: File): String {
        try {
            // The file is streamed in 1024-byte chunks so memory use stays fixed, and the loop
            // ends when read returns -1 at end of file.
            val buffer = ByteArray(1024)
            val md = MessageDigest.getInstance("MD5")
            val fis = FileInputStream(file)
            var numRead: Int
            do {
                numRead = fis.read(buffer)
                if (numRead > 0) {
                    md.update(buffer, 0, numRead)
                }
            } while (numRead != -1)
            fis.close()
            val digest = md.digest()
            // %02x on a Byte adds 256 to negative values, so -1 prints as ff and each of the 16
            // digest bytes gives exactly two digits.
            return digest.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            android.util.Log.e("Hashes", "md5(File): ${e.message}")
            throw e
        }
    }

    fun md5(data: ByteArray): String {
        try {
            val md = MessageDigest.getInstance("MD5")
            val digest = md.digest(data)
            return digest.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            android.util.Log.e("Hashes", "md5(ByteArray): ${e.message}")
            throw e
        }
    }

    fun md5(text: String): String {
        try {
            val bytes = text.toByteArray(Charsets.UTF_8)
            return md5(bytes)
        } catch (e: Exception) {
            android.util.Log.e("Hashes", "md5(String): ${e.message}")
            throw e
        }
    }
}
