/*
 * Saves an empty node list and an empty selected label to NodeStore. It then empties the in-memory
 * nodes state and increments the refresh key by one.
 */
package ru.sellavik.vpn

import android.content.Context
import androidx.compose.runtime.MutableState

class ClearNodesHandler(
    private val ctx: Context,
    private val nodes: MutableState<List<Node>>,
    private val refreshKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        NodeStore.save(ctx, emptyList())
        NodeStore.setSelectedLabel(ctx, "")
        writeNodes(nodes, emptyList())
        writeRefreshKey(refreshKey, readRefreshKey(refreshKey) + 1)
    }
}
