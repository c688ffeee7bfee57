package ru.sellavik.vpn

/** Палитра темы оформления. */
data class VpnTheme(
    val id: String,
    val title: String,
    val note: String,
    val light: Boolean,
    val bgTop: Long,
    val bgBottom: Long,
    val card: Long,
    val cardSel: Long,
    val stroke: Long,
    val accentBlue: Long,
    val accentMono: Long,
    val ink: Long,
    val text: Long,
    val dim: Long,
    val red: Long,
)
