/*
 * Returns null for any item, so every item shares one content type.
 */
package ru.sellavik.vpn

// contentType по умолчанию: null для любого элемента.
internal object NullContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
