/*
 * Renders a Compose summary card for a scanned NFC tag. It shows the UID as colon-separated hex
 * pairs with a copy button, then the chip type, optional mode and sensor lines, and technology
 * badges. When the caller asks for them, it also lists the NDEF records. formatUid and
 * copyToClipboard feed the UID row, and TechBadge draws each technology entry inside a wrapping
 * row.
 */
package com.pelbetia.sensenfc.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelbetia.sensenfc.model.NfcTag
import com.pelbetia.sensenfc.model.TagMode
import com.pelbetia.sensenfc.ui.theme.inkMuted
import com.pelbetia.sensenfc.ui.theme.mono
import com.pelbetia.sensenfc.ui.theme.outline

// Splits the UID hex string into byte pairs joined by colons.
fun formatUid(uid: String) = uid.chunked(2).joinToString(":")

/**
 * Sets the text as the plain-text primary clip under the given label, then shows a short toast
 * made from that label, so label "UID" gives "UID copied".
 */
fun copyToClipboard(context: Context, label: String, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    Toast.makeText(context, "$label copied", Toast.LENGTH_SHORT).show()
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TagInfoCard(
    tag: NfcTag,
    modifier: Modifier = Modifier,
    showNdefRecords: Boolean = false,
) {
    // Read once during composition because the click lambda runs later, outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    Panel(modifier = modifier.fillMaxWidth()) {
        SectionLabel("Tag")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(formatUid(tag.uid), modifier = Modifier.weight(1f), style = mono)
            // The copy action uses the raw tag.uid, not the formatted text, so a UID shown as
            // "04:A1:B2" is copied as "04A1B2".
            IconButton(
                onClick = { copyToClipboard(context, "UID", tag.uid) },
                modifier = Modifier.size(36.dp),
            ) { Icon(Icons.Filled.ContentCopy, contentDescription = "Copy UID", Modifier.size(18.dp)) }
        }
        HorizontalDivider(Modifier.padding(vertical = 6.dp), color = outline)
        InfoLine("Chip", tag.tagType)
        // The mode line is skipped when mode is null, and any mode other than BULK is labelled NDEF.
        tag.mode?.let { mode ->
            InfoLine(
                "Mode",
                if (mode == TagMode.BULK) "Bulk (logging)" else "NDEF",
            )
        }
        // The sensor line appears only when a sensor type is present.
        tag.sensorType?.let { InfoLine("Sensor", it.displayName) }
        // An empty tech list adds neither the spacer nor the badge row, so no blank gap is left at
        // the bottom.
        if (tag.techList.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) { tag.techList.forEach { tech -> TechBadge(tech) } }
        }
        val records = tag.ndefRecords
        // The records section needs both the flag and a non-null, non-empty list, so a tag without
        // records shows no empty header.
        if (showNdefRecords && records != null && records.isNotEmpty()) {
            HorizontalDivider(Modifier.padding(vertical = 10.dp), color = outline)
            SectionLabel("NDEF records (${tag.ndefRecords.size})")
            tag.ndefRecords.forEach { record ->
                Spacer(Modifier.height(6.dp))
                Column {
                    Text(
                        "TNF ${record.tnf} · ${record.type}",
                        style = MaterialTheme.typography.labelSmall,
                        color = inkMuted,
                    )
                    /**
                     * Long payloads are cut to at most five lines.
                     */
                    Text(record.payload, maxLines = 5, style = mono)
                }
            }
        }
    }
}

@Composable
fun TechBadge(text: String) {
    // The clip comes before the background so the fill follows the rounded corners, and the
    // padding comes after it so the spacing sits inside the coloured area.
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}
