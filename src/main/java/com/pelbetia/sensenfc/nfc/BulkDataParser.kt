/*
 * Converts a raw block of tag bytes into a BulkData record: ByteUtils turns the bytes into a list
 * of integers, each is divided by 100, and the results are dealt alternately into two magnitude
 * lists. A separate check looks for the E1 40 leading bytes.
 */
package com.pelbetia.sensenfc.nfc

import com.pelbetia.sensenfc.model.BulkData
import com.pelbetia.sensenfc.util.ByteUtils
import com.pelbetia.sensenfc.util.currentIsoTimestamp

class BulkDataParser {

    fun isNdefGuardPresent(rawData: ByteArray): Boolean {
        // With fewer than two bytes the marker cannot be present, so this returns false rather
        // than indexing out of range.
        if (rawData.size < 2) return false
        return rawData[0] == 0xE1.toByte() && rawData[1] == 0x40.toByte()
    }

    fun parseBulkData(rawData: ByteArray, index: Int): BulkData {
        val uint16List = ByteUtils.toUint16ListLE(rawData)

        val magnitude1 = mutableListOf<Float>()
        val magnitude2 = mutableListOf<Float>()

        for (i in uint16List.indices) {
            // For example, a value of 2534 becomes 25.34. Even positions feed magnitude1 and odd
            // positions feed magnitude2, so an odd count leaves magnitude1 one entry longer.
            val bulkValue = uint16List[i].toFloat() / 100f
            if (i % 2 == 0) {
                magnitude1.add(bulkValue)
            } else {
                magnitude2.add(bulkValue)
            }
        }

        return BulkData(
            timestamp = currentIsoTimestamp(),
            index = index,
            temperature = magnitude1,
            humidity = magnitude2
        )
    }
}
