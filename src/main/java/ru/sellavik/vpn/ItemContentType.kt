/*
 * Maps an index to contentType(items[index]), turning a per-item content type into an index-based
 * one.
 */
package ru.sellavik.vpn

internal class ItemContentType(
    private val contentType: (AppEntry) -> Any?,
    private val items: List<AppEntry>,
) : (Int) -> Any? {

    /** Every item shares one content type (null); an out-of-range index still throws. */
    constructor(items: List<AppEntry>) : this(NullContentType, items)

    override operator fun invoke(index: Int) = contentType(items[index])
}
