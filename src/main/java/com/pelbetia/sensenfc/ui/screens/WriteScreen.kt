/*
 * Renders the tag-writing tab as a stateless view over two view models. It reads the held tag from
 * NfcViewModel and the chosen operation, message text, running flag and last outcome from
 * WriteViewModel. Each user action goes back to WriteViewModel: picking an option calls
 * setWriteType, typing calls setMessage, and tapping the button calls executeWrite with the held
 * tag. The new state then flows back through the collected flows and drives recomposition.
 */
package com.pelbetia.sensenfc.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelbetia.sensenfc.viewmodel.NfcViewModel
import com.pelbetia.sensenfc.viewmodel.WriteResult
import com.pelbetia.sensenfc.viewmodel.WriteType
import com.pelbetia.sensenfc.viewmodel.WriteViewModel

/**
 * Tag writing interface.
 *
 * Supports NDEF text/URI writing and NTAG5 mode switching.
 *
 * The user must first scan a tag on the Home tab, then navigate here
 * to write data or switch modes.
 */
@Composable
fun WriteScreen(
    nfcViewModel: NfcViewModel,
    writeViewModel: WriteViewModel,
    modifier: Modifier = Modifier
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and each
    // new emission recomposes this screen. The tag comes from NfcViewModel, so whatever is scanned
    // elsewhere in the app shows up here.
    val currentRawTag by nfcViewModel.currentRawTag.collectAsStateWithLifecycle()
    val writeType by writeViewModel.writeType.collectAsStateWithLifecycle()
    val message by writeViewModel.pendingMessage.collectAsStateWithLifecycle()
    // A null writeResult means there is no outcome to show, so the result card further down is
    // skipped entirely.
    val writeResult by writeViewModel.writeResult.collectAsStateWithLifecycle()
    val isWriting by writeViewModel.isWriting.collectAsStateWithLifecycle()

    // Vertical scrolling keeps the button and result card reachable when the five-line text field
    // and result card together overflow the screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Write type selection
        Card(
            modifier = Modifier.fillMaxWidth(),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(text = "Write Operation", style = MaterialTheme.typography.titleSmall)
                Spacer(modifier = Modifier.height(8.dp))

                // This builds one radio row per WriteType constant, in declaration order. The
                // label `when` has no else branch, so adding a constant will not compile until it
                // gets a label here.
                WriteType.entries.forEach { type ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only the row whose type equals the collected writeType is selected.
                        // Clicking a row only updates the view model, and the radio changes once
                        // the flow emits the new value.
                        RadioButton(
                            selected = writeType == type,
                            onClick = { writeViewModel.setWriteType(type) }
                        )
                        Text(
                            text = when (type) {
                                WriteType.NDEF_TEXT -> "Write NDEF Text"
                                WriteType.NDEF_URI -> "Write NDEF URI"
                                WriteType.SWITCH_NDEF_MODE -> "Switch to NDEF Mode (NTAG5)"
                                WriteType.SWITCH_BULK_MODE -> "Switch to BULK Mode (NTAG5)"
                            },
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Message input (only for NDEF writes)
        if (writeType == WriteType.NDEF_TEXT || writeType == WriteType.NDEF_URI) {
            // The text field is shown only for the two NDEF types, so the label's else branch
            // below can never be reached. Its text lives in the view model, and each keystroke
            // goes through setMessage and comes back via pendingMessage.
            OutlinedTextField(
                value = message,
                onValueChange = { writeViewModel.setMessage(it) },
                label = {
                    Text(
                        when (writeType) {
                            WriteType.NDEF_TEXT -> "Text to write"
                            WriteType.NDEF_URI -> "URI to write (e.g. https://example.com)"
                            else -> ""
                        }
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = writeType == WriteType.NDEF_URI,
                maxLines = if (writeType == WriteType.NDEF_TEXT) 5 else 1
            )
            Spacer(modifier = Modifier.height(16.dp))
        }

        // Write button
        val canWrite = currentRawTag != null && !isWriting
        // The button is enabled only when a tag is held and no write is running. The click
        // re-reads currentRawTag with ?.let, so it does nothing if the tag is null at that moment.
        Button(
            onClick = {
                currentRawTag?.let { writeViewModel.executeWrite(it) }
            },
            enabled = canWrite,
            modifier = Modifier.fillMaxWidth()
        ) {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = null
            )
            // The leading space separates the label from the icon. The label switches to the
            // in-progress wording for as long as isWriting is true.
            Text(
                text = if (isWriting) " Writing..."
                else " Write to Tag"
            )
        }

        // Warning if no tag
        if (currentRawTag == null) {
            // This hint appears under exactly the null-tag condition that also disables the
            // button.
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Scan a tag first (go to Home tab and tap a tag)",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Write result
        writeResult?.let { result ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = when (result) {
                        is WriteResult.Success -> MaterialTheme.colorScheme.primaryContainer
                        is WriteResult.Error -> MaterialTheme.colorScheme.errorContainer
                    }
                )
            ) {
                // These `when` expressions have no else branch, so Success and Error must cover
                // every WriteResult. Both cases show their message, but with different container
                // and text colours.
                Text(
                    text = when (result) {
                        is WriteResult.Success -> result.message
                        is WriteResult.Error -> result.message
                    },
                    modifier = Modifier.padding(12.dp),
                    color = when (result) {
                        is WriteResult.Success -> MaterialTheme.colorScheme.onPrimaryContainer
                        is WriteResult.Error -> MaterialTheme.colorScheme.onErrorContainer
                    },
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
        HorizontalDivider()
        Spacer(modifier = Modifier.height(8.dp))

        // This footer is always shown, whichever operation is selected.
        Text(
            text = "Note: Mode switch operations require an NTAG5 (ISO 15693) tag. NDEF write works with any NDEF-compatible tag.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
