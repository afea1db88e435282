/*
 * Stand-in for the phone's NFC reader, on Robolectric's NfcAdapter shadow: it sets whether the
 * phone has NFC and whether it is on, and holds a tag to the phone by handing its Tag to the
 * reader callback that the app registered in reader mode.
 */
package com.pelbetia.sensenfc.stubs

import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

object NfcPhone {

    /** Call before the activity starts: the app asks for the adapter once, when it is created. */
    fun setUp(hasNfc: Boolean = true, enabled: Boolean = true) {
        ShadowNfcAdapter.setNfcHardwareExists(hasNfc)
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, hasNfc)
        if (hasNfc) shadowOf(adapter()).setEnabled(enabled)
    }

    /** Holds the tag to the phone; the app gets it only while it is in reader mode. */
    fun hold(tag: Tag) {
        val shadow = shadowOf(adapter())
        check(shadow.isInReaderMode) { "The app is not in reader mode" }
        shadow.dispatchTagDiscovered(tag)
    }

    fun hold(tag: SimulatedNtag5) = hold(tag.tag())

    /** A tag without NfcV, e.g. an ISO 14443-A card, that answers nothing. */
    fun plainTag(uid: ByteArray): Tag = Tag(uid, intArrayOf(NFC_A), arrayOf(Bundle()), 1, 0, null)

    private fun adapter(): NfcAdapter = NfcAdapter.getDefaultAdapter(ApplicationProvider.getApplicationContext())

    private const val NFC_A = 1
}
