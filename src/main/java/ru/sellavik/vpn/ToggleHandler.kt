/*
 * Wraps onToggle as a no-argument callback that binds the VPN permission launcher, the context,
 * the coroutine scope and the Compose states. A UI control can then trigger onToggle without
 * holding any of these values itself.
 */
package ru.sellavik.vpn

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ToggleHandler(
    private val ctx: Context,
    private val vpnPerm: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val verifying: MutableState<Boolean>,
    private val nodes: MutableState<List<Node>>,
    private val selected: MutableState<Int>,
    private val status: MutableState<String>,
    private val refreshKey: MutableState<Int>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Arguments go in the same order as the constructor parameters.
        onToggle(
            ctx,
            vpnPerm,
            verifying,
            nodes,
            selected,
            status,
            refreshKey,
            scope,
            busy,
            error,
        )
    }
}
