/*
 * Puts a home-screen widget on the launcher that shows the VPN status, and the whole widget acts
 * as the on/off button. views builds the RemoteViews from NLService.running and attaches a
 * broadcast PendingIntent carrying ACTION_TOGGLE, addressed back to this provider. onReceive
 * catches that broadcast, calls VpnController.toggle, then calls refresh. refresh rebuilds the
 * views for every placed instance, and onUpdate does the same for the ids the system passes in.
 */
package ru.sellavik.vpn

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/** Виджет на рабочий стол: статус + кнопка-тумблер VPN. */
class VpnWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) mgr.updateAppWidget(id, views(ctx))
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // Calling super first keeps the standard widget broadcasts dispatched to onUpdate. Only
        // the custom toggle action is handled here.
        super.onReceive(ctx, intent)
        if (intent.action == ACTION_TOGGLE) {
            VpnController.toggle(ctx)
            // Перерисуем виджет после переключения.
            refresh(ctx)
        }
    }

    companion object {
        const val ACTION_TOGGLE = "ru.sellavik.vpn.WIDGET_TOGGLE"

        /** Перерисовывает все экземпляры виджета. */
        fun refresh(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            // This asks only for ids bound to this provider. If no widget is placed, the array is
            // empty and the loop does nothing.
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, VpnWidget::class.java))
            for (id in ids) mgr.updateAppWidget(id, views(ctx))
        }

        private fun views(ctx: Context): RemoteViews {
            val on = NLService.running
            val v = RemoteViews(ctx.packageName, R.layout.widget_vpn)
            v.setTextViewText(R.id.widget_status, if (on) "Включено" else "Выключено")
            v.setTextViewText(R.id.widget_hint, if (on) "нажми, чтобы отключить" else "нажми, чтобы включить")
            // setInt calls setBackgroundResource by name on the root view, because RemoteViews
            // cannot set a background directly.
            v.setInt(R.id.widget_root, "setBackgroundResource",
                if (on) R.drawable.widget_bg_on else R.drawable.widget_bg)
            // Request code 0 and an identical intent yield the same PendingIntent for every
            // instance. FLAG_UPDATE_CURRENT reuses it, and FLAG_IMMUTABLE states the mutability
            // that newer Android versions demand.
            val pi = PendingIntent.getBroadcast(
                ctx, 0,
                Intent(ctx, VpnWidget::class.java).setAction(ACTION_TOGGLE),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            v.setOnClickPendingIntent(R.id.widget_root, pi)
            return v
        }
    }
}
