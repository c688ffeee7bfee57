/*
 * Tests the in-app updater against an update.json served from panel, whose code is compared with
 * the app's own version code of 25. A newer code leads to a download and an ACTION_VIEW install
 * intent, and its content URI must give back the served bytes. The same code, a missing APK, bad
 * JSON and a closed panel must each be reported on the settings screen. The last test covers the
 * log export.
 */
package ru.sellavik.vpn

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    private val apk = byteArrayOf(0x50, 0x4b, 3, 4, 42)

    /**
     * With the app at code 25, manifest(26) is offered as an update and manifest(25) reports the
     * latest version.
     */
    private fun manifest(code: Int, url: String = "files/app.apk") =
        panel.put("update.json", """{"version":"1.9.0","code":$code,"url":"$url","notes":"fixes"}""".toByteArray())

    private fun openSettings() { launch(); click("Настройки") }

    @Test fun newerVersionDownloadsAndOpensInstallerThroughFileProvider() {
        manifest(26); panel.put("files/app.apk", apk)
        openSettings()
        click("Проверить")
        waitFor("Доступна версия 1.9.0")
        click("Установить")
        waitFor("Открываю установщик…")
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content", i.data!!.scheme)
        // Reading through the content resolver proves that the provider serves the downloaded file
        // byte for byte.
        assertArrayEquals(apk, app.contentResolver.openInputStream(i.data!!)!!.readBytes())
    }

    @Test fun sameVersionAndMissingPanelAndFailedDownloadAreReported() {
        manifest(25)
        openSettings()
        click("Проверить")
        waitFor("У вас последняя версия")
        manifest(30, "files/missing.apk")
        click("Проверить")
        waitFor("Доступна версия 1.9.0")
        click("Установить")
        waitFor("Не удалось скачать обновление")
        panel.put("update.json", "not json".toByteArray())
        click("Проверить")
        waitFor("Недоступен · " + Updater.lastError)
        // With the panel closed, the check must still fail and leave a non-empty lastError.
        panel.close()
        click("Проверить")
        waitFor("Недоступен · " + Updater.lastError)
        assertTrue(Updater.lastError.isNotEmpty())
    }

    @Test fun logExportSharesVersionSettingsAndCoreLog() {
        openSettings()
        click("Экспорт лога")
        waitFor("Лог готов — выбери, куда отправить")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // From API 33, getParcelableExtra with only a key is deprecated.
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val text = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        assertTrue(text, "Relay VPN 1.7.8 (25)" in text && "theme=graphite" in text && "--- stderr.log ---" in text)
    }
}
