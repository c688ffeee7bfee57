/*
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
package ru.sellavik.vpn

internal class ItemKey(
    private val key: (AppEntry) -> Any,
    private val items: List<AppEntry>,
) : (Int) -> Any {

    override operator fun invoke(index: Int) = key(items[index])
}
