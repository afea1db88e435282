/*
 * UI tests for the screens beyond Scan. They cover tag details and copying the UID, reading NDEF
 * back from a logging tag, each write mode, the live logging loop with its restart and tag-lost
 * cases, refusing a tag without NfcV, and every screen in both themes with Dark kept across a
 * restart. Tabs are reached by their text and top-bar actions by content description.
 */
package com.pelbetia.sensenfc

import android.content.ClipboardManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.pelbetia.sensenfc.stubs.NfcPhone
import com.pelbetia.sensenfc.stubs.SimulatedNtag5
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ScreensTest : AppTest() {

    /**
     * The default text is the card shown for a tag carrying values; a tag in bulk mode passes
     * another text instead.
     */
    private fun scan(tag: SimulatedNtag5, shown: String = "Humidity & Temperature") {
        NfcPhone.hold(tag)
        waitFor(shown)
    }

    private fun open(tab: String) = compose.onNodeWithText(tab).performClick()

    /**
     * Scrolling first reaches buttons that sit below the visible part of a scrolling screen.
     */
    private fun press(button: String) = compose.onNodeWithText(button).performScrollTo().performClick()

    @Test
    fun tagScreenShowsLastTagAndCopiesItsUid() {
        start()
        scan(senseIdTag(0x52, "2534,4812"))

        compose.onNodeWithContentDescription("Tag").performClick()
        waitFor("Tag Details")
        shows("E0:04:01:08:66:2B:3C:52", "25.3")
        compose.onAllNodesWithContentDescription("Copy UID").onFirst().performClick()

        val clipboard = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ClipboardManager::class.java)
        // The clipboard receives the UID as plain hex without the colons used on screen.
        assertEquals("E0040108662B3C52", clipboard!!.primaryClip!!.getItemAt(0).text)
        assertEquals("UID copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun detailsSwitchesALoggingTagBackToNdefAndShowsItsUrlAndRecords() {
        val url = "https://sense.example/s/RHAT.html#2100,5000"
        // A tag created in bulk mode offers NdefFormatable instead of Ndef, so the first scan
        // shows Logging.
        val tag = SimulatedNtag5(uid(0x53), NdefMessage(NdefRecord.createUri(url)), bulk = true)
        start()
        scan(tag, "Logging")

        open("Details")
        press("Read NDEF from tag")
        waitFor("NDEF records (1)")
        shows(url)
        // Reading NDEF writes only block 51, the mode block, with 00000000, which leaves bulk
        // mode. The URL is then read from the NDEF area, which was kept apart from the log.
        assertEquals("51:00000000", tag.writes.single())
    }

    @Test
    fun writeRefusesEmptyTextThenWritesTextUriAndMode() {
        val tag = senseIdTag(0x54, "2534,4812")
        start()
        scan(tag)
        compose.onNodeWithContentDescription("Write").performClick()

        press(" Write to Tag")
        waitFor("Text cannot be empty")
        compose.onNode(hasSetTextAction()).performTextInput("hello")
        press(" Write to Tag")
        waitFor("Text written successfully")
        val text = tag.readNdef()!!.records.single()
        // Skipping the first three payload bytes, a status byte and a two-letter language code,
        // leaves the written text.
        assertEquals("hello", String(text.payload, 3, text.payload.size - 3))

        // Selectable nodes are indexed in screen order; the message that follows each press shows
        // that index 1 writes a URI, 3 switches to bulk and 2 switches back to NDEF.
        compose.onAllNodes(isSelectable())[1].performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("https://sense.example/s/RHAT.html#2100,5000")
        press(" Write to Tag")
        waitFor("URI written successfully")

        compose.onAllNodes(isSelectable())[3].performScrollTo().performClick()
        press(" Write to Tag")
        waitFor("Switched to BULK mode")
        // The switch to bulk writes AA000000 into block 51, the mode block.
        assertEquals("51:AA000000", tag.writes.last())

        compose.onAllNodes(isSelectable())[2].performScrollTo().performClick()
        press(" Write to Tag")
        waitFor("Switched to NDEF mode")
        open("Scan")
        // Back in NDEF mode, the URI written earlier is read again, and its fragment shows as 21.0
        // and 50.0.
        scan(tag, "21.0")
        shows("50.0")
    }

    @Test
    fun liveAppendsEachNewIndexToBothChartsUntilStopped() {
        val tag = senseIdTag(0x55, "2534,4812")
        start()
        scan(tag)

        open("Live")
        press(" Start")
        waitFor("1 reads · 50 samples")
        // Start writes the bulk mode once. A single read of the 50-block log area gives 50 sample
        // pairs.
        assertEquals("51:AA000000", tag.writes.single())
        tag.log(listOf(21.5f to 45.5f))
        // log advances the index, so the loop appends another 50 pairs. The zero pairs in both
        // areas keep each chart's minimum at 0.0.
        waitFor("2 reads · 100 samples")
        shows("min 0.0 · max 21.5 · 100 samples", "min 0.0 · max 45.5 · 100 samples")

        // The tag's block reads lock the tag, so holding it keeps the old loop inside a tag read
        // while Stop and Start are pressed: the new session stays polling.
        synchronized(tag) {
            Thread.sleep(200)
            press(" Stop")
            press(" Start")
        }
        // The new session counts from its own first read, so the counts start again at 1 read and
        // 50 samples.
        waitFor("1 reads · 50 samples")
        shows("Logging")

        press(" Stop")
        waitFor("Stopped")
        press(" Start")
        waitFor("Logging")
        tag.present = false
        // Taking the tag away while logging is running ends the loop with Tag lost.
        waitFor("Tag lost")
    }

    @Test
    fun liveRefusesATagWithoutNfcV() {
        start()
        // This tag offers only NfcA, so it is shown as ISO 14443-A and live logging refuses it.
        NfcPhone.hold(NfcPhone.plainTag(byteArrayOf(4, 1, 2, 3)))
        waitFor("ISO 14443-A")

        open("Live")
        press(" Start")
        waitFor("Bulk mode requires NTAG5")
    }

    /**
     * Every title awaited here is one that its screen shows before any tag has been scanned.
     */
    private fun visitEveryScreen() {
        mapOf("Live" to "Live logging", "Details" to "No tag yet", "Settings" to "Appearance", "Scan" to "Ready to scan")
            .forEach { (tab, title) -> open(tab); waitFor(title) }
        mapOf("Tag" to "No tag scanned yet", "Write" to "Write Operation")
            .forEach { (action, title) -> compose.onNodeWithContentDescription(action).performClick(); waitFor(title) }
    }

    @Test
    fun everyScreenOpensInLightAndDarkAndDarkStaysChosenAfterARestart() {
        val app = start()
        open("Settings")
        press("Light")
        visitEveryScreen()

        open("Settings")
        press("Dark")
        // recreate builds a new activity and a new AppearanceSettings, so Dark still being
        // selected shows that the choice outlived the old settings object.
        app.recreate()
        compose.onNode(hasText("Dark") and isSelectable()).assertIsSelected()
        visitEveryScreen()
    }
}
