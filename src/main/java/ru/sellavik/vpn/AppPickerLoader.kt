/*
 * Wraps a context so that invoking it with a coroutine scope returns installedApps for that
 * context; the scope is ignored.
 */
package ru.sellavik.vpn

import android.content.Context
import kotlinx.coroutines.CoroutineScope

// Загружает список установленных приложений для экрана выбора.
internal class AppPickerLoader(private val ctx: Context) : suspend (CoroutineScope) -> List<AppEntry> {

    override suspend operator fun invoke(scope: CoroutineScope): List<AppEntry> = installedApps(ctx)
}
