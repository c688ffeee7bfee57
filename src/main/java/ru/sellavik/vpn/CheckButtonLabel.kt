/*
 * Draws the check button's caption and switches to a progress text while SettingsUpdateHandler
 * holds the checking flag or CheckNodesClick the testing flag.
 */
package ru.sellavik.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal fun checkButtonLabel(
    checking: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    Text(
        L.t(
            if (checking.value) "Проверяю…" else "Проверить"
        ),
        fontSize = 13.sp,
    )
}

/** Подпись кнопки проверки узлов. */
@Composable
internal fun RowScope.CheckButtonLabel(testing: MutableState<Boolean>) {
    // Reading testing.value during composition redraws the label when the flag changes.
    Text(
        if (testing.value) L.t("Проверяю…") else L.t("Проверить"),
        fontSize = 13.sp,
    )
}
