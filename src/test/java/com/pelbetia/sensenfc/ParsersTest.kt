/*
 * Unit tests that check the parsers against byte layouts built in the tests. They cover
 * SenseIdParser's value fragments in URLs, NdefParser on raw tag memory and on NdefMessage
 * objects, BulkDataParser's alternating samples and guard check, and TagReader's choice of the
 * newest non-zero sample pair.
 */
package com.pelbetia.sensenfc

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import com.pelbetia.sensenfc.nfc.BulkDataParser
import com.pelbetia.sensenfc.nfc.NdefParser
import com.pelbetia.sensenfc.nfc.SenseIdParser
import com.pelbetia.sensenfc.nfc.TagReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParsersTest {

    @Test
    fun senseIdUrlsAreReadByPositionOrRejectedWhole() {
        val parser = SenseIdParser()
        // The page name is matched regardless of case, and a space after a comma is accepted. The
        // integers 2534 and 4812 are divided by 100 to give 25.34 and 48.12, and the third value,
        // 7, does not appear in the result.
        val read = parser.parseSensorData("https://x.example/s/rhat.HTML#2534, 4812,7")!!
        assertEquals(listOf(25.34f, 48.12f), read.sensorData.map { it.value })
        assertEquals(listOf("°C", "%"), read.sensorData.map { it.unitShort })

        // Each of these gives null rather than a partial result: a single value, a non-numeric
        // value, another page name, an empty fragment, and a URL with no page name.
        listOf(
            "https://x.example/s/RHAT.html#2534",
            "https://x.example/s/RHAT.html#2534,x",
            "https://x.example/s/ids.html#2534,4812",
            "https://x.example/s/RHAT.html#",
            "https://x.example/s/#2534,4812",
        ).forEach { assertNull(it, parser.parseSensorData(it)) }
    }

    /**
     * Builds raw memory from four header bytes, a 0x03 TLV with a one-byte length, the message
     * itself and an FE terminator. Because the length is a single byte, this layout is only valid
     * for messages under 256 bytes.
     */
    private fun raw(message: NdefMessage): ByteArray {
        val bytes = message.toByteArray()
        return byteArrayOf(0xE1.toByte(), 0x40, 0x19, 0, 0x03, bytes.size.toByte()) + bytes + 0xFE.toByte()
    }

    @Test
    fun rawNdefExpandsTheUriPrefixAndRejectsOtherLayouts() {
        val parser = NdefParser()
        val url = "https://x.example/s/RHAT.html#2100,5000"
        // The URI record stores its scheme prefix as a code, so a fullUrl equal to the input shows
        // that the prefix was expanded again. The fragment 2100,5000 gives 21.0 and 50.0.
        val tag = parser.parseRawNdef(raw(NdefMessage(NdefRecord.createUri(url))), "E004")!!
        assertEquals(url, tag.fullUrl)
        assertEquals(listOf(21f, 50f), tag.sensorData!!.map { it.value })

        // A URI with no value fragment still parses as a tag, with a generic name and sensorData
        // left null.
        val plain = parser.parseRawNdef(raw(NdefMessage(NdefRecord.createUri("https://x.example/"))), "E004")!!
        assertEquals("NFC NDEF Tag", plain.name)
        assertNull(plain.sensorData)

        // Cases that are rejected: a text record in place of a URI, the second header byte
        // cleared, the TLV type changed from 0x03 to 0x02, and memory cut to 10 bytes, which is
        // shorter than the message.
        val text = raw(NdefMessage(NdefRecord.createTextRecord("en", "hello world")))
        assertNull(parser.parseRawNdef(text, "E004"))
        val good = raw(NdefMessage(NdefRecord.createUri(url)))
        assertNull(parser.parseRawNdef(good.copyOf().also { it[1] = 0 }, "E004"))
        assertNull(parser.parseRawNdef(good.copyOf().also { it[4] = 0x02 }, "E004"))
        assertNull(parser.parseRawNdef(good.copyOf(10), "E004"))
    }

    @Test
    fun ndefMessagesGiveTextUriAndHexPayloads() {
        val parsed = NdefParser().parseNdefMessage(NdefMessage(arrayOf(
            NdefRecord.createTextRecord("en", "hello"),
            NdefRecord.createUri("tel:123"),
            NdefRecord.createMime("application/x", byteArrayOf(0x0A, 0x1B)),
        )))
        // A text record yields its text without the language header, a URI its full string, and
        // any other record its payload in uppercase hex (0A 1B becomes "0A1B").
        assertEquals(listOf("hello", "tel:123", "0A1B"), parsed.records.map { it.payload })
        assertEquals("hello", parsed.description)
    }

    @Test
    fun bulkSamplesAlternateAndTheNewestNonZeroPairIsShown() {
        // Six little-endian words that alternate temperature and humidity: 0x09E6 = 2534 gives
        // 25.34, 0x12CC gives 48.12, 0x0834 gives 21.00, 0x1152 gives 44.34, followed by an
        // all-zero pair.
        val raw = byteArrayOf(0xE6.toByte(), 0x09, 0xCC.toByte(), 0x12, 0x34, 0x08, 0x52, 0x11, 0, 0, 0, 0)
        val data = BulkDataParser().parseBulkData(raw, index = 7)
        assertEquals(listOf(25.34f, 21.0f, 0f), data.temperature)
        assertEquals(listOf(48.12f, 44.34f, 0f), data.humidity)
        // Only a leading E1 40 counts as the guard; the sample bytes at the start do not.
        assertFalse(BulkDataParser().isNdefGuardPresent(raw))
        assertTrue(BulkDataParser().isNdefGuardPresent(byteArrayOf(0xE1.toByte(), 0x40)))

        // The last pair is zero, so the newest non-zero pair, 21.0 and 44.34, is returned. Eight
        // zero bytes give null.
        assertEquals(listOf(21.0f, 44.34f), TagReader().extractLastBulkValues(raw)!!.map { it.value })
        assertNull(TagReader().extractLastBulkValues(ByteArray(8)))
    }
}
