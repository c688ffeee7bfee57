package ru.sellavik.vpn

import androidx.compose.ui.graphics.Color

/**
 * Палитра из выбранных темы и акцента.
 */
data class Pal(
    val light: Boolean,
    val bgTop: Color,
    val bgBottom: Color,
    val card: Color,
    val cardSel: Color,
    val stroke: Color,
    val accent: Color,
    val ink: Color,
    val text: Color,
    val dim: Color,
    val red: Color,
    val scrim: Color,
    val border: Color,
)
