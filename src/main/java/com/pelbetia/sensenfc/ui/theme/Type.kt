/*
 * Defines the app's text styles. Oxanium registers one variable font resource at four weights,
 * each setting the font's weight axis to that same value, so 400, 500, 600 and 700 all come from
 * one file. Typography applies Oxanium only to the display, headline and titleLarge styles, using
 * Bold (700) or SemiBold (600), which both match registered weights. mono is a separate monospace
 * style at 13 sp.
 */
package com.pelbetia.sensenfc.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.pelbetia.sensenfc.R

/** Oxanium variable font, weights 400–700. */
val Oxanium = FontFamily(
    listOf(400, 500, 600, 700).map { w ->
        Font(
            R.font.oxanium,
            weight = FontWeight(w),
            variationSettings = FontVariation.Settings(FontVariation.weight(w)),
        )
    },
)

/**
 * Sizes step down from 56 sp for displayLarge to 11 sp for labelSmall, each line height a little
 * above its font size (56 over 60, 12 over 17). Weight drops from Bold through headlineMedium to
 * SemiBold for headlineSmall down to titleSmall. Body styles set only size and line height.
 * labelMedium and labelSmall add positive letter spacing. Material styles not named here keep
 * their defaults.
 */
val Typography = Typography(
    displayLarge = TextStyle(fontFamily = Oxanium, fontWeight = FontWeight.Bold, fontSize = 56.sp, lineHeight = 60.sp),
    displayMedium = TextStyle(fontFamily = Oxanium, fontWeight = FontWeight.Bold, fontSize = 44.sp, lineHeight = 48.sp),
    displaySmall = TextStyle(fontFamily = Oxanium, fontWeight = FontWeight.Bold, fontSize = 32.sp, lineHeight = 36.sp),
    headlineMedium = TextStyle(fontFamily = Oxanium, fontWeight = FontWeight.Bold, fontSize = 26.sp, lineHeight = 32.sp),
    headlineSmall = TextStyle(fontFamily = Oxanium, fontWeight = FontWeight.SemiBold, fontSize = 22.sp, lineHeight = 28.sp),
    titleLarge = TextStyle(fontFamily = Oxanium, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, lineHeight = 26.sp),
    // Smaller titles, body and label text keep the inherited font.
    titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 22.sp),
    titleSmall = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 20.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 17.sp),
    labelLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 20.sp),
    labelMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 12.sp, lineHeight = 16.sp, letterSpacing = 0.6.sp),
    labelSmall = TextStyle(fontWeight = FontWeight.Medium, fontSize = 11.sp, lineHeight = 15.sp, letterSpacing = 0.4.sp),
)

/** Monospace text style. */
val mono = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp, lineHeight = 18.sp)
