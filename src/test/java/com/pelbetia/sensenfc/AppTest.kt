/*
 * Base for the app's Robolectric UI tests. Each test sets up the simulated NFC phone, launches
 * MainActivity, holds tags built here to the phone, and then polls the compose semantics tree for
 * the texts the screens show.
 */
package com.pelbetia.sensenfc

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ActivityScenario
import com.pelbetia.sensenfc.stubs.NfcPhone
import com.pelbetia.sensenfc.stubs.SimulatedNtag5
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app as a phone would, with the NFC stand-in, and waits for what it shows. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The empty rule launches no activity of its own. start() launches MainActivity, and the rule
     * attaches to that activity's composition.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * NfcPhone.setUp has to run before the launch, because the app asks for the adapter when the
     * activity is created.
     */
    fun start(hasNfc: Boolean = true, enabled: Boolean = true): ActivityScenario<MainActivity> {
        NfcPhone.setUp(hasNfc, enabled)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * An eight-byte UID whose last byte differs per tag; for example, uid(0x4D) is shown as
     * E0:04:01:08:66:2B:3C:4D.
     */
    fun uid(last: Int) = byteArrayOf(0xE0.toByte(), 0x04, 0x01, 0x08, 0x66, 0x2B, 0x3C, last.toByte())

    fun senseIdTag(last: Int, values: String) =
        SimulatedNtag5(uid(last), NdefMessage(NdefRecord.createUri("https://sense.example/s/RHAT.html#$values")))

    /**
     * The match is by substring, so "21.0" also matches "21.0 °C". waitUntil throws once the
     * timeout passes with no match.
     */
    fun waitFor(text: String, timeoutMillis: Long = 5_000) = compose.waitUntil(timeoutMillis) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    fun shows(vararg texts: String) = texts.forEach { compose.onAllNodesWithText(it).onFirst().assertExists() }
}
