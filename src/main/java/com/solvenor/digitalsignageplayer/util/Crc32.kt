package com.solvenor.digitalsignageplayer.util

import java.util.zip.CRC32

/**
 * CRC32 utility class.
 */
object Crc32 {
    /**
     * Calculate CRC32 checksum for a byte array.
     * 
     * @param data Data to calculate CRC32 for.
     * @return CRC32 checksum.
     */
    fun compute(data: ByteArray): Long {
        val crc32 = CRC32()
        crc32.update(data)
        // Long holds the unsigned 32-bit result, so it is never negative.
        return crc32.value
    }
}
