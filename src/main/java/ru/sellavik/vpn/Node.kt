/*
 * One server entry's connection fields: kind defaults to "vless", insecure to false, and the
 * optional settings are nullable.
 */
package ru.sellavik.vpn

data class Node(
    val label: String, val host: String, val port: Int, val uuid: String, val network: String,
    val security: String, val sni: String, val pbk: String?, val sid: String?, val flow: String?,
    val wsPath: String?, val wsHost: String?, val insecure: Boolean = false,
    val kind: String = "vless",
    val password: String? = null,
    val obfs: String? = null,
    val obfsPw: String? = null,
)
