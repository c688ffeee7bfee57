/*
 * Click handler that pings each stored node in turn and puts a one-line summary into a shared
 * message. It sets the testing flag and clears the old message before launching, so the button
 * label shows progress until the coroutine ends.
 */
package ru.sellavik.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CheckNodesClick(
    private val scope: CoroutineScope,
    private val testing: MutableState<Boolean>,
    private val testMsg: MutableState<String?>,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        testing.value = true
        testMsg.value = null
        scope.launch {
            val nodes = NodeStore.load(ctx)
            // An empty list resets the flag and reports a notice instead of a summary.
            if (nodes.isEmpty()) {
                testing.value = false
                testMsg.value = L.t("Список пуст")
                return@launch
            }
            val results = nodes.map { node ->
                val title = nodeTitle(node.label)
                // Pings run one after another; a null time means no reply.
                val ms = pingNode(node)
                val status = ms?.let { L.t("$it мс") }
                    ?: L.t("не отвечает")
                "$title: $status"
            }
            testing.value = false
            // Entries are joined with " · ", so two nodes give "title1: status · title2: status".
            testMsg.value = results.joinToString(" · ")
        }
    }
}
