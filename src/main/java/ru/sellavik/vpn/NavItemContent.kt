/*
 * Draws one selectable row of a node list from the nodes, the selected index, a palette, a click
 * callback and a ping map captured at construction. Calling invoke with an index reads that node
 * and compares the index with the selected one to choose colours and the trailing check mark. A
 * click passes the same index back to onSelect. AppSettings.showPing decides whether the right
 * side shows a latency column or only the check mark.
 */
package ru.sellavik.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One server row inside VpnPane's node list. */
internal class NavItemContent(
    private val items: List<Node>,
    private val selected: Int,
    private val palette: Pal,
    private val onSelect: (Int) -> Unit,
    private val pings: Map<String, Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, otherwise the list lookup throws.
        val it = items[index]
        val sel = index == selected
        // Keyed on onSelect and index, so the same click lambda is reused across recompositions
        // until either of them changes.
        val click = remember(onSelect, index) { { onSelect(index) } }
        // The two backgrounds stack: the base card colour first, then a 10% accent tint only when
        // the row is selected.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
                .background(if (sel) palette.cardSel else palette.card)
                .background(if (sel) palette.accent.copy(.10f) else Color.Transparent)
                .border(1.dp, if (sel) palette.accent.copy(.55f) else palette.stroke, RoundedCornerShape(20.dp))
                .clickable(onClick = click)
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(38.dp).clip(RoundedCornerShape(12.dp))
                    .background(if (sel) palette.accent.copy(.16f) else palette.stroke.copy(.55f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Rounded.Public, null, Modifier.size(20.dp),
                    tint = if (sel) palette.accent else palette.dim)
            }
            Spacer(Modifier.size(12.dp))
            // weight(1f) gives the titles all leftover width, which pushes the ping column to the
            // row's end.
            Column(Modifier.weight(1f)) {
                Text(nodeTitle(it.label), color = palette.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(2.dp))
                Text(nodeSubtitle(it), color = palette.dim, fontSize = 11.5.sp)
            }
            if (AppSettings.showPing) {
                // Pings are looked up by node label, so a label with no entry gives null and the
                // row shows a dash.
                val ping = pings[it.label]
                Column(horizontalAlignment = Alignment.End) {
                    // A ping of 85 becomes "85 мс" before translation through L.t.
                    val text = ping?.let { L.t("$it мс") } ?: "—"
                    // Below 120 uses the text colour, 120 to 249 is dimmed, and 250 or more is
                    // red; for example, 180 shows dimmed.
                    val color = when {
                        ping == null -> palette.dim
                        ping < 120 -> palette.text
                        ping < 250 -> palette.dim
                        else -> palette.red
                    }
                    Text(text, color = color, fontSize = 12.sp)
                    if (sel) {
                        Spacer(Modifier.height(3.dp))
                        Icon(Icons.Rounded.CheckCircle, null, Modifier.size(16.dp), tint = palette.accent)
                    }
                }
            } else if (sel) {
                // With no ping column, the check mark is 18dp instead of 16dp and has no spacer
                // above it.
                Icon(Icons.Rounded.CheckCircle, null, Modifier.size(18.dp), tint = palette.accent)
            }
        }
    }
}
