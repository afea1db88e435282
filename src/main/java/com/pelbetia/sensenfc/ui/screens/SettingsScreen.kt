/*
 * Builds one scrollable settings and about screen. It has a brand header showing the installed
 * version, an appearance picker, two static description panels, a panel of outbound links and a
 * footer. The appearance picker reads the current mode from the LocalAppearance holder and writes
 * the chosen mode back through its select method. Which button is selected therefore depends on
 * what that holder does when select is called. The version string is read once from the package
 * manager and cached for as long as the screen stays in composition. Link rows pass their clicks to
 * open, which starts a view intent for a URL.
 */
package com.pelbetia.sensenfc.ui.screens

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.SettingsBrightness
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelbetia.sensenfc.R
import com.pelbetia.sensenfc.ui.components.Panel
import com.pelbetia.sensenfc.ui.components.SectionLabel
import com.pelbetia.sensenfc.ui.theme.ThemeMode
import com.pelbetia.sensenfc.ui.theme.LocalAppearance
import com.pelbetia.sensenfc.ui.theme.inkMuted
import com.pelbetia.sensenfc.ui.theme.kliskBlue
import com.pelbetia.sensenfc.ui.theme.outline

@Composable
fun SettingsScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // versionOf queries the package manager, so remember keeps it from running again on every
    // recomposition. With no keys, the value is recomputed only if the screen leaves composition
    // and comes back.
    val version = remember { versionOf(context) }
    val settings = LocalAppearance.current

    // Because verticalScroll comes before padding, the padding is part of the scrolled content and
    // scrolls with it instead of framing the viewport.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Brand header
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_pelbetia_wordmark),
                contentDescription = "Examplecorp",
                modifier = Modifier.height(30.dp),
            )
            Spacer(Modifier.height(14.dp))
            Text("SenseNFC", style = MaterialTheme.typography.displaySmall)
            // The version already carries the version code in parentheses, so this shows text such
            // as "Version 1.4 (12)".
            Text("Version $version", color = inkMuted, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            Text(
                "Reads Examplecorp battery-free NFC sensor tags with your phone.",
                color = inkMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Appearance
        Panel(Modifier.fillMaxWidth()) {
            SectionLabel("Appearance")
            Spacer(Modifier.height(10.dp))
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // Adds one button per enum entry in declaration order. itemShape(index, size)
                // rounds only the outer corners of the first and last buttons, so adding a mode
                // reshapes the row by itself. The when below has one branch per current mode and
                // needs a new branch for any added entry.
                ThemeMode.entries.forEachIndexed { index, mode ->
                    SegmentedButton(
                        selected = settings.mode == mode,
                        onClick = { settings.select(mode) },
                        shape = SegmentedButtonDefaults.itemShape(index, ThemeMode.entries.size),
                        icon = {
                            when (mode) {
                                // Each icon has a null content description because the text label
                                // next to it already names the mode.
                                ThemeMode.SYSTEM -> Icon(Icons.Filled.SettingsBrightness, null)
                                ThemeMode.LIGHT -> Icon(Icons.Filled.LightMode, null)
                                ThemeMode.DARK -> Icon(Icons.Filled.DarkMode, null)
                            }
                        },
                    ) { Text(mode.label) }
                }
            }
            Text(
                "System follows the light or dark theme of your phone.",
                color = inkMuted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        // What it reads
        Panel(Modifier.fillMaxWidth()) {
            SectionLabel("What it reads")
            Spacer(Modifier.height(8.dp))
            Text("Live vibration and motion magnitude", style = MaterialTheme.typography.bodyMedium)
            Text("3-axis accelerometer", style = MaterialTheme.typography.bodyMedium)
            Text("Optional 9-axis IMU with magnetometer", style = MaterialTheme.typography.bodyMedium)
            Text("Battery voltage and current", style = MaterialTheme.typography.bodyMedium)
            Text("Tag temperature", style = MaterialTheme.typography.bodyMedium)
        }

        // Works with
        Panel(Modifier.fillMaxWidth()) {
            SectionLabel("Works with")
            Spacer(Modifier.height(8.dp))
            // Each entry is a short code followed by what it covers, laid out by Feature in two
            // aligned columns.
            Feature("32-78", "Vibration")
            Feature("32-126", "IMU")
            Feature("32-127", "IMU, debug")
        }

        // Links
        Panel(Modifier.fillMaxWidth(), 4) {
            // Each link builds an ACTION_VIEW intent from its string. The mailto entry further
            // down resolves to an email app instead of a browser.
            Link(Icons.Filled.Language, "examplecorp.example") { open(context, "https://www.examplecorp.example") }
            HorizontalDivider(color = outline)
            Link(Icons.Filled.Policy, "Privacy policy") {
                open(context, "https://www.examplecorp.example/apps/privacy_policy.html")
            }
            HorizontalDivider(color = outline)
            Link(Icons.Filled.Email, "apps@examplecorp.example") { open(context, "mailto:apps@examplecorp.example") }
        }

        Text(
            "Made by Examplecorp · Sample City",
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            color = inkMuted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// A row with a short highlighted label followed by its description.
@Composable
private fun Feature(label: String, text: String) {
    Row(modifier = Modifier.padding(vertical = 4.dp)) {
        // The fixed 64dp width lines up every description at the same offset. A label longer than
        // that wraps inside the column instead of pushing its text to the right.
        Text(
            label,
            modifier = Modifier.width(64.dp),
            color = kliskBlue,
            style = MaterialTheme.typography.labelLarge,
        )
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * A full-width row that reacts to clicks. Because clickable comes before padding, the whole padded
 * area responds to touch and shows the ripple, not just the icon and text.
 */
@Composable
private fun Link(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = kliskBlue)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the label all the width left over, which pushes the trailing
        // open-in-new icon to the right edge.
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Filled.OpenInNew, null, modifier = Modifier.size(16.dp), tint = inkMuted)
    }
}

// Failures such as no app being able to handle the link are ignored.
private fun open(context: Context, url: String) {
    // The Result returned by runCatching is thrown away, so any exception from startActivity is
    // dropped without a message. Uri.parse does no validation, and which app handles the intent is
    // decided only when the activity starts.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

/**
 * Returns "versionName (code)". For example, versionName 1.4 with code 12 gives "1.4 (12)". If
 * versionName is null, the template prints the text "null" in its place.
 */
private fun versionOf(context: Context): String {
    // Flag 0 asks for no extra package data. Only the name and code fields are read below.
    val info: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    // longVersionCode exists only from API 28 (P) on. Older devices fall back to the int
    // versionCode widened to Long, so both branches produce the same type for the template.
    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    return "${info.versionName} ($code)"
}
