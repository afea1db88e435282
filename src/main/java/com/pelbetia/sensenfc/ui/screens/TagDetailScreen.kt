/*
 * Shows the most recently scanned NFC tag taken from the view model, or a placeholder when there
 * is none yet. When a tag is present, the screen shows a heading, a button that copies the tag's
 * UID to the system clipboard, and a TagInfoCard with raw data enabled. A SensorDataCard is added
 * only when the tag has at least one sensor reading. The content sits in a vertically scrolling
 * column so long raw data and sensor lists stay reachable.
 */
package com.pelbetia.sensenfc.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelbetia.sensenfc.model.NfcTag
import com.pelbetia.sensenfc.ui.components.SensorDataCard
import com.pelbetia.sensenfc.ui.components.TagInfoCard
import com.pelbetia.sensenfc.viewmodel.NfcViewModel

@Composable
fun TagDetailScreen(
    nfcViewModel: NfcViewModel,
    modifier: Modifier = Modifier
) {
    // Collection pauses while the lifecycle is below STARTED, and each new tag from the view model
    // triggers a recomposition.
    val lastTag by nfcViewModel.lastTag.collectAsStateWithLifecycle()
    val context = LocalContext.current

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Read the tag once so the copy action keeps the tag shown at composition time
        val tag: NfcTag? = lastTag
        // The null branch covers the state before any scan and renders only a spaced-out hint.
        if (tag == null) {
            Spacer(Modifier.height(48.dp))
            Text(
                text = "No tag scanned yet",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        } else {
            Text(
                text = "Tag Details",
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.primary
            )

            Spacer(Modifier.height(8.dp))

            // The lambda captures the non-null local tag, so the copied UID is the one on screen
            // when the button was composed. The clip is labelled "UID", and a short toast confirms
            // the copy.
            IconButton(
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("UID", tag.uid))
                    Toast.makeText(context, "UID copied", Toast.LENGTH_SHORT).show()
                }
            ) {
                Icon(
                    imageVector = Icons.Default.ContentCopy,
                    contentDescription = "Copy UID"
                )
            }

            Spacer(Modifier.height(12.dp))

            // Passing showNdefRecords = true makes this screen list the tag's NDEF records in the card.
            TagInfoCard(tag = tag, modifier = Modifier.fillMaxWidth(), showNdefRecords = true)

            val sensorData = tag.sensorData
            // isNullOrEmpty treats both a missing list and an empty list as no readings, so
            // neither case shows the card or its spacer.
            if (!sensorData.isNullOrEmpty()) {
                Spacer(Modifier.height(12.dp))
                SensorDataCard(sensorData = tag.sensorData, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
