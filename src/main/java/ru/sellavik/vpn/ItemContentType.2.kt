/*
 * Content-type lookup by index that returns null for every item.
 */
package ru.sellavik.vpn

private class ItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
