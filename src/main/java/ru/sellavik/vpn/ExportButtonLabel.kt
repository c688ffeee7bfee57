/*
 * Draws the export button's caption and shows a log-collecting text while ExportLogsClick holds
 * its busy flag.
 */
package ru.sellavik.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** Подпись кнопки экспорта лога. */
@Composable
internal fun RowScope.ExportButtonLabel(exportBusy: MutableState<Boolean>) {
    // The flag is read during composition, so the caption updates when it flips.
    Text(
        if (exportBusy.value) L.t("Собираю лог…") else L.t("Экспорт лога"),
        fontSize = 13.sp,
    )
}
