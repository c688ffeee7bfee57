/*
 * Mirrors the service's running flag and status text into Compose states. When the status names a
 * connected node, it moves the selection to that node.
 */
package ru.sellavik.vpn

import androidx.compose.runtime.MutableState

class StatusListener(
    private val running: MutableState<Boolean>,
    private val verifying: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val nodes: MutableState<List<Node>>,
    private val selected: MutableState<Int>,
) : (Boolean, String) -> Unit {
    override fun invoke(isRunning: Boolean, text: String) {
        writeRunning(running, isRunning)
        // While the service is running and verification is pending, a fixed localized checking
        // message replaces the incoming text.
        val statusText = if (isRunning && readVerifying(verifying)) L.t("Проверяю связь…") else text

        writeStatus(status, statusText)
        // The busy flag stays set only while the raw text, not the shown text, starts with the
        // connecting prefix.
        if (!text.startsWith("Подключение")) {
            writeBusy(busy, false)
        }

        // Select the node whose label is named in the "connected" status
        if (text.startsWith("Подключено · ")) {
            val label = text.removePrefix("Подключено · ")
            // The first index whose label matches, or -1 if none does; with labels A, B and B
            // named, it is 1.
            val found = readNodes(nodes).indexOfFirst { it.label == label }

            // Writes only when a match exists and differs from the current selection.
            if (found >= 0 && found != readSelected(selected)) {
                writeSelected(selected, found)
            }
        }
    }
}
