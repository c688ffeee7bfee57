/*
 * A no-argument callback that sets the app-picker visibility state to true.
 */
package ru.sellavik.vpn

import androidx.compose.runtime.MutableState

class ShowAppPickerHandler(private val showAppPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        writeShowAppPicker(showAppPicker, true)
    }
}
