/*
 * Shows the VPN's running state as a Quick Settings tile and toggles the VPN when the tile is
 * tapped. Both onStartListening and onClick end in update, which reads VpnController.isRunning and
 * repaints the tile. Because the toggle finishes asynchronously, onClick also repaints once more
 * from a background thread after 900 ms.
 */
package ru.sellavik.vpn

import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** Плитка быстрых настроек — переключает VPN. */
class VpnTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        update()
    }

    override fun onClick() {
        super.onClick()
        VpnController.toggle(this)
        // Состояние обновится асинхронно — обновим плитку ещё раз с задержкой.
        Thread { Thread.sleep(900); update() }.start()
    }

    private fun update() {
        // qsTile is null while the tile is not bound, so nothing is painted then.
        val tile = qsTile ?: return
        val on = VpnController.isRunning()
        tile.state = if (on) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = "Relay VPN"
        tile.icon = Icon.createWithResource(this, R.drawable.ic_stat_nl)
        // The subtitle field exists only from API 29 (Q). Older devices show just the label and
        // state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = if (on) "Подключено" else "Выключено"
        }
        // Field changes stay invisible until updateTile pushes them to the system UI.
        tile.updateTile()
    }
}
