/*
 * The app's start under its host, a phone that Robolectric simulates: main runs StartApp, which
 * launches MainActivity, prints what the Home screen shows, holds the simulated NTAG5 from stubs/
 * to the phone with the URL in SENSENFC_TAG_URL (a SenseID example if unset) and prints the Home
 * screen again. README: mvn -B -q test-compile exec:exec
 */
package com.pelbetia.sensenfc

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.pelbetia.sensenfc.stubs.NfcPhone
import com.pelbetia.sensenfc.stubs.SimulatedNtag5
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        NfcPhone.setUp()
        ActivityScenario.launch(MainActivity::class.java)
        printScreen("Home screen")

        val url = System.getenv("SENSENFC_TAG_URL") ?: "https://sense.example/s/RHAT.html#2534,4812"
        val uid = byteArrayOf(0xE0.toByte(), 0x04, 0x01, 0x08, 0x66, 0x2B, 0x3C, 0x4D)
        NfcPhone.hold(SimulatedNtag5(uid, NdefMessage(NdefRecord.createUri(url))))
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Read another tag")).fetchSemanticsNodes().isNotEmpty() }
        printScreen("Home screen after holding a tag with $url")
    }

    private fun printScreen(title: String) {
        compose.waitForIdle()
        println("== $title ==")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}

fun main() {
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
