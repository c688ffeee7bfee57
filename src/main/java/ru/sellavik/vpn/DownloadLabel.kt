/*
 * Builds the install button caption as a composable lambda. It reads downloading.value during
 * composition, so the caption switches to the progress text while StartDownloadAction holds the
 * flag.
 */
package ru.sellavik.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal fun downloadLabel(
    downloading: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    Text(
        L.t(if (downloading.value) "Скачиваю…" else "Установить"),
        fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    )
}
