/*
 * Turns NDEF data into app records in two ways. parseNdefMessage formats each record of a platform
 * NdefMessage. parseRawNdef reads a raw memory dump laid out as a capability container, a TLV and
 * a single URI record, and passes the rebuilt URL to senseIdParser to attach sensor data. Both
 * paths share the URI abbreviation table in the companion object, and formatPayload picks a
 * decoder by TNF and record type, falling back to hex.
 */
package com.pelbetia.sensenfc.nfc

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.util.Log
import com.pelbetia.sensenfc.model.NdefRecordData
import com.pelbetia.sensenfc.model.NfcTag
import com.pelbetia.sensenfc.model.TagMode
import com.pelbetia.sensenfc.util.ByteUtils
import com.pelbetia.sensenfc.util.currentIsoTimestamp

class NdefParser {

    private val senseIdParser = SenseIdParser()

    data class ParsedNdef(
        val records: List<NdefRecordData>,
        val description: String
    )

    fun parseNdefMessage(message: NdefMessage): ParsedNdef {
        // The record type bytes are decoded as UTF-8 text, so a well-known URI record shows type
        // "U".
        val records = message.records.map { record ->
            NdefRecordData(
                tnf = record.tnf,
                type = String(record.type, Charsets.UTF_8),
                payload = formatPayload(record)
            )
        }

        // The first record's formatted payload becomes the description; a message with no records
        // gets "NDEF Message".
        val description = records.firstOrNull()?.payload ?: "NDEF Message"

        return ParsedNdef(records, description)
    }

    /**
     * Returns a URI only for well-known URI records, whose payload is prefix-expanded, and for
     * absolute-URI records, whose URI is carried in the type field; every other record gives null.
     */
    fun extractUri(record: NdefRecord): String? {
        return when {
            record.tnf == NdefRecord.TNF_WELL_KNOWN && record.type.contentEquals(NdefRecord.RTD_URI) -> {
                parseUriRecord(record.payload)
            }
            record.tnf == NdefRecord.TNF_ABSOLUTE_URI -> {
                String(record.type, Charsets.UTF_8)
            }
            else -> null
        }
    }

    /**
     * Uses the same two-byte E1 40 test as BulkDataParser.isNdefGuardPresent.
     */
    fun isNdefMode(rawData: ByteArray): Boolean {
        if (rawData.size < 2) return false
        return rawData[0] == CC_BYTE_0 && rawData[1] == CC_BYTE_1
    }

    /**
     * Returns null as soon as any fixed-position check fails. Otherwise it builds an NDEF-mode
     * NfcTag whose single record, description and fullUrl all hold the same URL.
     */
    fun parseRawNdef(rawData: ByteArray, uid: String): NfcTag? {
        // Eleven bytes are needed to reach index 10, the prefix code byte.
        if (rawData.size < 11) {
            Log.d(TAG, "Raw NDEF data too short: ${rawData.size}")
            return null
        }

        // Byte 0-1: CC File (E1 40 for NDEF mode)
        // Byte 4: 03 (TLV type)
        // Byte 8: URI record payload length
        // Byte 9: 55 (URI record)
        // Byte 10: URI prefix code
        // Byte 11+: URI content (padded with FE)

        if (!isNdefMode(rawData)) {
            Log.d(TAG, "Invalid CC file: %02X %02X".format(rawData[0], rawData[1]))
            return null
        }

        // Index 4 must hold the 0x03 NDEF message TLV type, or the dump is rejected.
        val tlvMarker = rawData[4]
        if (tlvMarker != NDEF_TLV_MARKER) {
            Log.d(TAG, "Invalid TLV marker: %02X".format(tlvMarker))
            return null
        }

        // The record type byte at index 9 must be 0x55, the letter U.
        val uriRecordHeader = rawData[9]
        if (uriRecordHeader != URI_TYPE_BYTE) {
            Log.d(TAG, "Not a URI record: %02X".format(uriRecordHeader))
            return null
        }

        val uriPrefixCode = rawData[10].toInt() and 0xFF
        // A prefix code missing from the table yields an empty prefix while the content is still
        // kept.
        val uriPrefix = URI_PREFIXES[uriPrefixCode] ?: ""

        // Extract content: starts at byte 11, length = messageLength - 1 (excluding prefix byte)
        val messageLength = rawData[8].toInt() and 0xFF
        // The payload length includes the prefix byte. For example, a length of 12 gives 11
        // content bytes at indices 11 to 21.
        val contentLen = messageLength - 1
        // The end index is clipped to the array size. A length byte of 0 gives contentLen -1, so
        // the end is 10 and the loop runs zero times.
        val maxIndex = minOf(11 + contentLen, rawData.size)
        val contentBuilder = StringBuilder()
        for (i in 11 until maxIndex) {
            val b = rawData[i].toInt() and 0xFF
            // Skip padding (0xFE) and null bytes
            if (b != 0xFE && b != 0x00) {
                // Each remaining byte is appended as one character, with no multi-byte decoding.
                contentBuilder.append(b.toChar())
            }
        }
        val content = contentBuilder.toString()

        val url = "$uriPrefix$content"
        Log.d(TAG, "Parsed URL: '%s' (prefix=0x%02X, payloadLen=%d, dataSize=%d)".format(url, uriPrefixCode, messageLength, rawData.size))

        // Try to parse as SenseID
        val sensorData = senseIdParser.parseSensorData(url)
        // When senseIdParser returns null, the tag keeps the generic description and its sensor
        // fields stay null.
        Log.d(TAG, "SenseID result: ${sensorData?.let { "${it.sensorType.code} with ${it.sensorData.size} values" } ?: "null"}")
        val description = if (sensorData != null) {
            "SenseID Tag (${sensorData.sensorType.displayName})"
        } else {
            "NFC NDEF Tag"
        }

        // Technology and tech types are fixed strings here rather than read from the Tag.
        return NfcTag(
            uid = uid,
            timestamp = currentIsoTimestamp(),
            name = description,
            description = url,
            tagType = "NTAG5 / ISO 15693",
            techList = listOf("NfcV"),
            mode = TagMode.NDEF,
            sensorType = sensorData?.sensorType,
            sensorData = sensorData?.sensorData,
            ndefRecords = listOf(NdefRecordData(NdefRecord.TNF_WELL_KNOWN, "U", url)),
            fullUrl = url
        )
    }

    private fun parseUriRecord(payload: ByteArray): String? {
        if (payload.isEmpty()) return null

        // The first payload byte selects the prefix; the remaining bytes are decoded as UTF-8. An
        // empty payload returns null, which formatPayload turns into a hex dump.
        val prefixCode = payload[0].toInt() and 0xFF
        val prefix = URI_PREFIXES[prefixCode] ?: ""
        val rest = String(payload, 1, payload.size - 1, Charsets.UTF_8)

        return prefix + rest
    }

    private fun formatPayload(record: NdefRecord): String {
        return when {
            // URI and text well-known records are decoded, absolute URIs come from the type field,
            // and anything else is shown as a hex string of its payload.
            record.tnf == NdefRecord.TNF_WELL_KNOWN && record.type.contentEquals(NdefRecord.RTD_URI) -> {
                parseUriRecord(record.payload) ?: ByteUtils.toHexString(record.payload)
            }
            record.tnf == NdefRecord.TNF_WELL_KNOWN && record.type.contentEquals(NdefRecord.RTD_TEXT) -> {
                parseTextRecord(record.payload)
            }
            record.tnf == NdefRecord.TNF_ABSOLUTE_URI -> {
                String(record.type, Charsets.UTF_8)
            }
            else -> {
                ByteUtils.toHexString(record.payload)
            }
        }
    }

    private fun parseTextRecord(payload: ByteArray): String {
        if (payload.isEmpty()) return ""

        // Sign extension from toInt does not affect the 0x3F and 0x80 masks used below.
        val statusByte = payload[0].toInt()
        // The low six bits give the language code length. For example, status 0x02 with "en" puts
        // the text start at index 3.
        val languageCodeLength = statusByte and 0x3F
        val textStart = 1 + languageCodeLength

        // If the language code fills the whole payload, there is no text and an empty string is
        // returned.
        if (textStart >= payload.size) return ""

        // Bit 7 of the status byte selects UTF-16; when it is clear, the text is read as UTF-8.
        val encoding = if (statusByte and 0x80 != 0) Charsets.UTF_16 else Charsets.UTF_8
        return String(payload, textStart, payload.size - textStart, encoding)
    }

    companion object {
        private const val TAG = "NdefParser"

        const val CC_BYTE_0: Byte = 0xE1.toByte()
        const val CC_BYTE_1: Byte = 0x40
        const val NDEF_TLV_MARKER: Byte = 0x03
        const val URI_TYPE_BYTE: Byte = 0x55

        // NFC Forum URI Record Type Definition - Abbreviation codes
        private val URI_PREFIXES = mapOf(
            0x00 to "",
            0x01 to "http://www.",
            0x02 to "https://www.",
            0x03 to "http://",
            0x04 to "https://",
            0x05 to "tel:",
            0x06 to "mailto:",
            0x07 to "ftp://anonymous:anonymous@",
            0x08 to "ftp://ftp.",
            0x09 to "ftps://",
            0x0A to "sftp://",
            0x0B to "smb://",
            0x0C to "nfs://",
            0x0D to "ftp://",
            0x0E to "dav://",
            0x0F to "news:",
            0x10 to "telnet://",
            0x11 to "imap:",
            0x12 to "rtsp://",
            0x13 to "urn:",
            0x14 to "pop:",
            0x15 to "sip:",
            0x16 to "sips:",
            0x17 to "tftp:",
            0x18 to "btspp://",
            0x19 to "btl2cap://",
            0x1A to "btgoep://",
            0x1B to "tcpobex://",
            0x1C to "irdaobex://",
            0x1D to "file://",
            0x1E to "urn:epc:id:",
            0x1F to "urn:epc:tag:",
            0x20 to "urn:epc:pat:",
            0x21 to "urn:epc:raw:",
            0x22 to "urn:epc:",
            0x23 to "urn:nfc:"
        )
    }
}
