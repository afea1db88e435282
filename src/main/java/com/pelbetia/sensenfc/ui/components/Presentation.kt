/*
 * Groups a color, min and max bounds, and a Float-to-text function.
 */
package com.pelbetia.sensenfc.ui.components

import androidx.compose.ui.graphics.Color

private data class Presentation(
    val color: Color,
    val min: Float,
    val max: Float,
    val describe: (Float) -> String,
)
