package com.pelbetia.sensenfc

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.pelbetia.sensenfc.stubs.NfcPhone
import com.pelbetia.sensenfc.stubs.SimulatedNtag5
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun senseIdTag(uid: Int, values: String) = SimulatedNtag5(
        byteArrayOf(0xE0.toByte(), 0x04, 0x01, 0x08, 0x66, 0x2B, 0x3C, uid.toByte()),
        NdefMessage(NdefRecord.createUri("https://sense.example/s/RHAT.html#$values")),
    )

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun ndefSenseIdTagShowsReadingsTagInfoAndRecentReads() {
        NfcPhone.setUp()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Ready to scan").assertExists()

        NfcPhone.hold(senseIdTag(0x4D, "2534,4812"))
        waitFor("Humidity & Temperature")
        listOf("25.3", "48.1", "NDEF", "E0:04:01:08:66:2B:3C:4D", "NTAG5 / ISO 15693", "NfcV").forEach {
            compose.onAllNodesWithText(it).onFirst().assertExists()
        }

        compose.onNodeWithText("Read another tag").performScrollTo().performClick()
        waitFor("Recent reads")

        NfcPhone.hold(senseIdTag(0x4E, "1800,3000"))
        waitFor("18.0")
        compose.onNodeWithText("…2B3C4E").performScrollTo().assertExists()
        compose.onAllNodesWithText("25.3 °C").onFirst().performScrollTo().assertExists()
    }
}
