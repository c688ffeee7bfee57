/*
 * Top-level suspend wrapper that returns whatever NodeStore.fetch produces.
 */
package ru.sellavik.vpn

suspend fun fetchNodes(): List<Node> = NodeStore.fetch()
