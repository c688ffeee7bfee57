/*
 * Wraps selectNode as a callback taking one Int, so a caller passes only the chosen node index.
 */
package ru.sellavik.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class NodeSelectedHandler(
    private val ctx: Context,
    private val nodes: MutableState<List<Node>>,
    private val selected: MutableState<Int>,
    private val scope: CoroutineScope,
    private val status: MutableState<String>,
    private val refreshKey: MutableState<Int>,
    private val busy: MutableState<Boolean>,
    private val verifying: MutableState<Boolean>,
    private val error: MutableState<String>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Each captured context, scope and Compose state is passed through unchanged on every
        // call, with the index added as the last argument.
        selectNode(
            ctx,
            nodes,
            selected,
            scope,
            status,
            refreshKey,
            busy,
            verifying,
            error,
            index,
        )
    }
}
