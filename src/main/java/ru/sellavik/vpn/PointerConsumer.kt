/*
 * Marks every change of each pointer event as consumed, so that layers below see the gestures as
 * already handled.
 */
package ru.sellavik.vpn

import androidx.compose.ui.input.pointer.PointerInputScope

// Поглощает все события указателя, чтобы они не доходили до слоёв ниже.
internal class PointerConsumer : suspend (PointerInputScope) -> Unit {

    override suspend operator fun invoke(scope: PointerInputScope) = scope.awaitPointerEventScope {
        // The loop never breaks, so it ends only when the awaiting coroutine is cancelled.
        while (true) {
            val event = awaitPointerEvent()
            event.changes.forEach { it.consume() }
        }
    }
}
