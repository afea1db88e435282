/*
 * Builds the app's Material 3 theme from a SensePalette. SenseNFCTheme picks the light or dark
 * palette and exposes it through LocalSensePalette. It then passes MaterialTheme a color scheme
 * that schemeOf derives from that palette, together with Typography. Content can therefore read
 * both the Material roles and palette entries that have no role here, such as temperature, success
 * and warning.
 */
package com.pelbetia.sensenfc.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * Starts from the stock dark or light scheme, so any role not listed keeps its Material default.
 * It overrides the brand colors, the fixed per-mode container pairs, and the palette-driven roles.
 * The five surfaceContainer levels map onto three palette colors: Lowest is background, Low and
 * plain are surface, and High and Highest are surfaceRaised.
 */
private fun schemeOf(p: SensePalette, dark: Boolean) =
    (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = kliskBlue,
        onPrimary = Color.White,
        primaryContainer = if (dark) Color(0xFF0A2E57) else Color(0xFFD6E8FF),
        onPrimaryContainer = if (dark) Color(0xFF9CCBFF) else Color(0xFF00326B),
        secondary = kliskOrange,
        onSecondary = Color.White,
        secondaryContainer = if (dark) Color(0xFF3D2410) else Color(0xFFFFE3CC),
        onSecondaryContainer = if (dark) Color(0xFFFFC08A) else Color(0xFF5C2D00),
        tertiary = p.humidity,
        background = p.background,
        onBackground = p.ink,
        surface = p.surface,
        onSurface = p.ink,
        surfaceVariant = p.surfaceRaised,
        onSurfaceVariant = p.inkMuted,
        error = p.error,
        onError = Color.White,
        errorContainer = if (dark) Color(0xFF3A1416) else Color(0xFFFDE2E2),
        onErrorContainer = if (dark) Color(0xFFFFB4B0) else Color(0xFF7A0E12),
        outline = p.outline,
        outlineVariant = p.outline,
        surfaceContainer = p.surface,
        surfaceContainerHigh = p.surfaceRaised,
        surfaceContainerHighest = p.surfaceRaised,
        surfaceContainerLow = p.surface,
        surfaceContainerLowest = p.background,
    )

/**
 * Material 3 theme plus the app's [SensePalette], provided through
 * [LocalSensePalette]; [darkTheme] picks the dark palette.
 *
 * @param darkTheme Whether to render with the dark palette.
 */
@Composable
fun SenseNFCTheme(
    darkTheme: Boolean,
    content: @Composable () -> Unit,
) {
    val palette = if (darkTheme) DarkPalette else LightPalette
    // Wrapping MaterialTheme keeps the provided palette and its derived scheme on the same
    // variant.
    CompositionLocalProvider(LocalSensePalette provides palette) {
        MaterialTheme(
            colorScheme = schemeOf(palette, darkTheme),
            typography = Typography,
            content = content,
        )
    }
}
