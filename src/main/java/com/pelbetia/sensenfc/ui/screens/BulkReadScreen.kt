/*
 * Renders a live-logging screen that reads state flows from two view models and turns them into a
 * status pill, counters, hints, start/stop/clear controls and two sensor charts. NfcViewModel
 * supplies the raw NFC tag currently in range. BulkReadViewModel owns the polling state, sample
 * lists, read count, error and UID. Every flow is collected with lifecycle awareness, so the
 * screen recomposes as they change. Start hands the tag to the bulk-read view model after clearing
 * any previous error, Stop ends polling, and Clear empties the charts only while stopped.
 */
package com.pelbetia.sensenfc.ui.screens

import android.nfc.Tag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelbetia.sensenfc.ui.components.Panel
import com.pelbetia.sensenfc.ui.components.Pill
import com.pelbetia.sensenfc.ui.components.SensorLineChart
import com.pelbetia.sensenfc.ui.components.formatUid
import com.pelbetia.sensenfc.ui.theme.ErrorRed
import com.pelbetia.sensenfc.ui.theme.humidityColor
import com.pelbetia.sensenfc.ui.theme.inkMuted
import com.pelbetia.sensenfc.ui.theme.mono
import com.pelbetia.sensenfc.ui.theme.SuccessGreen
import com.pelbetia.sensenfc.ui.theme.tempColor
import com.pelbetia.sensenfc.ui.theme.warningYellow
import com.pelbetia.sensenfc.viewmodel.BulkReadViewModel
import com.pelbetia.sensenfc.viewmodel.NfcViewModel

/**
 * Continuous live logging: the phone powers the tag and keeps it measuring while the user
 * watches.
 */
@Composable
fun BulkReadScreen(
    nfcViewModel: NfcViewModel,
    bulkReadViewModel: BulkReadViewModel,
    modifier: Modifier = Modifier
) {
    // The raw tag comes from the NFC view model, not the bulk reader, and it alone decides whether
    // Start is enabled and whether the "hold a tag" hint appears.
    val currentRawTag by nfcViewModel.currentRawTag.collectAsStateWithLifecycle()
    val isPolling by bulkReadViewModel.isPolling.collectAsStateWithLifecycle()
    val temperatureData by bulkReadViewModel.temperatureData.collectAsStateWithLifecycle()
    val humidityData by bulkReadViewModel.humidityData.collectAsStateWithLifecycle()
    val readCount by bulkReadViewModel.readCount.collectAsStateWithLifecycle()
    // The error is a nullable string: the value "TAG_LOST" gets its own pill and hint, and any
    // other non-null value is shown verbatim.
    val error by bulkReadViewModel.error.collectAsStateWithLifecycle()
    val currentUid by bulkReadViewModel.currentUid.collectAsStateWithLifecycle()

    // Vertical scrolling lets the panel and both charts fit on short screens.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Live logging", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Keep the tag on the back of the phone: the phone powers it and the tag measures " +
                "continuously. Every sample it logs is plotted here.",
            style = MaterialTheme.typography.bodyMedium,
            color = inkMuted
        )

        Panel(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Branch order matters: polling wins over any leftover error, so with isPolling
                // true and error "TAG_LOST" the pill reads "Logging", not "Tag lost".
                when {
                    isPolling -> Pill("Logging", SuccessGreen, filled = true)
                    error == "TAG_LOST" -> Pill("Tag lost", warningYellow)
                    error != null -> Pill("Error", ErrorRed)
                    else -> Pill("Stopped", inkMuted)
                }
                Spacer(Modifier.weight(1f))
                // The sample count uses only the temperature list's size, while the read count
                // comes separately from the view model.
                Text(
                    "$readCount reads · ${temperatureData.size} samples",
                    style = MaterialTheme.typography.labelMedium,
                    color = inkMuted
                )
            }
            // The UID line and its spacer appear only once the view model has set currentUid.
            currentUid?.let { uid ->
                Spacer(Modifier.height(8.dp))
                Text(formatUid(uid), style = mono, color = inkMuted)
            }

            when {
                // At most one hint is shown, chosen in this order: lost tag, any other error, then
                // no tag present.
                error == "TAG_LOST" -> Hint("The tag moved away. Bring it back and press Start to continue.")
                // The non-null assertion is needed because error is a delegated property, which
                // cannot be smart-cast; the branch condition already guarantees it is not null
                // here.
                error != null -> Hint(error!!)
                currentRawTag == null -> Hint("Hold a SenseNFC tag (NTAG5) to the phone first.")
            }

            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Exactly one of Stop or Start is rendered, switched by isPolling.
                if (isPolling) {
                    Button(
                        onClick = { bulkReadViewModel.stopBulkPolling() },
                        modifier = Modifier.weight(1f).height(50.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ErrorRed)
                    ) { Icon(Icons.Default.Stop, null, modifier = Modifier.size(18.dp)); Text(" Stop") }
                } else {
                    Button(
                        onClick = {
                            currentRawTag?.let { tag ->
                                bulkReadViewModel.clearError()
                                // clearError runs first so the pill and hint leave the error state
                                // as polling begins. If the tag became null before the click, the
                                // let skips both calls.
                                bulkReadViewModel.startBulkPolling(tag)
                            }
                        },
                        modifier = Modifier.weight(1f).height(50.dp),
                        enabled = currentRawTag != null
                    ) { Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(18.dp)); Text(" Start") }
                }

                // Clear is disabled while polling and whenever the temperature list is empty; the
                // humidity list is not checked.
                OutlinedButton(
                    onClick = { bulkReadViewModel.clearChartData() },
                    modifier = Modifier.height(50.dp),
                    enabled = !isPolling && temperatureData.isNotEmpty()
                ) { Icon(Icons.Default.Refresh, null, modifier = Modifier.size(18.dp)); Text(" Clear") }
            }
        }

        // Each chart receives the whole sample list on every recomposition, together with its
        // label, colour and unit.
        SensorLineChart(temperatureData, "Temperature", tempColor, "°C")

        SensorLineChart(humidityData, "Humidity", humidityColor, "%")
    }
}

/**
 * Shared style for the status messages: small muted text with padding above it to separate it from
 * the panel row.
 */
@Composable
private fun Hint(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = inkMuted,
        modifier = Modifier.padding(top = 8.dp)
    )
}
