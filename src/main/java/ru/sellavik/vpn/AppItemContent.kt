/*
 * Draws one row of the app list, and a tap on the row toggles that app's package in the shared
 * excluded set. Each composition reads the set to choose the background, border and icon tint. The
 * click handler writes a new set into the MutableState, which recomposes the rows that read it. It
 * then stores a sorted, comma-joined copy in AppSettings and saves it with the context.
 */
package ru.sellavik.vpn

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Строка списка приложений: нажатие переключает исключение из VPN и сохраняет настройки.
internal class AppItemContent(
    private val items: List<AppEntry>,
    private val palette: Pal,
    private val excluded: MutableState<Set<String>>,
    private val ctx: Context,
) {
    // Called from the items lambda: the Compose compiler cannot give a class the composable
    // function type's invoke, so the picker calls this one.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val app = items[index]
        // The click handler captures sel, so each tap flips the state the row showed when it was
        // last drawn.
        val sel = app.pkg in excluded.value
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(if (sel) palette.accent.copy(0.10f) else palette.card)
                .border(1.dp, if (sel) palette.accent.copy(0.55f) else palette.stroke, RoundedCornerShape(16.dp))
                .clickable {
                    // A new set is assigned instead of mutating the old one, so the state
                    // registers the change. For example, {a} with a tap on b becomes {a, b}.
                    excluded.value = if (sel) excluded.value - app.pkg else excluded.value + app.pkg
                    // Sorting keeps the stored string independent of set order, so {b, a} is saved
                    // as "a,b". An empty set is saved as an empty string.
                    AppSettings.bypassApps = excluded.value.sorted().joinToString(",")
                    AppSettings.save(ctx)
                }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width the icon leaves, which pushes the
            // icon to the row's end.
            Column(Modifier.weight(1f)) {
                Text(app.name, color = palette.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text(app.pkg, color = palette.dim, fontSize = 11.sp)
            }
            Icon(Icons.Rounded.CheckCircle, null, Modifier.size(20.dp),
                tint = if (sel) palette.accent else palette.stroke.copy(0.6f))
        }
    }
}
