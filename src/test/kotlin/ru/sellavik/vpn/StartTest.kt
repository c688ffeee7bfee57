package ru.sellavik.vpn

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test

/** The start: MainActivity opens the main screen with its connect button and node list. */
class StartTest : AppTest() {
    @Test fun startShowsMainScreenWithNodes() {
        subscription(vless("Amsterdam", 443), vless("Frankfurt", 8443))
        launch()
        waitFor("Frankfurt")
        assertTrue(has("Подключить") && has("Amsterdam") && has("СЕРВЕРЫ"))
        val png = File("target/screen.png").absoluteFile
        png.writeBytes(view.png())
        println("Screen written to $png")
    }
}
