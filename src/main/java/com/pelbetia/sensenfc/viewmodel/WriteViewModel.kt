/*
 * Drives writing to a scanned NFC tag from UI state: the caller picks a WriteType and message text
 * through the setters, then hands a Tag to executeWrite. executeWrite runs the chosen operation on
 * the IO dispatcher. Text and URI writes wrap the pending message in a single-record NdefMessage
 * for TagWriter, and mode switches go to TagWriter after an NfcV check. Each path turns
 * TagWriter's Result, a validation failure or a caught exception into a WriteResult on
 * writeResult, while isWriting stays true for the life of the coroutine.
 */
package com.pelbetia.sensenfc.viewmodel

import android.app.Application
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelbetia.sensenfc.model.TagMode
import com.pelbetia.sensenfc.nfc.TagWriter
import com.pelbetia.sensenfc.util.isNfcV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WriteViewModel(application: Application) : AndroidViewModel(application) {

    private val tagWriter = TagWriter()

    /**
     * Null means there is no outcome to show: at start, after clearResult, or while a new write is
     * beginning.
     */
    private val _writeResult = MutableStateFlow<WriteResult?>(null)
    val writeResult: StateFlow<WriteResult?> = _writeResult.asStateFlow()

    private val _writeType = MutableStateFlow(WriteType.NDEF_TEXT)
    val writeType: StateFlow<WriteType> = _writeType.asStateFlow()

    /**
     * Shared by text and URI writes, so changing the write type keeps the same string.
     */
    private val _pendingMessage = MutableStateFlow("")
    val pendingMessage: StateFlow<String> = _pendingMessage.asStateFlow()

    private val _isWriting = MutableStateFlow(false)
    val isWriting: StateFlow<Boolean> = _isWriting.asStateFlow()

    fun setWriteType(type: WriteType) {
        _writeType.value = type
    }

    fun setMessage(text: String) {
        _pendingMessage.value = text
    }

    fun clearResult() {
        _writeResult.value = null
    }

    /**
     * The busy flag and the cleared result are set on the calling thread before the coroutine
     * starts, so observers see the write as in progress at once.
     */
    fun executeWrite(tag: Tag) {
        _isWriting.value = true
        _writeResult.value = null

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The type, and in the helpers the message, are read when the coroutine runs, so
                // setter calls made after executeWrite but before it starts can still take effect.
                when (_writeType.value) {
                    WriteType.NDEF_TEXT -> writeNdefText(tag)
                    WriteType.NDEF_URI -> writeNdefUri(tag)
                    WriteType.SWITCH_NDEF_MODE -> switchTagMode(tag, TagMode.NDEF)
                    WriteType.SWITCH_BULK_MODE -> switchTagMode(tag, TagMode.BULK)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Write error: ${e.message}")
                // Exceptions thrown by the helpers, including during record construction, end up
                // here; a null exception message becomes Unknown error.
                _writeResult.value = WriteResult.Error(e.message ?: "Unknown error")
            } finally {
                // Runs after success, a handled error or a caught exception, so the busy flag is
                // cleared in each of those cases.
                _isWriting.value = false
            }
        }
    }

    private fun writeNdefText(tag: Tag) {
        val text = _pendingMessage.value
        // isBlank rejects whitespace-only text as well as empty text, before any tag I/O.
        if (text.isBlank()) {
            _writeResult.value = WriteResult.Error("Text cannot be empty")
            return
        }
        // The language code is fixed to en whatever the text is.
        val record = NdefRecord.createTextRecord("en", text)
        val message = NdefMessage(arrayOf(record))
        val result = tagWriter.writeNdef(tag, message)
        _writeResult.value = if (result.isSuccess) {
            WriteResult.Success("Text written successfully")
        } else {
            WriteResult.Error(result.exceptionOrNull()?.message ?: "Write failed")
        }
    }

    private fun writeNdefUri(tag: Tag) {
        val uri = _pendingMessage.value
        if (uri.isBlank()) {
            _writeResult.value = WriteResult.Error("URI cannot be empty")
            return
        }
        val record = NdefRecord.createUri(uri)
        val message = NdefMessage(arrayOf(record))
        val result = tagWriter.writeNdef(tag, message)
        _writeResult.value = if (result.isSuccess) {
            WriteResult.Success("URI written successfully")
        } else {
            WriteResult.Error(result.exceptionOrNull()?.message ?: "Write failed")
        }
    }

    private fun switchTagMode(tag: Tag, mode: TagMode) {
        // Non-NfcV tags are rejected here without calling TagWriter.
        if (!tag.isNfcV()) {
            _writeResult.value = WriteResult.Error("Tag does not support NfcV. Mode switch requires NTAG5.")
            return
        }

        val result = tagWriter.switchMode(tag, mode)
        _writeResult.value = if (result.isSuccess) {
            WriteResult.Success("Switched to $mode mode")
        } else {
            WriteResult.Error(result.exceptionOrNull()?.message ?: "Mode switch failed")
        }
    }

    companion object {
        private const val TAG = "WriteViewModel"
    }
}
