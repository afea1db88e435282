/*
 * Three theme choices, each with a label for display.
 */
package com.pelbetia.sensenfc.ui.theme

/** How the app theme is chosen. */
enum class ThemeMode(val label: String) {
    SYSTEM("System"),
    LIGHT("Light"),
    DARK("Dark"),
}
