/*
 * Renders the most recently scanned tag as a scrolling Compose screen, driven by three state flows
 * collected from two view models. NdefReadScreen shows an empty state until a tag exists. After
 * that it shows a re-read control, the tag's URL with copy and browser actions, each NDEF record,
 * and a tag info card. Record lays out one record as badges, with labels from tnfName, above its
 * payload, and it shares CodeBlock with the URL panel. The re-read button calls readNdefData on
 * the NFC view model, and it is swapped for a notice whenever bulk polling is active.
 */
package com.pelbetia.sensenfc.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.nfc.NdefRecord
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelbetia.sensenfc.model.NdefRecordData
import com.pelbetia.sensenfc.ui.components.EmptyState
import com.pelbetia.sensenfc.ui.components.Panel
import com.pelbetia.sensenfc.ui.components.SectionLabel
import com.pelbetia.sensenfc.ui.components.TagInfoCard
import com.pelbetia.sensenfc.ui.components.TechBadge
import com.pelbetia.sensenfc.ui.components.copyToClipboard
import com.pelbetia.sensenfc.ui.theme.Background
import com.pelbetia.sensenfc.ui.theme.inkMuted
import com.pelbetia.sensenfc.ui.theme.mono
import com.pelbetia.sensenfc.viewmodel.BulkReadViewModel
import com.pelbetia.sensenfc.viewmodel.NfcViewModel

/**
 * Tag contents: what is written on the tag (URL, NDEF records and tag info), read
 * from [NfcViewModel.lastTag].
 *
 * "Read NDEF from tag" is replaced by a notice while live logging runs.
 */
@Composable
fun NdefReadScreen(
    nfcViewModel: NfcViewModel,
    bulkReadViewModel: BulkReadViewModel,
    modifier: Modifier = Modifier,
) {
    // Each flow is collected with the lifecycle, so the screen recomposes whenever lastTag, the
    // raw tag handle or the polling flag changes.
    val tag by nfcViewModel.lastTag.collectAsStateWithLifecycle()
    // currentRawTag is only used to enable or disable the re-read button; its value is never
    // displayed.
    val currentRawTag by nfcViewModel.currentRawTag.collectAsStateWithLifecycle()
    val isPolling by bulkReadViewModel.isPolling.collectAsStateWithLifecycle()
    val context = LocalContext.current

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The delegated property is copied into a local so Kotlin can smart-cast it to non-null in
        // the else branch, which a delegated property does not allow.
        val t = tag

        if (t == null) {
            EmptyState(
                title = "No tag yet",
                body = "Scan a tag to see what it stores: the URL with the reading and every NDEF record.",
                modifier = Modifier.padding(top = 48.dp),
                icon = { Icon(Icons.Outlined.Info, contentDescription = null) },
            )
        } else {
            Text("Tag contents", style = MaterialTheme.typography.headlineSmall)
            Text(
                "SenseNFC tags store each reading in an NDEF URL, so any phone can open " +
                    "it without an app.",
                style = MaterialTheme.typography.bodyMedium,
                color = inkMuted,
            )

            // Explicit NDEF re-read; not offered while live logging is running.
            if (isPolling) {
                // While isPolling is true, the button is not composed at all, so readNdefData
                // cannot be triggered from this screen during live logging.
                Notice(
                    "Live logging is running. Stop it in the Live tab to read NDEF.",
                )
            } else {
                // The button is enabled only when currentRawTag is non-null. A lastTag from an
                // earlier scan therefore still shows its contents, but it cannot be re-read until
                // a tag handle is present.
                Button(
                    onClick = { nfcViewModel.readNdefData() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = currentRawTag != null,
                ) { Text("Read NDEF from tag") }
                Text(
                    "A tag that is logging is switched back to NDEF mode first.",
                    style = MaterialTheme.typography.bodySmall,
                    color = inkMuted,
                )
            }

            // ─── The tag's URL ────────────────────────────────────────────────
            val url = t.fullUrl
            // When fullUrl is null, the whole URL panel, including both actions, is left out.
            if (url != null) {
                Panel(Modifier.fillMaxWidth()) {
                    SectionLabel("URL")
                    Spacer(Modifier.height(6.dp))
                    CodeBlock(url)
                    Spacer(Modifier.height(10.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The clipboard label "URL" is passed alongside the text itself.
                        OutlinedButton(
                            onClick = { copyToClipboard(context, "URL", url) },
                            modifier = Modifier.weight(1f),
                        ) { Text("Copy URL") }
                        // Hands the parsed Uri to whichever app the system resolves for
                        // ACTION_VIEW, using the context captured from LocalContext at the top of
                        // the screen. With no such app, a toast says so.
                        OutlinedButton(
                            onClick = {
                                try {
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                                    )
                                } catch (_: ActivityNotFoundException) {
                                    Toast.makeText(context, "No app can open this URL", Toast.LENGTH_SHORT).show()
                                }
                            },
                            modifier = Modifier.weight(1f),
                        ) { Text("Open in browser") }
                    }
                }
            }

            // ─── Raw NDEF records ─────────────────────────────────────────────
            val records = t.ndefRecords
            // A null list and an empty list both hide the panel. Otherwise the label carries the
            // count; for example, three records give "NDEF records (3)".
            if (records != null && records.isNotEmpty()) {
                Panel(Modifier.fillMaxWidth()) {
                    SectionLabel("NDEF records (${records.size})")
                    // Records are numbered from one: the element at index 0 gets the badge "#1".
                    records.forEachIndexed { index, record ->
                        Record(index + 1, record)
                    }
                }
            }

            // ─── Tag info ─────────────────────────────────────────────────────
            TagInfoCard(t)
        }
    }
}

/** One NDEF record: index, TNF and type badges, then its payload. */
@Composable
private fun Record(index: Int, data: NdefRecordData) {
    // The 10dp top padding separates consecutive records from each other and the first record from
    // the section label.
    Column(modifier = Modifier.padding(top = 10.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TechBadge("#$index")
            TechBadge(tnfName(data.tnf))
            // The type and the payload are shown as strings exactly as NdefRecordData holds them,
            // with no further decoding here.
            TechBadge(data.type)
        }
        Spacer(Modifier.height(6.dp))
        CodeBlock(data.payload)
    }
}

@Composable
private fun CodeBlock(text: String) {
    // Clip is applied before background so the fill takes the rounded corners. Padding comes after
    // background, so the 10dp of space lies inside the coloured area.
    Text(
        text = text,
        style = mono,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Background)
            .padding(10.dp),
    )
}

/**
 * Maps the NDEF type name format to a label; 0 to 6 are the values defined by the NDEF standard.
 * Any other value falls through to a generic label; for example, 7 gives "TNF 7".
 */
private fun tnfName(tnf: Short): String = when (tnf) {
    NdefRecord.TNF_EMPTY -> "Empty"
    NdefRecord.TNF_WELL_KNOWN -> "Well-known"
    NdefRecord.TNF_MIME_MEDIA -> "MIME"
    NdefRecord.TNF_ABSOLUTE_URI -> "Absolute URI"
    NdefRecord.TNF_EXTERNAL_TYPE -> "External"
    NdefRecord.TNF_UNKNOWN -> "Unknown"
    NdefRecord.TNF_UNCHANGED -> "Unchanged"
    else -> "TNF $tnf"
}
