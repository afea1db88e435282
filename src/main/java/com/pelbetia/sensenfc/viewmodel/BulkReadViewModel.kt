/*
 * Reads a tag's bulk temperature and humidity logs over ISO 15693 (NfcV) and exposes them, with
 * status, as state flows for the UI. startBulkPolling checks the tag, resets state and launches
 * bulkPollLoop on the IO dispatcher. That loop keeps one NfcV connection open, switches the tag to
 * BULK mode, then polls the tag's index. Each new index triggers a raw read that BulkDataParser
 * turns into samples, which are appended to the chart lists. stopBulkPolling cancels the loop, and
 * the loop's finally block closes the connection and, when the loop ends by itself, clears the
 * polling flag.
 */
package com.pelbetia.sensenfc.viewmodel

import android.app.Application
import android.nfc.Tag
import android.nfc.tech.NfcV
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelbetia.sensenfc.model.TagMode
import com.pelbetia.sensenfc.nfc.BulkDataParser
import com.pelbetia.sensenfc.nfc.TagReader
import com.pelbetia.sensenfc.nfc.TagWriter
import com.pelbetia.sensenfc.util.isNfcV
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BulkReadViewModel(application: Application) : AndroidViewModel(application) {
    private val tagReader = TagReader()
    private val tagWriter = TagWriter()
    private val bulkDataParser = BulkDataParser()
    /**
     * Holds the last poll loop, so that starting a new session can cancel it and wait until it has
     * closed its connection.
     */
    private var pollingJob: Job? = null

    private val _mode = MutableStateFlow(TagMode.NDEF)
    val mode: StateFlow<TagMode> = _mode.asStateFlow()

    private val _isPolling = MutableStateFlow(false)
    val isPolling: StateFlow<Boolean> = _isPolling.asStateFlow()

    private val _temperatureData = MutableStateFlow<List<Float>>(emptyList())
    val temperatureData: StateFlow<List<Float>> = _temperatureData.asStateFlow()

    private val _humidityData = MutableStateFlow<List<Float>>(emptyList())
    val humidityData: StateFlow<List<Float>> = _humidityData.asStateFlow()

    /**
     * Stays null until the first successful parse; clearChartData resets it to null.
     */
    private val _lastBulkIndex = MutableStateFlow<Int?>(null)
    val lastBulkIndex: StateFlow<Int?> = _lastBulkIndex.asStateFlow()

    private val _readCount = MutableStateFlow(0)
    val readCount: StateFlow<Int> = _readCount.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _currentUid = MutableStateFlow<String?>(null)
    val currentUid: StateFlow<String?> = _currentUid.asStateFlow()

    /**
     * A tag without NfcV support only sets an error, leaving any running session and chart data
     * untouched.
     */
    fun startBulkPolling(tag: Tag) {
        if (!tag.isNfcV()) {
            _error.value = "Tag does not support NfcV (ISO 15693). Bulk mode requires NTAG5."
            return
        }

        // The previous loop is cancelled before the charts are cleared, and a cancelled loop checks
        // for that before it appends, so it does not add stale samples to the new session.
        val previousJob = pollingJob
        stopBulkPolling()
        clearChartData()
        _isPolling.value = true
        _error.value = null
        // Each UID byte becomes two uppercase hex digits, so the bytes 0x04 and 0xA1 give "04A1".
        _currentUid.value = tag.id.joinToString("") { "%02X".format(it) }

        pollingJob = viewModelScope.launch(Dispatchers.IO) {
            // A cancelled loop may still be inside a tag read, holding the tag's only connection.
            previousJob?.join()
            bulkPollLoop(tag)
        }
    }

    fun stopBulkPolling() {
        pollingJob?.cancel()
        _isPolling.value = false
    }

    fun clearChartData() {
        _temperatureData.value = emptyList()
        _humidityData.value = emptyList()
        _lastBulkIndex.value = null
        _readCount.value = 0
    }

    fun clearError() {
        _error.value = null
    }

    /**
     * Unlike the poll loop, this goes through TagWriter.switchMode without an NfcV handle from
     * this class, and it updates mode only when the result succeeds.
     */
    fun switchMode(tag: Tag, mode: TagMode) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = tagWriter.switchMode(tag, mode)
            if (result.isSuccess) {
                _mode.value = mode
                Log.d(TAG, "Switched to $mode mode")
            } else {
                _error.value = "Failed to switch mode: ${result.exceptionOrNull()?.message}"
            }
        }
    }

    /**
     * Runs until the tag is lost, the tag stays in NDEF after MAX_MODE_SWITCH_RETRIES switches, an
     * exception escapes, or the job is cancelled, and it closes the connection on every exit path.
     */
    private suspend fun bulkPollLoop(tag: Tag) {
        val nfcV = NfcV.get(tag)
        if (nfcV == null) {
            _error.value = "NfcV not available"
            _isPolling.value = false
            return
        }

        try {
            nfcV.connect()

            Log.d(TAG, "NfcV connected, switching to BULK mode")

            // Reuses the open connection, because closing and reconnecting between the switch and
            // the reads would add another round trip.
            val switchResult = tagWriter.switchModeConnected(nfcV, tag, TagMode.BULK)
            if (switchResult.isFailure) {
                _error.value = "Failed to switch to BULK mode"
                nfcV.close()
                _isPolling.value = false
                return
            }
            _mode.value = TagMode.BULK

            // Gives the tag time to apply the mode change before the first index read.
            delay(MODE_SWITCH_DELAY_MS)

            // Holds the last index whose data was appended, so an unchanged index costs one index
            // read and no data read.
            var lastIndex: Int? = null
            var modeSwitchRetries = 0
            while (true) {
                try {
                    val idx = tagReader.readTagIndexConnected(nfcV, tag)
                    // If the index reads 3 and then 3 again, nothing is read; when it changes to
                    // 4, one data block is read and appended.
                    if (idx != null && idx != lastIndex) {
                        val rawData = tagReader.readBulkRawDataConnected(nfcV, tag)
                        if (rawData != null) {
                            // Tag still reports NDEF content: switch to BULK again and re-read
                            if (bulkDataParser.isNdefGuardPresent(rawData)) {
                                if (++modeSwitchRetries > MAX_MODE_SWITCH_RETRIES) {
                                    _error.value = "Failed to switch to BULK mode"
                                    break
                                }
                                Log.d(TAG, "NDEF guard present, retrying mode switch")
                                tagWriter.switchModeConnected(nfcV, tag, TagMode.BULK)
                                delay(MODE_SWITCH_DELAY_MS)
                                // lastIndex is not updated here, so the same index is read again
                                // on the next pass after the switch.
                                continue
                            }

                            currentCoroutineContext().ensureActive()
                            val bulkData = bulkDataParser.parseBulkData(rawData, idx)
                            // Samples are appended, so the lists keep growing across reads until
                            // clearChartData empties them.
                            _temperatureData.value = _temperatureData.value + bulkData.temperature
                            _humidityData.value = _humidityData.value + bulkData.humidity
                            _lastBulkIndex.value = idx
                            _readCount.value = _readCount.value + 1
                            Log.d(TAG, "Bulk read #${_readCount.value}: idx=$idx, " +
                                    "temp=${bulkData.temperature.size} pts, " +
                                    "hum=${bulkData.humidity.size} pts")
                            lastIndex = idx
                            modeSwitchRetries = 0
                        }
                    }
                    delay(BULK_POLL_INTERVAL_MS)
                } catch (e: IOException) {
                    Log.w(TAG, "Tag lost during bulk polling: ${e.message}")
                    _error.value = "TAG_LOST"
                    break
                }
            }
        } catch (_: CancellationException) {
            Log.d(TAG, "Bulk polling cancelled")
        } catch (e: IOException) {
            Log.e(TAG, "NfcV connection error: ${e.message}")
            _error.value = "TAG_LOST"
        } catch (e: Exception) {
            Log.e(TAG, "Bulk poll error: ${e.message}")
            _error.value = e.message
        } finally {
            // Errors from close are swallowed, so isPolling is reset even when the connection is
            // already gone. A cancelled loop leaves it to stopBulkPolling and to a new session.
            try { nfcV.close() } catch (_: Exception) {}
            if (currentCoroutineContext().isActive) _isPolling.value = false
        }
    }

    companion object {
        private const val TAG = "BulkReadViewModel"
        /**
         * Sets the pause between index polls while the index has not changed.
         */
        private const val BULK_POLL_INTERVAL_MS = 50L
        private const val MODE_SWITCH_DELAY_MS = 200L
        private const val MAX_MODE_SWITCH_RETRIES = 5
    }
}
