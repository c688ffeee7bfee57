/*
 * Opens a system chooser for a prepared send intent, titled with the L.t caption.
 */
package ru.sellavik.vpn

import android.content.Context
import android.content.Intent

/** Открывает окно выбора приложения для отправки лога. */
internal fun startLogChooser(ctx: Context, send: Intent) {
    // FLAG_ACTIVITY_NEW_TASK lets this start work when ctx is not an Activity.
    ctx.startActivity(
        Intent.createChooser(send, L.t("Отправить лог"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
