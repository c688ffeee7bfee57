/*
 * Maps an app entry to its package name, for use as a key.
 */
package ru.sellavik.vpn

// Ключ элемента списка — имя пакета приложения.
internal object PackageSelector : (AppEntry) -> String {

    override fun invoke(entry: AppEntry): String = entry.pkg
}
