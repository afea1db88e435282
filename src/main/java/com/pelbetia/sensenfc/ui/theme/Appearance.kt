/*
 * Declares the composition local that carries the shared AppearanceSettings; reading it unprovided
 * throws.
 */
package com.pelbetia.sensenfc.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/** App-wide AppearanceSettings; must be provided before it is read. */
val LocalAppearance = staticCompositionLocalOf<AppearanceSettings> {
    error("AppearanceSettings not provided")
}
