/*
 * End-to-end scan tests covering an NDEF tag's readings and tag facts, reading again with the tag
 * taken away, the recent reads list, a tag in bulk logging mode showing only its newest sample,
 * and the Home messages shown when the phone has no NFC or has it turned off.
 */
package com.pelbetia.sensenfc

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelbetia.sensenfc.stubs.NfcPhone
import com.pelbetia.sensenfc.stubs.SimulatedNtag5
import org.junit.Test

class ScanTest : AppTest() {

    @Test
    fun ndefSenseIdTagShowsReadingsTagInfoAndRecentReads() {
        start()
        compose.onNodeWithText("Ready to scan").assertExists()

        val first = senseIdTag(0x4D, "2534,4812")
        NfcPhone.hold(first)
        waitFor("Humidity & Temperature")
        // The values 2534,4812 appear rounded to 25.3 and 48.1, and the UID appears
        // colon-separated.
        shows("25.3", "48.1", "NDEF", "E0:04:01:08:66:2B:3C:4D", "NTAG5 / ISO 15693", "NfcV")

        compose.onNodeWithText("Read another tag").performScrollTo().performClick()
        waitFor("Recent reads")
        // With the tag taken away before the second read, that read ends in the tag-lost message
        // and produces no readings.
        first.present = false
        compose.onNodeWithText("Read another tag").performScrollTo().performClick()
        waitFor("The tag moved away before the read finished")

        NfcPhone.hold(senseIdTag(0x4E, "1800,3000"))
        waitFor("18.0")
        // The recent list shows the new tag by the last six hex digits of its UID, and it still
        // holds the first tag's 25.3 °C.
        compose.onNodeWithText("…2B3C4E").performScrollTo().assertExists()
        compose.onAllNodesWithText("25.3 °C").onFirst().performScrollTo().assertExists()
    }

    @Test
    fun bulkTagShowsLoggingAndNewestNonZeroSample() {
        val tag = SimulatedNtag5(uid(0x50), bulk = true)
        // Both pairs go into one data area with 20.5/40.5 first. Only the later non-zero pair,
        // 22.5/44.5, is shown, so 20.5 appears nowhere on screen.
        tag.log(listOf(20.5f to 40.5f, 22.5f to 44.5f))
        start()

        NfcPhone.hold(tag)
        waitFor("Logging")
        shows("22.5", "44.5")
        compose.onAllNodesWithText("20.5").assertCountEquals(0)
    }

    @Test
    fun withoutNfcHomeSaysSo() {
        start(hasNfc = false)
        shows("This phone has no NFC")
    }

    @Test
    fun withNfcOffHomeSaysSo() {
        start(enabled = false)
        shows("NFC is off")
    }
}
