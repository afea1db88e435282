/*
 * Defines the fixed set of navigation destinations. Each object pairs a route string with the
 * label and icon used to present it. Because the class is sealed, code that matches on Screen can
 * cover every destination without an else branch.
 */
package com.pelbetia.sensenfc.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The route is the navigation key, so every object carries a different route string.
 */
sealed class Screen(val route: String, val label: String, val icon: ImageVector) {
    data object Home : Screen("home", "Scan", Icons.Default.Nfc)
    data object TagDetail : Screen("tag_detail", "Tag", Icons.Default.Home)
    data object BulkRead : Screen("bulk_read", "Live", Icons.AutoMirrored.Filled.ShowChart)
    data object Write : Screen("write", "Write", Icons.Default.Home)
    data object Settings : Screen("settings", "Settings", Icons.Default.Settings)
    data object NdefRead : Screen("ndef_read", "Details", Icons.Default.Description)
}
