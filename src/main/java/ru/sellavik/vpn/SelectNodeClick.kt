/*
 * Binds a fixed list index to the select callback, which gets that index on click.
 */
package ru.sellavik.vpn

private class SelectNodeClick(
    private val onSelect: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onSelect(index)
    }
}
