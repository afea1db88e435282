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
import androidx.compose.ui.test.onRoot
import com.pelbetia.sensenfc.stubs.NfcPhone
import com.pelbetia.sensenfc.stubs.SimulatedNtag5
import org.junit.Test
import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

class StartApp : AppTest() {

    @Test
    fun startAndHoldATag() {
        start()
        printScreen("Home screen")

        val url = System.getenv("SENSENFC_TAG_URL") ?: "https://sense.example/s/RHAT.html#2534,4812"
        NfcPhone.hold(SimulatedNtag5(uid(0x4D), NdefMessage(NdefRecord.createUri(url))))
        waitFor("Read another tag")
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
