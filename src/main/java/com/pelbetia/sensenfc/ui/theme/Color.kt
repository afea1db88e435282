/*
 * Defines two brand accent colors and two full palettes, one dark and one light, plus a
 * composition local that holds the active palette. The composable getters read the palette from
 * LocalSensePalette each time they are called. UI written against names such as Ink or tempColor
 * therefore switches themes when a different palette is provided higher in the tree. Without any
 * provider, the getters resolve to DarkPalette.
 */
package com.pelbetia.sensenfc.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// --- Brand accents ---
val kliskBlue =                    Color(0xFF0080FF)
val kliskOrange =                  Color(0xFFFF8000)

// --- Dark palette ---
val DarkPalette = SensePalette(
    background =                   Color(0xFF0F1113),
    surface =                      Color(0xFF16191C),
    surfaceRaised =                Color(0xFF1D2125),
    outline =                      Color(0xFF2A2F34),
    ink =                          Color(0xFFF2F4F6),
    inkMuted =                     Color(0xFF8A949C),
    temperature =                  Color(0xFFFF6B4A),
    humidity =                     Color(0xFF3DB2FF),
    success =                      Color(0xFF2EBD6B),
    warning =                      Color(0xFFF2B01E),
    error =                        Color(0xFFE5484D),
)

// --- Light palette ---
val LightPalette = SensePalette(
    background =                   Color(0xFFF3F5F7),
    surface =                      Color(0xFFFFFFFF),
    surfaceRaised =                Color(0xFFEBEEF2),
    outline =                      Color(0xFFDDE2E7),
    ink =                          Color(0xFF12161A),
    inkMuted =                     Color(0xFF5D6772),
    temperature =                  Color(0xFFE04B2A),
    humidity =                     Color(0xFF0B7FD0),
    success =                      Color(0xFF1F9D57),
    warning =                      Color(0xFFB8790B),
    error =                        Color(0xFFD92F35),
)

/** Active palette; defaults to the dark one. */
val LocalSensePalette = staticCompositionLocalOf { DarkPalette }

// Getters that resolve against the active palette.
val Background:    Color @Composable get() = LocalSensePalette.current.background
val Surface:       Color @Composable get() = LocalSensePalette.current.surface
val SurfaceRaised: Color @Composable get() = LocalSensePalette.current.surfaceRaised
val outline:       Color @Composable get() = LocalSensePalette.current.outline
val Ink:           Color @Composable get() = LocalSensePalette.current.ink
val inkMuted:      Color @Composable get() = LocalSensePalette.current.inkMuted
/**
 * The getter names differ from the palette fields they read: tempColor returns the temperature
 * field and humidityColor returns the humidity field.
 */
val tempColor:     Color @Composable get() = LocalSensePalette.current.temperature
val humidityColor: Color @Composable get() = LocalSensePalette.current.humidity
/**
 * Each getter reads LocalSensePalette.current, so a palette provided for one subtree changes only
 * the reads made inside that subtree.
 */
val SuccessGreen:  Color @Composable get() = LocalSensePalette.current.success
val warningYellow: Color @Composable get() = LocalSensePalette.current.warning
val ErrorRed:      Color @Composable get() = LocalSensePalette.current.error
