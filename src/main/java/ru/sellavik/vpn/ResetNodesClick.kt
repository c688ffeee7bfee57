/*
 * Turns the node-reset callback into a click handler that simply forwards to it.
 */
package ru.sellavik.vpn

internal class ResetNodesClick(
    private val onResetNodes: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onResetNodes()
    }
}
