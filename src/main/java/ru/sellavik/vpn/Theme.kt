/*
 * Turns a theme id and an accent key into a Compose colour palette. themeById picks one of the
 * built-in VpnTheme entries. paletteFor wraps that entry's stored ARGB longs in Color values
 * inside a Pal and adds scrim and border tints based on the light flag.
 */
package ru.sellavik.vpn

import androidx.compose.ui.graphics.Color

/** Встроенные палитры. Первая — «Графит» по умолчанию. */
val THEMES = listOf(
    VpnTheme("graphite", "Графит", "Нейтральный тёмный", false, 0xFF181A1F, 0xFF0B0C0E, 0xFF17181C, 0xFF202228, 0xFF2D3037, 0xFF4C8DFF, 0xFFECEDEF, 0xFF0A0B0D, 0xFFECEDEF, 0xFF9A9DA6, 0xFFFF5D6C),
    VpnTheme("midnight", "Полночь", "Глубокий синий", false, 0xFF10203A, 0xFF070E1B, 0xFF152640, 0xFF1D3357, 0xFF2B466F, 0xFF5AA7FF, 0xFFEAF0FA, 0xFF07101C, 0xFFEEF3FC, 0xFF92A5C2, 0xFFFF6474),
    VpnTheme("ember", "Уголь", "Тёплый графит", false, 0xFF16120F, 0xFF080605, 0xFF1B1613, 0xFF261E19, 0xFF3A2E26, 0xFF5E9BFF, 0xFFF3EDE5, 0xFF0D0907, 0xFFF5EFE7, 0xFFAB9F93, 0xFFFF6A6A),
    VpnTheme("oled", "OLED", "Чистый чёрный", false, 0xFF000000, 0xFF000000, 0xFF0B0B0D, 0xFF161619, 0xFF232326, 0xFF4CA3FF, 0xFFF2F4F6, 0xFF0A0B0D, 0xFFF2F3F4, 0xFF9AA3AE, 0xFFFF5D6C),
    VpnTheme("light", "Светлая", "Дневная тема", true, 0xFFF5F7FB, 0xFFE7ECF4, 0xFFFFFFFF, 0xFFF1F4FA, 0xFFCBD3E0, 0xFF2563EB, 0xFF181B21, 0xFFFFFFFF, 0xFF14171C, 0xFF4F5866, 0xFFD83A46),
)

/**
 * An unknown or empty id falls back to the first entry, so the lookup never fails; for example,
 * themeById("sepia") returns graphite.
 */
fun themeById(id: String): VpnTheme = THEMES.firstOrNull { it.id == id } ?: THEMES.first()

fun paletteFor(themeId: String, accentKey: String): Pal {
    val t = themeById(themeId)
    // Only the exact key "blue" picks accentBlue; any other key, including an empty one, picks
    // accentMono.
    val accent = Color(if (accentKey == "blue") t.accentBlue else t.accentMono)
    // Light themes get black overlays (5% scrim, 10% border) and dark ones get white overlays (5%
    // scrim, 14% border).
    return Pal(
        light = t.light,
        bgTop = Color(t.bgTop),
        bgBottom = Color(t.bgBottom),
        card = Color(t.card),
        cardSel = Color(t.cardSel),
        stroke = Color(t.stroke),
        accent = accent,
        ink = Color(t.ink),
        text = Color(t.text),
        dim = Color(t.dim),
        red = Color(t.red),
        scrim = (if (t.light) Color.Black else Color.White).copy(alpha = 0.05f),
        border = if (t.light) Color.Black.copy(alpha = 0.10f) else Color.White.copy(alpha = 0.14f),
    )
}
