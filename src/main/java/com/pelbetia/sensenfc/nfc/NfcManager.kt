/*
 * Wraps the device's default NFC adapter for one activity and turns reader-mode tag discoveries
 * into a shared flow. Callers start listening with enableReaderMode and stop with
 * disableReaderMode. Each discovered Tag is pushed into tagFlow, which replays the latest tag to
 * new collectors. When the device has no adapter, the availability checks report false and both
 * mode methods do nothing beyond logging.
 */
package com.pelbetia.sensenfc.nfc

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.util.Log
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class NfcManager(private val activity: Activity) {

    private val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)

    /**
     * One replayed tag plus one extra buffer slot lets tryEmit in the reader callback hand off a
     * tag without suspending.
     */
    private val _tagFlow = MutableSharedFlow<Tag>(replay = 1, extraBufferCapacity = 1)
    val tagFlow: SharedFlow<Tag> = _tagFlow

    fun isNfcAvailable(): Boolean = nfcAdapter != null
    fun isNfcEnabled(): Boolean = nfcAdapter?.isEnabled == true

    fun enableReaderMode() {
        val adapter = nfcAdapter ?: run {
            Log.w(TAG, "NFC adapter not available")
            return
        }

        val readerCallback = NfcAdapter.ReaderCallback { tag ->
            Log.d(TAG, "Tag discovered: ${tag.id.joinToString("") { "%02X".format(it) }}")
            // tryEmit is used because the callback cannot suspend; if the buffer is full, the tag
            // is dropped.
            _tagFlow.tryEmit(tag)
        }

        val flags = NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_V or
                // Skipping the platform NDEF check leaves tag contents to be read by the app
                // itself.
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or
                NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS

        val options = Bundle().apply {
            // Presence checks on a held tag are spaced 500 milliseconds apart.
            putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 500)
        }

        adapter.enableReaderMode(activity, readerCallback, flags, options)
        Log.d(TAG, "Reader mode enabled")
    }

    fun disableReaderMode() {
        // Does nothing when the device has no NFC adapter.
        nfcAdapter?.disableReaderMode(activity)
        Log.d(TAG, "Reader mode disabled")
    }

    companion object {
        private const val TAG = "NfcManager"
    }
}
