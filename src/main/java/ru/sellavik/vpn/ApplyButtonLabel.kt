/*
 * Builds the caption for the app-picker button, translated through L.t. The selected count is
 * appended only when it is nonzero: cnt 3 gives "Выбрать приложения (3)", and cnt 0 gives no
 * parentheses.
 */
package ru.sellavik.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal fun applyButtonLabel(
    cnt: Int,
): @Composable RowScope.() -> Unit = {
    Text(
        L.t(
            if (cnt == 0) "Выбрать приложения"
            else "Выбрать приложения ($cnt)"
        ),
        fontSize = 13.sp,
    )
}
