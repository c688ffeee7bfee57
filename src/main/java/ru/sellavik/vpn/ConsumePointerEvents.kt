/*
 * Loops until its coroutine is cancelled, marking every change of each awaited pointer event as
 * consumed.
 */
package ru.sellavik.vpn

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.consumePointerEvents() {
    while (true) {
        val event = awaitPointerEvent()
        for (change in event.changes) {
            change.consume()
        }
    }
}
