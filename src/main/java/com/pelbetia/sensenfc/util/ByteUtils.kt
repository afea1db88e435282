/*
 * Byte helpers for tag data: UIDs and payloads as hex, and the little-endian values the NTAG5
 * blocks hold.
 */
package com.pelbetia.sensenfc.util

object ByteUtils {

    /** Uppercase hex with no separators, e.g. E0 04 01 → "E00401". */
    fun toHexString(bytes: ByteArray): String =
        bytes.joinToString("") { "%02X".format(it) }

    /** Unsigned 16-bit little-endian values; a trailing odd byte is ignored. */
    fun toUint16ListLE(bytes: ByteArray): List<Int> =
        (0 until bytes.size / 2).map { i ->
            (bytes[2 * i].toInt() and 0xFF) or ((bytes[2 * i + 1].toInt() and 0xFF) shl 8)
        }

    /** The 32-bit little-endian value at offset. */
    fun toUint32LE(bytes: ByteArray, offset: Int): Int =
        (0 until 4).fold(0) { acc, i -> acc or ((bytes[offset + i].toInt() and 0xFF) shl (8 * i)) }
}
