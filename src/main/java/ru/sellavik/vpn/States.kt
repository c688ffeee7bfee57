/*
 * Reads and writes of the Compose states that the screens share with their handlers.
 */
package ru.sellavik.vpn

import androidx.compose.runtime.MutableState

fun readRefreshKey(state: MutableState<Int>): Int = state.value
fun writeRefreshKey(state: MutableState<Int>, value: Int) { state.value = value }
fun readNodes(state: MutableState<List<Node>>): List<Node> = state.value
fun writeNodes(state: MutableState<List<Node>>, value: List<Node>) { state.value = value }
fun readSelected(state: MutableState<Int>): Int = state.value
fun writeSelected(state: MutableState<Int>, value: Int) { state.value = value }
fun readVerifying(state: MutableState<Boolean>): Boolean = state.value
fun writeRunning(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun writeStatus(state: MutableState<String>, value: String) { state.value = value }
fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun writeShowAppPicker(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun writeChecking(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun writeUpdateMsg(state: MutableState<String?>, value: String?) { state.value = value }
fun writeUpdate(state: MutableState<UpdateInfo?>, value: UpdateInfo?) { state.value = value }
