package ru.sellavik.vpn

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import android.view.MotionEvent
import org.robolectric.Shadows.shadowOf

class PickerTest : AppTest() {
    private fun install(label: String, pkg: String) {
        val ri = ResolveInfo().apply {
            nonLocalizedLabel = label
            activityInfo = ActivityInfo().apply {
                packageName = pkg; name = "$pkg.Main"; applicationInfo = ApplicationInfo().apply { packageName = pkg }
            }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri)
    }

    private fun tun() = JSONObject(started.last().getStringExtra(NLService.EXTRA_CONFIG)!!).getJSONArray("inbounds").getJSONObject(0)

    @Test fun pickedAppsAreSavedAndBypassTheTunnelOnlyWhilePerAppIsOn() {
        install("Zeta", "com.z"); install("alpha", "com.a"); install("Mid", "com.m")
        ServerSocket(0).use { up ->
            subscription(vless("A", up.localPort))
            launch()
            waitFor("A")
            click("Настройки")
            click("Не пускать выбранные приложения через VPN")
            click("Выбрать приложения")
            waitFor("Исключения")
            waitFor("Zeta")
            assertEquals(listOf("alpha", "Mid", "Zeta"), texts().filter { it in setOf("alpha", "Mid", "Zeta") })
            click("alpha"); click("Zeta"); click("alpha")
            assertEquals(listOf("com.z"), AppSettings.bypassList())
            click("Назад", nth = 1)
            waitFor("Выбрать приложения (1)")
            click("Назад")
            click("Подключить")
            waitFor("Подключено · A")
            assertEquals("com.z", tun().getJSONArray("exclude_package").getString(0))
            click("Отключить")
            waitFor("Отключено")
            click("Настройки")
            click("Не пускать выбранные приложения через VPN")
            click("Назад")
            click("Подключить")
            waitFor("Подключено · A")
            assertFalse(tun().has("exclude_package"))
        }
    }

    @Test fun tapsDoNotReachTheSettingsBeneathThePicker() {
        launch()
        click("Настройки")
        click("Не пускать выбранные приложения через VPN")
        val check = clickable("Проверить").boundsInRoot.center
        click("Выбрать приложения")
        waitFor("Исключения")
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, check.x, check.y, 0))
        settle(20)
        assertFalse(has("Проверяю…") || has("Недоступен"))
    }
}
