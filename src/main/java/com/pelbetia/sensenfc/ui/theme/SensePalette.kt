package com.pelbetia.sensenfc.ui.theme

import androidx.compose.ui.graphics.Color

/** Colors of one theme variant (light or dark). */
data class SensePalette(
    val background: Color,
    val surface: Color,
    val surfaceRaised: Color,
    val outline: Color,
    val ink: Color,
    val inkMuted: Color,
    val temperature: Color,
    val humidity: Color,
    val success: Color,
    val warning: Color,
    val error: Color,
)
