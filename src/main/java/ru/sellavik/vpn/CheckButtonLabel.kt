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
