/*
 * Keeps NFC status, the latest tag, a newest-first history and the current raw Tag in one
 * MutableStateFlow each, and exposes each as a read-only StateFlow. Once initialize runs, every
 * Tag from the NfcManager's tagFlow is stored as the current raw Tag and read once through
 * TagReader on the IO dispatcher. readTagInfo and readNdefData later reuse that stored Tag. For
 * NfcV tags they open one connection, read blocks 0 and 1, decide between NDEF and BULK from that
 * header, read the remaining blocks, parse them and close. Failures become error strings in
 * nfcStatus instead of thrown exceptions.
 */
package com.pelbetia.sensenfc.viewmodel

import android.app.Application
import android.nfc.Tag
import android.nfc.tech.NfcV
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelbetia.sensenfc.model.NfcStatus
import com.pelbetia.sensenfc.model.NfcTag
import com.pelbetia.sensenfc.model.TagMode
import com.pelbetia.sensenfc.nfc.NdefParser
import com.pelbetia.sensenfc.nfc.NfcManager
import com.pelbetia.sensenfc.nfc.TagReader
import com.pelbetia.sensenfc.nfc.TagWriter
import com.pelbetia.sensenfc.util.currentIsoTimestamp
import com.pelbetia.sensenfc.util.isNfcV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Coroutines started here run in viewModelScope, so they are cancelled when the ViewModel is
 * cleared.
 */
class NfcViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "NfcViewModel"
    }

    /**
     * Null until initialize runs, and enableReader, disableReader and updateNfcEnabled do nothing
     * while it is null.
     */
    private var nfcManager: NfcManager? = null
    private val tagReader = TagReader()
    internal val tagWriter = TagWriter()
    internal val ndefParser = NdefParser()

    /**
     * Every change copies the current NfcStatus and replaces only the named fields, so the other
     * fields keep their values.
     */
    private val _nfcStatus = MutableStateFlow(NfcStatus())
    val nfcStatus: StateFlow<NfcStatus> = _nfcStatus.asStateFlow()

    private val _lastTag = MutableStateFlow<NfcTag?>(null)
    val lastTag: StateFlow<NfcTag?> = _lastTag.asStateFlow()

    /**
     * Newest first, and updateTag and processTag both cap it at 50 entries.
     */
    private val _tagHistory = MutableStateFlow<List<NfcTag>>(emptyList())
    val tagHistory: StateFlow<List<NfcTag>> = _tagHistory.asStateFlow()

    // Current raw Tag from NFC (needed for mode switching + reconnect)
    internal val _currentRawTag = MutableStateFlow<Tag?>(null)
    /**
     * Replaced by each Tag from tagFlow. readTagInfo and readNdefData act on whatever Tag it holds
     * when they are called, and do nothing while it is null.
     */
    val currentRawTag: StateFlow<Tag?> = _currentRawTag.asStateFlow()

    /**
     * Sets isScanning to true at once, whatever availability and enabled state the manager
     * reports.
     */
    fun initialize(nfcManager: NfcManager) {
        this.nfcManager = nfcManager
        _nfcStatus.update {
            it.copy(
                isNfcAvailable = nfcManager.isNfcAvailable(),
                isNfcEnabled = nfcManager.isNfcEnabled(),
                isScanning = true  // Enable scanning immediately
            )
        }

        // Collection lasts until viewModelScope is cancelled. The raw Tag is stored before
        // processTag runs, so the explicit read calls can use it even if processTag fails.
        viewModelScope.launch(Dispatchers.IO) {
            nfcManager.tagFlow.collect { tag ->
                _currentRawTag.value = tag
                processTag(tag)
            }
        }
    }

    fun enableReader() {
        nfcManager?.enableReaderMode()
    }

    fun disableReader() {
        nfcManager?.disableReaderMode()
    }

    /**
     * Only the flag in nfcStatus changes here, and the collector started in initialize keeps
     * processing tags either way.
     */
    fun startScanning() {
        _nfcStatus.update { it.copy(isScanning = true) }
    }

    fun stopScanning() {
        _nfcStatus.update { it.copy(isScanning = false) }
    }

    /**
     * The current raw Tag is left in place, so readTagInfo and readNdefData still work after
     * clearing.
     */
    fun clearHistory() {
        _tagHistory.value = emptyList()
        _lastTag.value = null
    }

    fun clearError() {
        _nfcStatus.update { it.copy(error = null) }
    }

    /**
     * Refreshes only isNfcEnabled, and isNfcAvailable keeps the value set by initialize.
     */
    fun updateNfcEnabled() {
        val manager = nfcManager ?: return
        _nfcStatus.update { it.copy(isNfcEnabled = manager.isNfcEnabled()) }
    }

    /**
     * Read full tag info for NfcV tags using connected-mode reads.
     * Reads NDEF block 0 (header) + remaining blocks as raw bytes, then parses
     * with NdefParser. Tags in BULK mode get their bulk sensor data read instead.
     * Falls back to NFC Forum tech reading for non-NfcV tags.
     */
    fun readTagInfo() {
        // The Tag is captured once, so a new tag arriving while the coroutine runs does not change
        // which tag this read uses.
        val tag = _currentRawTag.value ?: return

        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (!tag.isNfcV()) {
                    // Non-NfcV tag: use normal tech-based reading
                    val nfcTag = tagReader.readTag(tag)
                    updateTag(nfcTag)
                    return@launch
                }

                // NfcV tag: read blocks in connected mode
                val nfcV = NfcV.get(tag) ?: run {
                    _nfcStatus.update { it.copy(error = "NfcV not available") }
                    return@launch
                }

                val uid = tagReader.getUid(tag)
                val tagType = tagReader.getTagType(tag)
                val techList = tagReader.getTechList(tag)

                // Every block read below uses this single connection, and the finally block closes
                // it even on the early return@launch exits.
                nfcV.connect()
                try {
                    // Read NDEF blocks directly from block 0
                    val block0 = tagReader.readNfcVBlocksConnected(nfcV, tag, 0, 2)
                    if (block0 == null) {
                        _nfcStatus.update { it.copy(error = "TAG_LOST") }
                        return@launch
                    }

                    if (ndefParser.isNdefMode(block0)) {
                        // Byte 5 is read as an unsigned length by masking with 0xFF, so 0x80 gives
                        // 128 rather than -128.
                        val tlvLen = block0[5].toInt() and 0xFF
                        // Integer division gives the block count. For example, tlvLen 30 gives
                        // (30+10)/4 = 10 blocks, so 8 more after the two already read. tlvLen 5
                        // gives 15/4 = 3 blocks.
                        val totalNdefBlocks = (tlvLen + 10) / 4
                        Log.d(TAG, "readTagInfo NDEF: tlvLen=$tlvLen, totalBlocks=$totalNdefBlocks, header=" +
                                block0.joinToString(" ") { "%02X".format(it) })
                        // With 2 or fewer blocks, for example tlvLen 0 giving 10/4 = 2, no further
                        // read is made and the header is parsed alone.
                        val ndefData = if (totalNdefBlocks > 2) {
                            val remaining = tagReader.readNfcVBlocksConnected(nfcV, tag, 2, totalNdefBlocks - 2)
                                ?: run {
                                    _nfcStatus.update { it.copy(error = "TAG_LOST") }
                                    return@launch
                                }
                            // The bytes still start at block 0, so parseRawNdef receives the
                            // header followed by the payload.
                            block0 + remaining
                        } else block0
                        Log.d(TAG, "readTagInfo NDEF: fullData(${ndefData.size} bytes)=" +
                                ndefData.joinToString(" ") { "%02X".format(it) })

                        val nfcTag = ndefParser.parseRawNdef(ndefData, uid)
                        Log.d(TAG, "readTagInfo NDEF: parsed=${nfcTag != null}, sensorData=${nfcTag?.sensorData}")
                        // A null result from the parser means the data was not recognised. The
                        // fallback NfcTag keeps the uid, type and tech list so the read still
                        // appears in the history.
                        if (nfcTag != null) {
                            updateTag(nfcTag)
                        } else {
                            updateTag(NfcTag(
                                uid = uid,
                                name = "NFC Tag",
                                description = "NDEF data present but unrecognized format",
                                timestamp = currentIsoTimestamp(),
                                tagType = tagType,
                                techList = techList,
                                mode = TagMode.NDEF
                            ))
                        }
                    } else {
                        // BULK mode — read sensor data
                        val rawData = tagReader.readBulkRawDataConnected(nfcV, tag)
                        // If the bulk read returns null, sensorData stays null and the tag is
                        // still recorded in BULK mode.
                        val sensorData = rawData?.let { tagReader.extractLastBulkValues(it) }
                        updateTag(NfcTag(
                            uid = uid,
                            name = "SenseID Tag (Bulk Mode)",
                            description = "Tag is in BULK mode",
                            timestamp = currentIsoTimestamp(),
                            tagType = tagType,
                            techList = techList,
                            mode = TagMode.BULK,
                            sensorData = sensorData
                        ))
                    }
                } finally {
                    // Errors from close are swallowed so they neither replace the read's result
                    // nor reach the outer catch.
                    try { nfcV.close() } catch (_: Exception) {}
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error reading tag info: ${e.message}")
                // Any exception here, including one from connect or the parser, is reported as
                // TAG_LOST.
                _nfcStatus.update { it.copy(error = "TAG_LOST") }
            }
        }
    }

    /**
     * Read NDEF data for NfcV tags using connected-mode reads
     * with parseRawNdef. For non-NfcV tags, delegates to tagReader.readTag().
     * Checks mode first: if in BULK, switches to NDEF, then reads NDEF.
     */
    fun readNdefData() {
        val tag = _currentRawTag.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (!tag.isNfcV()) {
                    val nfcTag = tagReader.readTag(tag)
                    updateTag(nfcTag)
                    return@launch
                }

                val nfcV = NfcV.get(tag) ?: run {
                    _nfcStatus.update { it.copy(error = "NfcV not available") }
                    return@launch
                }
                nfcV.connect()
                try {
                    val block0 = tagReader.readNfcVBlocksConnected(nfcV, tag, 0, 2)
                    if (block0 == null) {
                        _nfcStatus.update { it.copy(error = "TAG_LOST") }
                        return@launch
                    }

                    // Check if already in NDEF mode
                    val readIsNdef = ndefParser.isNdefMode(block0)

                    // Starts as the first header and is replaced only if the mode switch below
                    // succeeds.
                    var header: ByteArray = block0
                    if (!readIsNdef) {
                        // Currently BULK — switch to NDEF, then read
                        Log.d(TAG, "Tag in BULK mode, switching to NDEF")
                        // The mode switch is written over the same open connection that the reads
                        // use.
                        tagWriter.switchModeConnected(nfcV, tag, TagMode.NDEF)
                        // Waits 200 ms between the mode write and the re-read. delay suspends the
                        // coroutine without blocking the IO thread.
                        delay(200)

                        // Now read NDEF header again to get total NDEF block count
                        val reread = tagReader.readNfcVBlocksConnected(nfcV, tag, 0, 2)
                        // If the tag still does not report NDEF, the method stops with an error
                        // and makes no second switch attempt.
                        if (reread == null || !ndefParser.isNdefMode(reread)) {
                            _nfcStatus.update { it.copy(error = "Failed to switch to NDEF mode") }
                            return@launch
                        }
                        header = reread
                    }

                    // Same length calculation as in readTagInfo, applied to whichever header
                    // passed isNdefMode.
                    val tlvLen = header[5].toInt() and 0xFF
                    val totalNdefBlocks = (tlvLen + 10) / 4

                    val ndefData = if (totalNdefBlocks > 2) {
                        val remaining = tagReader.readNfcVBlocksConnected(nfcV, tag, 2, totalNdefBlocks - 2)
                            ?: run {
                                _nfcStatus.update { it.copy(error = "TAG_LOST") }
                                return@launch
                            }
                        header + remaining
                    } else header

                    // Unlike readTagInfo, the uid is fetched only after the blocks are read, and
                    // the tag type and tech list only when the fallback NfcTag is built.
                    val uid = tagReader.getUid(tag)
                    val nfcTag = ndefParser.parseRawNdef(ndefData, uid)
                    if (nfcTag != null) {
                        updateTag(nfcTag)
                    } else {
                        updateTag(NfcTag(
                            uid = uid,
                            name = "NFC Tag",
                            description = "NDEF data present but unrecognized format",
                            timestamp = currentIsoTimestamp(),
                            tagType = tagReader.getTagType(tag),
                            techList = tagReader.getTechList(tag),
                            mode = TagMode.NDEF
                        ))
                    }
                } finally {
                    try { nfcV.close() } catch (_: Exception) {}
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error reading NDEF data: ${e.message}")
                _nfcStatus.update { it.copy(error = "TAG_LOST") }
            }
        }
    }

    /**
     * Shared by the explicit read paths. It clears any earlier error, so a successful read removes
     * a previous TAG_LOST.
     */
    internal fun updateTag(tag: NfcTag) {
        _lastTag.value = tag
        // Prepends the new tag and keeps 49 older entries, so the history never exceeds 50.
        _tagHistory.update { listOf(tag) + it.take(49) }
        _nfcStatus.update { it.copy(error = null) }
    }

    /**
     * Called from the tagFlow collector on the IO dispatcher. It updates the same state as
     * updateTag, but reports failures as READ_ERROR instead of TAG_LOST.
     */
    internal fun processTag(tag: Tag) {
        try {
            val uidBytes = tag.id
            // The hex UID is used only for logging. For example, bytes 0x04 and 0xA1 give "04A1".
            val uidHex = uidBytes.joinToString("") { "%02X".format(it) }

            Log.d(TAG, "Processing tag: $uidHex")

            // Any exception thrown by readTag skips all three state updates below, so the last tag
            // and history stay unchanged.
            val nfcTag = tagReader.readTag(tag)
            _lastTag.value = nfcTag
            _tagHistory.update { listOf(nfcTag) + it.take(49) }
            _nfcStatus.update { it.copy(error = null) }

            Log.d(TAG, "Tag processed: ${nfcTag.name} - ${nfcTag.description}")
        } catch (e: Exception) {
            Log.e(TAG, "Error processing tag: ${e.message}")
            _nfcStatus.update { it.copy(error = "READ_ERROR") }
        }
    }

}
