/*
 * Holds the theme mode as Compose state, which is read from private preferences when the object is
 * built and written back by select. An absent or unknown stored name falls back to SYSTEM. isDark
 * then resolves the mode to dark or light.
 */
package com.pelbetia.sensenfc.ui.theme

import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** SharedPreferences-backed reactive source of truth for the theme mode. */
class AppearanceSettings(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    // private setter — external code reads `.mode` and writes `.select(...)`.
    var mode by mutableStateOf(
        runCatching { ThemeMode.valueOf(prefs.getString(KEY, null) ?: "") }
            .getOrDefault(ThemeMode.SYSTEM)
    )
        private set

    /**
     * State changes first so readers recompose at once; apply() then saves the name without
     * blocking.
     */
    fun select(newMode: ThemeMode) {
        mode = newMode
        prefs.edit().putString(KEY, newMode.name).apply()
    }

    /** Resolved dark/light for the current mode. */
    @Composable
    fun isDark(): Boolean = when (mode) {
        // SYSTEM follows the device setting, so the result can change while mode stays the same.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }

    private companion object { const val KEY = "theme" }
}
