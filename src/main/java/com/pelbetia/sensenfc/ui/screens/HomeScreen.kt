/*
 * Renders the read tab from state flows held by two view models. NFC status, the last tag and the
 * tag history come from the NFC view model, and the polling flag comes from the bulk view model.
 * HomeScreen picks one of three branches: no NFC, NFC off, or the reading view. The reading view
 * cross-fades between a waiting state and the details of the latest tag, and adds a recent-reads
 * list once the history holds more than one entry. Reading shows any status error, sensor data or
 * a fallback text, and tag info, then either a logging notice or a button that asks the NFC view
 * model for a read.
 */
package com.pelbetia.sensenfc.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.NoTransfer
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelbetia.sensenfc.model.NfcStatus
import com.pelbetia.sensenfc.model.NfcTag
import com.pelbetia.sensenfc.model.TagMode
import com.pelbetia.sensenfc.ui.components.EmptyState
import com.pelbetia.sensenfc.ui.components.Panel
import com.pelbetia.sensenfc.ui.components.Pill
import com.pelbetia.sensenfc.ui.components.SectionLabel
import com.pelbetia.sensenfc.ui.components.SensorDataCard
import com.pelbetia.sensenfc.ui.components.TagInfoCard
import com.pelbetia.sensenfc.ui.components.clockTime
import com.pelbetia.sensenfc.ui.components.rememberRelativeTime
import com.pelbetia.sensenfc.ui.theme.humidityColor
import com.pelbetia.sensenfc.ui.theme.inkMuted
import com.pelbetia.sensenfc.ui.theme.kliskBlue
import com.pelbetia.sensenfc.ui.theme.kliskOrange
import com.pelbetia.sensenfc.ui.theme.mono
import com.pelbetia.sensenfc.ui.theme.outline
import com.pelbetia.sensenfc.ui.theme.tempColor
import com.pelbetia.sensenfc.ui.theme.warningYellow
import com.pelbetia.sensenfc.viewmodel.BulkReadViewModel
import com.pelbetia.sensenfc.viewmodel.NfcViewModel
import java.util.Locale

/**
 * Read tab: shows the last tag read, or a waiting state before the first read, followed by the
 * recent reads. Without NFC, or with NFC turned off, an explanatory state is shown instead.
 */
@Composable
fun HomeScreen(
    nfcViewModel: NfcViewModel,
    bulkReadViewModel: BulkReadViewModel,
    modifier: Modifier = Modifier,
) {
    // Each flow is collected only while the lifecycle is at least STARTED, and every new value
    // recomposes this screen.
    val nfcStatus by nfcViewModel.nfcStatus.collectAsStateWithLifecycle()
    val lastTag by nfcViewModel.lastTag.collectAsStateWithLifecycle()
    val tagHistory by nfcViewModel.tagHistory.collectAsStateWithLifecycle()
    // Used only to decide whether Reading shows the read button or a notice pointing to the Live
    // tab.
    val isBulkPolling by bulkReadViewModel.isPolling.collectAsStateWithLifecycle()

    // Padding comes after verticalScroll, so the 16/12 dp insets belong to the scrolled content
    // and scroll away with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Availability is tested first, so a device without NFC shows NoNfc whatever the enabled
        // flag says.
        when {
            !nfcStatus.isNfcAvailable -> NoNfc()
            !nfcStatus.isNfcEnabled -> NfcOff()
            else -> {
                // The key is the tag's timestamp, so a fade runs only when a read with a new
                // timestamp arrives or the tag goes to or from null. A tag that changes other
                // fields but keeps its timestamp is swapped in place without animation.
                AnimatedContent(
                    targetState = lastTag,
                    transitionSpec = { fadeIn() togetherWith fadeOut() },
                    contentKey = { it?.timestamp },
                    label = "reading",
                ) { tag ->
                    if (tag == null) {
                        WaitingForTag()
                    } else {
                        Reading(
                            tag = tag,
                            status = nfcStatus,
                            isLogging = isBulkPolling,
                            onRead = { nfcViewModel.readTagInfo() },
                        )
                    }
                }
                // With zero or one entry in the history, the list is not shown at all.
                if (tagHistory.size > 1) RecentReads(tagHistory)
            }
        }
    }
}

/**
 * Shows only a spinner as the action, because reads start without a button press.
 */
@Composable
private fun WaitingForTag() {
    EmptyState(
        title = "Ready to scan",
        body = "Hold a SenseNFC tag against the back of your phone. It is read automatically, no button needed.",
        modifier = Modifier.padding(top = 36.dp),
        icon = { Icon(Icons.Default.Nfc, contentDescription = null) },
        action = { CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp) },
    )
}

@Composable
private fun Reading(
    tag: NfcTag,
    status: NfcStatus,
    isLogging: Boolean,
    onRead: () -> Unit,
) {
    val relativeTime = rememberRelativeTime(tag.timestamp)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The name falls back to tag.name when the sensor type is null. One line with an
                // ellipsis, inside the weighted column, keeps a long name from pushing the pill
                // off the row.
                Text(
                    text = tag.sensorType?.displayName ?: tag.name,
                    style = MaterialTheme.typography.headlineSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = "Read $relativeTime",
                    style = MaterialTheme.typography.bodySmall,
                    color = inkMuted,
                )
            }
            // A tag whose mode is null gets no pill.
            when (tag.mode) {
                TagMode.NDEF -> Pill("NDEF", kliskBlue)
                TagMode.BULK -> Pill("Logging", kliskOrange)
                null -> Unit
            }
        }

        // The error comes from the NFC status, not from the tag, so it appears above whichever tag
        // is on screen. "TAG_LOST" gets a hint, and any other code is shown raw, e.g. "Read error:
        // IO".
        if (status.error != null) {
            Notice(
                if (status.error == "TAG_LOST") {
                    "The tag moved away before the read finished. Hold it still and read again."
                } else {
                    "Read error: ${status.error}"
                },
            )
        }

        // isNullOrEmpty sends both a null list and an empty list to the fallback panel.
        if (!tag.sensorData.isNullOrEmpty()) {
            SensorDataCard(tag.sensorData)
        } else {
            Panel(Modifier.fillMaxWidth()) {
                SectionLabel("No sensor data")
                Spacer(Modifier.height(4.dp))
                // The tag's own description is shown unless it is exactly "Unknown", in which case
                // the generic sentence replaces it.
                Text(
                    text = if (tag.description != "Unknown") tag.description
                    else "This tag does not carry SenseID sensor readings.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = inkMuted,
                )
            }
        }

        // Tag info is shown whether or not sensor data exists.
        TagInfoCard(tag)

        // While bulk polling runs the button is removed rather than disabled, so onRead cannot be
        // triggered from here.
        if (isLogging) {
            Notice("Live logging is running. Stop it in the Live tab to read the tag here.")
        } else {
            OutlinedButton(
                onClick = onRead,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
            ) { Text("Read another tag") }
        }
    }
}

/** The last tags read, up to eight, with their temperature and humidity readings. */
@Composable
private fun RecentReads(history: List<NfcTag>) {
    Panel(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        SectionLabel("Recent reads")
        Spacer(Modifier.height(4.dp))
        // At most the first eight history entries are drawn, in list order. A divider goes between
        // rows but never above the first.
        history.take(8).forEachIndexed { index, tag ->
            if (index > 0) HorizontalDivider(color = outline)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(clockTime(tag.timestamp), style = mono, color = inkMuted)
                Spacer(Modifier.width(12.dp))
                // Only the last six UID characters follow the ellipsis, e.g. "04A1B2C3D4E5F6"
                // shows as "…D4E5F6". A UID of six or fewer characters is shown whole.
                Text("…${tag.uid.takeLast(6)}", style = mono, modifier = Modifier.weight(1f))
                // Takes the first entry whose magnitude matches exactly. The value is null when
                // there is no sensor data or no match.
                val temp = tag.sensorData?.find { it.magnitude == "Temperature" }?.value
                val hum = tag.sensorData?.find { it.magnitude == "Humidity" }?.value
                // Locale.US keeps a dot as the decimal mark. 21.46 becomes "21.5 °C", and for
                // humidity 47.6 becomes "48 %", where %% prints a literal percent.
                if (temp != null) Text(
                    "%.1f °C".format(Locale.US, temp),
                    style = MaterialTheme.typography.labelLarge,
                    color = tempColor,
                )
                // The spacer sits only before humidity, so a row without temperature puts humidity
                // straight after the weighted UID text.
                if (hum != null) {
                    Spacer(Modifier.width(12.dp))
                    Text(
                        "%.0f %%".format(Locale.US, hum),
                        style = MaterialTheme.typography.labelLarge,
                        color = humidityColor,
                    )
                }
                // "no data" appears only when both readings are missing. A row with just one of
                // them shows that one alone.
                if (temp == null && hum == null) {
                    Text("no data", style = MaterialTheme.typography.labelLarge, color = inkMuted)
                }
            }
        }
    }
}

@Composable
private fun NfcOff() {
    // The context is read during composition so the click lambda can start the settings activity
    // later.
    val context = LocalContext.current
    EmptyState(
        title = "NFC is off",
        body = "Turn on NFC to read SenseNFC tags. The app will be ready as soon as you come back.",
        modifier = Modifier.padding(top = 48.dp),
        icon = { Icon(Icons.Default.Nfc, contentDescription = null) },
        action = {
            Button(onClick = { context.startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) }) {
                // The button opens the system NFC settings screen via
                // Settings.ACTION_NFC_SETTINGS.
                Text("Open NFC settings")
            }
        },
    )
}

@Composable
private fun NoNfc() {
    // No action is given, since there is nothing the user can turn on.
    EmptyState(
        title = "This phone has no NFC",
        body = "SenseNFC tags are read over NFC. Use a phone with NFC to try them.",
        modifier = Modifier.padding(top = 48.dp),
        icon = { Icon(Icons.Default.NoTransfer, contentDescription = null) },
    )
}

/** Inline advisory with a warning icon. */
@Composable
fun Notice(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is extended with fillMaxWidth, so the notice always spans the
    // available width.
    Panel(modifier.fillMaxWidth(), corner = 12.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The description is null because the text beside the icon carries the message.
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = warningYellow,
            )
            Spacer(Modifier.width(10.dp))
            Text(text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
