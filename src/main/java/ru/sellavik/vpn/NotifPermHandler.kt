/*
 * Permission-result callback that ignores its result; granted or not, nothing happens.
 */
package ru.sellavik.vpn

object NotifPermHandler : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {}
}
