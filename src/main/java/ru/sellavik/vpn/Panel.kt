/*
 * The panel server's address: subscription, update manifest, device registration and the link
 * check live under it. The system property relay.panel points a run at another server.
 */
package ru.sellavik.vpn

object Panel {
    val base: String get() = (System.getProperty("relay.panel") ?: "https://panel.example").trimEnd('/')
    val subscription: String get() = "$base/s/SUBSCRIPTION_TOKEN"
}
