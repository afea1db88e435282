/*
 * Builds an NfcTag snapshot from an Android Tag. It first tries the Ndef tech, parses the message
 * and takes the first URI record that SenseIdParser accepts. It falls back to raw ISO 15693 block
 * reads only when no NDEF records came out and the tag offers NfcV. That path keeps one connection
 * open, inspects the first two blocks to choose NDEF or BULK mode, then either reads enough blocks
 * to parse the raw NDEF or pulls the newest non-zero bulk sample. Methods ending in "Connected"
 * expect an NfcV the caller has already connected and will close. The others open and close the
 * tag themselves.
 */
package com.pelbetia.sensenfc.nfc

import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NfcV
import android.util.Log
import com.pelbetia.sensenfc.model.NdefRecordData
import com.pelbetia.sensenfc.model.NfcTag
import com.pelbetia.sensenfc.model.SensorData
import com.pelbetia.sensenfc.model.SensorType
import com.pelbetia.sensenfc.model.TagMode
import com.pelbetia.sensenfc.util.ByteUtils
import com.pelbetia.sensenfc.util.currentIsoTimestamp
import com.pelbetia.sensenfc.util.guessTagType
import com.pelbetia.sensenfc.util.isNdef
import com.pelbetia.sensenfc.util.isNfcV
import com.pelbetia.sensenfc.util.simpleTechList
import java.io.IOException

/**
 * Handles reading data from NFC tags
 */
class TagReader {
    companion object {
        private const val TAG = "TagReader"

        // NTAG5 Special Blocks
        const val NTAG5_DATA_BASE_BLOCK = 0  // Start of data area (0x00)
        /**
         * These are 4-byte blocks, so the data area is 50 × 4 = 200 bytes, and the index block
         * sits right after it.
         */
        const val NTAG5_DATA_NBLOCKS = 50    // Number of data blocks (0x00-0x31)
        const val NTAG5_IDX_BLOCK = 0x32     // Index block (block 50)
        const val NTAG5_MODE_BLOCK = 0x33    // Mode block (block 51)
        const val NTAG5_IDX_NBLOCKS = 1      // Index spans one block
    }

    /**
     * One instance of each parser is created per TagReader and reused for every read.
     */
    private val ndefParser = NdefParser()
    private val senseIdParser = SenseIdParser()
    private val bulkDataParser = BulkDataParser()

    /**
     * Extract UID from NFC tag
     */
    fun getUid(tag: Tag): String = ByteUtils.toHexString(tag.id)

    /**
     * Get tag type
     */
    fun getTagType(tag: Tag): String = tag.guessTagType()

    /**
     * Get supported tech list
     */
    fun getTechList(tag: Tag): List<String> = tag.simpleTechList()

    /**
     * Read tag and determine mode (NDEF or BULK)
     */
    fun readTag(tag: Tag): NfcTag {
        val uid = getUid(tag)
        val tagType = getTagType(tag)
        val techList = getTechList(tag)
        val timestamp = currentIsoTimestamp()

        // Try to read as NDEF first
        var ndefMessage: NdefMessage? = null
        // This stays null unless a parse path yields records, and that null is what lets the NfcV
        // fallback run.
        var ndefRecords: List<NdefRecordData>? = null
        var name = "NFC Tag"
        var description = "Unknown"
        // This stays null when neither NDEF nor bulk mode could be established.
        var mode: TagMode? = null
        var sensorType: SensorType? = null
        var sensorData: List<SensorData>? = null
        var fullUrl: String? = null

        if (tag.isNdef()) {
            try {
                val ndef = Ndef.get(tag)
                // If connect or any parsing throws, the outer catch only logs the error, and the
                // defaults stay in place.
                ndef.connect()
                try {
                    ndefMessage = ndef.ndefMessage

                    if (ndefMessage != null) {
                        val parsed = ndefParser.parseNdefMessage(ndefMessage)
                        ndefRecords = parsed.records
                        name = "NFC NDEF Tag"
                        description = parsed.description
                        mode = TagMode.NDEF

                        // Try to extract SenseID sensor data
                        for (record in ndefMessage.records) {
                            val uri = ndefParser.extractUri(record)
                            if (uri != null) {
                                val result = senseIdParser.parseSensorData(uri)
                                if (result != null) {
                                    fullUrl = uri
                                    sensorType = result.sensorType
                                    sensorData = result.sensorData
                                    name = "SenseID Tag (${result.sensorType.displayName})"
                                    break
                                }
                            }
                        }
                    }
                } finally {
                    ndef.close()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error reading NDEF: ${e.message}")
            }
        }

        // If no NDEF records were read, try NfcV for bulk data
        if (ndefRecords == null && tag.isNfcV()) {
            val nfcV = NfcV.get(tag)
            if (nfcV != null) {
                try {
                    nfcV.connect()
                    try {
                        // Connect-based pattern: read first 2 blocks to detect mode
                        val firstBlocks = readNfcVBlocksConnected(nfcV, tag, startBlock = 0, nBlocks = 2)
                        if (firstBlocks != null) {
                            val isNdefMode = ndefParser.isNdefMode(firstBlocks)

                            if (isNdefMode) {
                                // Extract actual NDEF length from TLV (from already-read data)
                                // Structure: [0xE1, 0x40, cc4, cc5, 0x03, length, ...]
                                val ndefLength = (firstBlocks[5].toInt() and 0xFF)
                                val totalSize = ndefLength + 10
                                // Integer division is used here. A length of 30 gives 40 bytes,
                                // which is 10 blocks, so 8 more blocks are read starting at block
                                // 2. A length of 1 or less stays within the two blocks already
                                // read.
                                val blocksNeeded = totalSize / 4

                                // Read additional blocks if needed (still on the SAME connection)
                                val allBlocks = if (blocksNeeded > 2) {
                                    val additional = readNfcVBlocksConnected(nfcV, tag, startBlock = 2, nBlocks = blocksNeeded - 2)
                                    // If the extra read fails, nothing is parsed, and mode, name
                                    // and records keep their defaults.
                                    if (additional != null) firstBlocks + additional else null
                                } else {
                                    firstBlocks
                                }

                                if (allBlocks != null) {
                                    // Parse NDEF from complete data
                                    val result = ndefParser.parseRawNdef(allBlocks, uid)
                                    // A successful raw parse replaces every displayed field
                                    // together, including sensor data and URL.
                                    if (result != null) {
                                        name = result.name
                                        description = result.description
                                        ndefRecords = result.ndefRecords
                                        sensorData = result.sensorData
                                        sensorType = result.sensorType
                                        fullUrl = result.fullUrl
                                        mode = TagMode.NDEF
                                    }
                                }
                            } else {
                                // Any first-block content that isNdefMode rejects is treated as
                                // bulk storage.
                                mode = TagMode.BULK
                                name = "SenseID Tag (Bulk Mode)"
                                description = "Tag is in BULK mode"

                                // Extract last bulk values (on the SAME connection)
                                sensorData = readLastBulkValuesConnected(nfcV, tag)
                            }
                        }
                    } finally {
                        // Errors from close are swallowed so they cannot replace the data already
                        // gathered.
                        try { nfcV.close() } catch (_: Exception) {}
                    }
                } catch (e: IOException) {
                    Log.e(TAG, "Error reading NfcV blocks: ${e.message}")
                    try { nfcV.close() } catch (_: Exception) {}
                }
            }
        }

        // When nothing could be read, the result still carries the UID, type, tech list and
        // timestamp, with name "NFC Tag" and description "Unknown".
        return NfcTag(
            uid = uid,
            timestamp = timestamp,
            name = name,
            description = description,
            tagType = tagType,
            techList = techList,
            mode = mode,
            sensorType = sensorType,
            sensorData = sensorData,
            ndefRecords = ndefRecords,
            fullUrl = fullUrl
        )
    }

    /**
     * Read NfcV blocks, connecting to and closing the tag.
     * Tries READ_MULTIPLE_BLOCKS first, falls back to single-block reads
     */
    fun readNfcVBlocks(tag: Tag, startBlock: Int, nBlocks: Int): ByteArray? {
        // This returns null when the tag does not offer NfcV.
        val nfcV = NfcV.get(tag) ?: return null

        try {
            nfcV.connect()

            val result = readNfcVBlocksConnected(nfcV, tag, startBlock, nBlocks)

            // A null result from a failed block read still reaches this close, and the catch below
            // closes after an IOException.
            nfcV.close()
            return result
        } catch (e: IOException) {
            Log.e(TAG, "Error reading NfcV blocks: ${e.message}")
            try { nfcV.close() } catch (_: Exception) {}
            return null
        }
    }

    /**
     * Read NfcV blocks using already-connected NfcV object (connect-based pattern)
     * Uses UID-based addressing for each block.
     * Tries READ_MULTIPLE(0x23) first, falls back to single-block reads(0x20)
     * when the multi-block read fails.
     */
    @Throws(IOException::class)
    fun readNfcVBlocksConnected(nfcV: NfcV, tag: Tag, startBlock: Int, nBlocks: Int): ByteArray? {
        // Try multi-block read (0x23) first
        try {
            val uid = tag.id
            // The block count is sent as count minus one, so startBlock 0 with nBlocks 2 sends 0
            // and 1. Each parameter is a single byte, so only the low 8 bits are sent.
            val cmd = buildNfcVCommand(0x23, uid, startBlock, nBlocks - 1) // -1 because 0-based
            val response = nfcV.transceive(cmd)

            // Response format: [flags(1)] [data(...)]
            if (response.isNotEmpty() && (response[0].toInt() and 0x01) == 0) {
                return response.copyOfRange(1, response.size)
            }
        } catch (e: IOException) {
            // Only IOException is caught. Other exceptions propagate to the caller.
            Log.d(TAG, "READ_MULTIPLE_BLOCKS not supported, falling back to single reads")
        }

        // Fallback: read blocks one at a time (0x20)
        val result = ByteArray(nBlocks * 4)
        for (i in 0 until nBlocks) {
            val uid = tag.id
            val cmd = buildNfcVReadSingleBlock(uid, startBlock + i)
            // An IOException here is not caught, which is why the method declares @Throws.
            val response = nfcV.transceive(cmd)

            if (response.isEmpty() || (response[0].toInt() and 0x01) != 0) {
                Log.e(TAG, "Error reading block ${startBlock + i}")
                // A single failed block discards the whole read, with no partial data.
                return null
            }

            val blockData = response.copyOfRange(1, response.size)
            System.arraycopy(blockData, 0, result, i * 4, minOf(blockData.size, 4))
        }
        return result
    }

    /**
     * Read NTAG5 index (current index count) using already-connected NfcV
     * Returns the index/count of measurements stored in the tag
     */
    @Throws(IOException::class)
    fun readTagIndexConnected(nfcV: NfcV, tag: Tag): Int? {
        val indexData = readNfcVBlocksConnected(nfcV, tag, startBlock = NTAG5_IDX_BLOCK, nBlocks = NTAG5_IDX_NBLOCKS)

        return if (indexData != null) {
            // This yields null whenever the one-block read fails.
            ByteUtils.toUint32LE(indexData, 0) // First 4 bytes as Little Endian 32-bit int
        } else {
            null
        }
    }

    /**
     * Read NTAG5 index (current index count), connecting to and closing the tag.
     */
    fun readTagIndex(tag: Tag): Int? {
        val indexData = readNfcVBlocks(tag, NTAG5_IDX_BLOCK, NTAG5_IDX_NBLOCKS)
        return if (indexData != null) ByteUtils.toUint32LE(indexData, 0) else null
    }

    /**
     * Read the full bulk storage area (50 blocks) using already-connected NfcV.
     * Returns null if the read fails.
     */
    @Throws(IOException::class)
    fun readBulkRawDataConnected(nfcV: NfcV, tag: Tag): ByteArray? {
        // This covers the same 200-byte range that readLastBulkValuesConnected scans.
        return readNfcVBlocksConnected(nfcV, tag, startBlock = NTAG5_DATA_BASE_BLOCK, nBlocks = NTAG5_DATA_NBLOCKS)
    }

    fun readMifareUltralight(tag: Tag): ByteArray? {
        val mul = MifareUltralight.get(tag) ?: return null
        try {
            mul.connect()
            // getType is 1 for Ultralight and 2 for Ultralight C, giving 48 or 96 bytes; an unknown
            // type (-1) is read as a plain Ultralight. readPages returns 16 bytes (4 pages), so
            // type 1 reads pages 4, 8 and 12, and type 2 reads pages 4 to 24, filling the buffer
            // exactly.
            val type = mul.type.coerceAtLeast(MifareUltralight.TYPE_ULTRALIGHT)
            val maxBytes = type * 48
            val result = ByteArray(maxBytes)
            var totalRead = 0
            for (page in 4 until minOf(4 + type * 12, 135) step 4) {
                // A failed page read ends the loop but keeps what was read before it.
                try {
                    val pages = mul.readPages(page)
                    pages.copyInto(result, totalRead, 0, minOf(pages.size, result.size - totalRead))
                    totalRead += pages.size
                } catch (_: IOException) { break }
            }
            mul.close()
            // The result is trimmed to the bytes actually read, so it may be shorter than maxBytes
            // or empty.
            return result.copyOf(totalRead)
        } catch (e: IOException) {
            Log.e(TAG, "Error reading MIFARE Ultralight: ${e.message}")
            try { mul.close() } catch (_: Exception) {}
            return null
        }
    }

    /**
     * Read last bulk values from NTAG5
     * Reads data area and finds last non-zero value
     */
    private fun readLastBulkValuesConnected(nfcV: NfcV, tag: Tag): List<SensorData>? {
        // Catching every exception, including transceive IOExceptions, means a bulk failure only
        // leaves sensorData null and does not abort readTag.
        try {
            // Read data area (50 blocks starting from block 0)
            val rawData = readNfcVBlocksConnected(nfcV, tag, startBlock = NTAG5_DATA_BASE_BLOCK, nBlocks = NTAG5_DATA_NBLOCKS)
                ?: return null

            return extractLastBulkValues(rawData)
        } catch (e: Exception) {
            Log.e(TAG, "Error reading last bulk values: ${e.message}")
            return null
        }
    }

    /**
     * Extract last bulk temperature and humidity values from raw data.
     * Scans the samples from last to first and returns the newest pair that is not all zero.
     */
    fun extractLastBulkValues(rawData: ByteArray): List<SensorData>? {
        // The offset is 0 because rawData starts at block 0 of the data area.
        val bulkData = bulkDataParser.parseBulkData(rawData, index = 0)

        if (bulkData.temperature.isEmpty() || bulkData.humidity.isEmpty()) {
            return null
        }

        // If the two series differ in length, only the indices present in both are considered.
        val count = minOf(bulkData.temperature.size, bulkData.humidity.size)

        // Scan from last to first for any non-zero sample pair
        for (i in count - 1 downTo 0) {
            val temp = bulkData.temperature[i]
            val hum = bulkData.humidity[i]
            if (temp != 0f || hum != 0f) {
                return listOf(
                    SensorData(
                        magnitude = "Temperature",
                        unit = "Celsius",
                        unitShort = "°C",
                        value = temp
                    ),
                    SensorData(
                        magnitude = "Humidity",
                        unit = "Percent",
                        unitShort = "%",
                        value = hum
                    )
                )
            }
        }

        return null
    }

    /**
     * Build NfcV read single block command with UID addressing
     * Format: [flags] [0x20] [UID (8 bytes)] [block_number] (per NFC-V spec)
     * Flags: 0x22 = High data rate + Addressed mode
     */
    private fun buildNfcVReadSingleBlock(uid: ByteArray, blockNumber: Int): ByteArray {
        // With an 8-byte UID, the command is 11 bytes, and the block number is truncated to one
        // byte.
        val cmd = ByteArray(2 + uid.size + 1) // flags + cmd + UID + block
        cmd[0] = 0x22 // High data rate + Addressed
        cmd[1] = 0x20 // READ_SINGLE_BLOCK
        System.arraycopy(uid, 0, cmd, 2, uid.size)
        cmd[2 + uid.size] = blockNumber.toByte()
        return cmd
    }

    /**
     * Build NfcV command with UID and block parameters
     * Format: [flags] [cmd_code] [UID (8 bytes)] [param1] [param2]
     * Flags: 0x22 = High data rate + Addressed mode
     */
    private fun buildNfcVCommand(
        command: Int,
        uid: ByteArray,
        startBlock: Int,
        nBlocksMinus1: Int
    ): ByteArray {
        // With an 8-byte UID, the command is 12 bytes.
        val cmd = ByteArray(2 + uid.size + 2) // flags + cmd + UID + 2 params
        cmd[0] = 0x22 // High data rate + Addressed
        cmd[1] = command.toByte()
        // Copy UID in the byte order returned by the tag
        System.arraycopy(uid, 0, cmd, 2, uid.size)
        // Both parameters keep only their low 8 bits, so block numbers above 255 wrap.
        cmd[2 + uid.size] = startBlock.toByte()
        cmd[2 + uid.size + 1] = nBlocksMinus1.toByte()
        return cmd
    }
}
