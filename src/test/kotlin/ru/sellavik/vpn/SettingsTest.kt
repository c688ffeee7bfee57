/*
 * Drives the settings screen through the shared AppTest helpers and checks both what is drawn and
 * what AppSettings holds. Colours are proven on screen by encoding the view to PNG and reading one
 * top-row pixel, not only through stored values. restart() shows that choices outlive a new
 * activity. AppSettings.load(app) re-reads storage after a reset. The app-lock test answers the
 * device-credential request through Robolectric shadows, first with cancel and then with OK.
 */
package ru.sellavik.vpn

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    /**
     * getRGB returns an ARGB int, so the expected colours below carry an opaque FF alpha; x 5 on
     * row 0 samples the very top of the screen.
     */
    private fun topColor() = ImageIO.read(ByteArrayInputStream(view.png())).getRGB(5, 0)

    @Test fun settingsOpenWithAllSectionsAndBackReturns() {
        launch()
        click("Настройки")
        for (s in listOf("ОБНОВЛЕНИЕ", "ОФОРМЛЕНИЕ", "ПОВЕДЕНИЕ", "РАЗДЕЛЬНОЕ ТУННЕЛИРОВАНИЕ", "СЕРВЕРЫ И ПРОВЕРКА", "ДИАГНОСТИКА", "О ПРИЛОЖЕНИИ", "Версия 1.7.8 (25)"))
            assertTrue(s, has(s))
        click("Назад")
        assertTrue(has("Подключить"))
    }

    @Test fun themeAccentLanguageAndToggleShowAtOnceAndAreKeptOverRestart() {
        launch()
        click("Настройки")
        val before = topColor()
        click("Полночь")
        assertEquals(0xFF10203A.toInt(), topColor())
        // Rules out a background that already had the midnight colour, which would make the check
        // above prove nothing.
        assertTrue(before != topColor())
        click("Синий")
        click("English")
        assertTrue(has("APPEARANCE") && has("Back"))
        click("Show IP")
        restart()
        assertTrue(has("Connect"))
        assertEquals(0xFF10203A.toInt(), topColor())
        // One mixed-type list compares all four stored values after the restart in a single
        // assertion.
        with(AppSettings) { assertEquals(listOf("midnight", "blue", "en", true), listOf(background, accent, lang, showIp)) }
    }

    @Test fun resetBringsDefaultsBackOnScreen() {
        launch()
        click("Настройки")
        click("English")
        click("Midnight")
        click("Reset app settings")
        assertTrue(has("ОФОРМЛЕНИЕ"))
        assertEquals(0xFF181A1F.toInt(), topColor())
        // Reloading from storage shows that the reset was written and not only drawn; graphite,
        // mono and ru are the defaults it must give back.
        AppSettings.load(app)
        with(AppSettings) {
            assertEquals(listOf("graphite", "mono", "ru", true), listOf(background, accent, lang, showPing))
            assertFalse(autoConnect || showIp || autoNode || appLock || perApp)
        }
    }

    @Test fun bypassListHoldsPackagesOnlyWhilePerAppIsOn() {
        AppSettings.load(app)
        // The spaces and the trailing comma check that entries are trimmed and empty ones dropped,
        // leaving exactly two packages.
        AppSettings.bypassApps = "com.a, com.b,"
        assertEquals(emptyList<String>(), AppSettings.bypassList())
        AppSettings.perApp = true
        assertEquals(listOf("com.a", "com.b"), AppSettings.bypassList())
    }

    @Test fun appLockOpensOnlyOnConfirmedCredential() {
        launch()
        click("Настройки")
        click("Блокировка при входе")
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val a = restart()
        assertTrue(has("Приложение заблокировано"))
        click("Разблокировать")
        var asked = shadowOf(a).nextStartedActivityForResult
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", asked.intent.action)
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        settle()
        assertTrue(has("Разблокировать") && !has("Подключить"))
        click("Разблокировать")
        // Each started activity can be taken only once, so the second unlock request is read
        // afresh before it is answered with OK.
        asked = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null)
        settle()
        assertTrue(has("Подключить"))
    }

    @Test fun startAsksForNotificationPermission() {
        val a = launch()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(a).lastRequestedPermission.requestedPermissions)
    }
}
