/*
 * Translates Russian interface strings into English at display time, but only while
 * AppSettings.lang equals "en"; in any other language the text passes through unchanged. Each call
 * to t reads the setting again, so a language switch applies to the next lookup without reloading
 * anything. Lookup runs in a fixed order: an exact phrase table, then leading prefixes whose
 * remainder is translated recursively, then anchored regular expressions that rebuild the sentence
 * around captured values. A string that no stage recognizes is returned as given.
 */
package ru.sellavik.vpn

/**
 * English UI translation. Russian is the source language; when the English language is
 * selected, known strings, prefixes and patterns are translated.
 */
object L {
    /**
     * Keys must equal the displayed Russian text character for character, including guillemets, em
     * dashes, ellipsis characters and trailing spaces such as in "скачиваю ". The lookup is a
     * plain map get with no trimming or case folding.
     */
    private val EN = mapOf(
        "Сервер" to "Server",
        "WebSocket · запасной, если Reality режут" to "WebSocket · fallback if Reality is blocked",
        "Hysteria2 · UDP, с обфускацией" to "Hysteria2 · UDP, obfuscated",
        "HTTPUpgrade · выглядит как обычный HTTP" to "HTTPUpgrade · looks like plain HTTP",
        "Проверяю связь…" to "Checking connection…",
        "Сервер не пропускает трафик" to "Server passes no traffic",
        "Reality · основной, быстрее" to "Reality · primary, faster",
        "Подключено" to "Connected",
        "Отключено" to "Disconnected",
        "Серверы не загрузились" to "Servers failed to load",
        "Нет связи с сервером" to "No connection to server",
        "Подтвердите личность" to "Confirm your identity",
        "Личный сервер · Нидерланды" to "Personal server · Netherlands",
        "Обновить" to "Refresh",
        "Ошибка подключения" to "Connection error",
        "Выключено" to "Off",
        "Нет соединения" to "No connection",
        "СЕРВЕРЫ" to "SERVERS",
        "Загружаю серверы…" to "Loading servers…",
        "Reality — основной путь. Переключение на WebSocket — если Reality перестанет подключаться." to "Reality is the primary route. Switch to WebSocket if Reality stops connecting.",
        "Выбранный сервер не отвечает — попробуй «Нидерланды» на WebSocket." to "Selected server is not responding — try “Netherlands” over WebSocket.",
        "Reality быстрее и незаметнее — держи его основным. WebSocket — запасной, когда оператор режет Reality или падает пинг." to "Reality is faster and stealthier — keep it primary. WebSocket is the fallback when your ISP blocks Reality or ping spikes.",
        "Отключить" to "Disconnect",
        "Сменить сервер" to "Switch server",
        "Подключить" to "Connect",
        "твой сервер · без рекламы и подписок" to "your server · no ads, no subscriptions",
        "Настройки" to "Settings",
        "Выбрана" to "Selected",
        "ОБНОВЛЕНИЕ" to "UPDATE",
        "Обновления проверяются вручную" to "Updates are checked manually",
        "У вас последняя версия" to "You have the latest version",
        "Проверяю…" to "Checking…",
        "Проверить" to "Check",
        "Не удалось скачать обновление" to "Failed to download update",
        "Открываю установщик…" to "Opening installer…",
        "Скачиваю…" to "Downloading…",
        "Установить" to "Install",
        "Скачивание обновления" to "Downloading update",
        "ОФОРМЛЕНИЕ" to "APPEARANCE",
        "Тема" to "Theme",
        "Применяется сразу и запоминается" to "Applies instantly and is saved",
        "Акцент" to "Accent",
        "Монохром" to "Monochrome",
        "Синий" to "Blue",
        "ПОВЕДЕНИЕ" to "BEHAVIOR",
        "Автоподключение" to "Auto-connect",
        "Включать VPN при открытии приложения" to "Turn on VPN when app opens",
        "Показывать IP" to "Show IP",
        "Внешний адрес в статусе соединения" to "External address in connection status",
        "Пинг серверов" to "Server ping",
        "Замер задержки на главной" to "Measure latency on main screen",
        "Авто-выбор сервера" to "Auto-select server",
        "Выбирать самый быстрый по пингу" to "Pick the fastest by ping",
        "Блокировка при входе" to "Lock on launch",
        "Спрашивать отпечаток или PIN при открытии" to "Ask for fingerprint or PIN on open",
        "РАЗДЕЛЬНОЕ ТУННЕЛИРОВАНИЕ" to "PER-APP TUNNELING",
        "Не пускать выбранные приложения через VPN" to "Bypass VPN for selected apps",
        "Они пойдут напрямую, мимо туннеля" to "They will connect directly, outside the tunnel",
        "Выбрать приложения" to "Choose apps",
        "Изменения применятся при следующем подключении" to "Changes apply on next connection",
        "СЕРВЕРЫ И ПРОВЕРКА" to "SERVERS & CHECK",
        "Обновить список" to "Refresh list",
        "Список пуст" to "List is empty",
        "не отвечает" to "no response",
        "Сбросить список серверов" to "Reset server list",
        "ДИАГНОСТИКА" to "DIAGNOSTICS",
        "Лог готов — выбери, куда отправить" to "Log is ready — choose where to send it",
        "Не удалось собрать лог" to "Failed to collect log",
        "Собираю лог…" to "Collecting log…",
        "Экспорт лога" to "Export log",
        "О ПРИЛОЖЕНИИ" to "ABOUT",
        "Личный VPN · Нидерланды · без рекламы и подписок" to "Personal VPN · Netherlands · no ads, no subscriptions",
        "Сбросить настройки приложения" to "Reset app settings",
        "Назад" to "Back",
        "Исключения" to "Exceptions",
        "Выбранные приложения пойдут мимо VPN" to "Selected apps will bypass the VPN",
        "Загружаю приложения…" to "Loading apps…",
        "Приложение заблокировано" to "App is locked",
        "Подтвердите личность, чтобы открыть Relay VPN" to "Confirm your identity to open Relay VPN",
        "Разблокировать" to "Unlock",
        "Отправить лог" to "Send log",
        "Графит" to "Graphite",
        "Полночь" to "Midnight",
        "Уголь" to "Ember",
        "Светлая" to "Light",
        "Нейтральный тёмный" to "Neutral dark",
        "Глубокий синий" to "Deep blue",
        "Тёплый графит" to "Warm charcoal",
        "Чистый чёрный" to "Pure black",
        "Дневная тема" to "Day theme",
        "Язык" to "Language",
        "Русский" to "Русский",
        "Нидерланды" to "Netherlands",
        "Нидерланды WS" to "Netherlands WS",
        "Нидерланды · WebSocket" to "Netherlands · WebSocket",
        "Обновить серверы" to "Refresh servers",
        "проверяю…" to "checking…",
        "последняя версия" to "latest version",
        "сервер обновлений недоступен" to "update server unavailable",
        "нет данных" to "no data",
        "скачиваю " to "downloading ",
        "проверяю задержку" to "checking latency"
    )

    /**
     * Each entry pairs a Russian lead-in with its English replacement. Only the lead-in is swapped
     * here, and t translates whatever follows it.
     */
    private val PREFIXES = listOf(
        "Подключено · " to "Connected · ",
        "Ошибка: " to "Error: ",
        "Недоступен · " to "Unavailable · ",
        "Доступна версия " to "Update available: ",
    )

    /**
     * Each pair holds an anchored pattern and a builder that drops the captured groups into an
     * English template without translating them. So "Нидерланды: 42 мс" becomes "Нидерланды: 42
     * ms", while "Серверов в списке: 12" becomes "Servers in list: 12".
     */
    private val REGEXES: List<Pair<Regex, (MatchResult) -> String>> = listOf(
        Regex("^Версия (.+) \\((\\d+)\\)$") to { m -> "Version ${m.groupValues[1]} (${m.groupValues[2]})" },
        Regex("^Скачиваю (.+)… (\\d+)% · (.+) МБ$") to { m -> "Downloading ${m.groupValues[1]}… ${m.groupValues[2]}% · ${m.groupValues[3]} MB" },
        Regex("^Скачиваю (.+)…$") to { m -> "Downloading ${m.groupValues[1]}…" },
        Regex("^(.+) МБ из ~60,5 МБ$") to { m -> "${m.groupValues[1]} MB of ~60.5 MB" },
        Regex("^Серверов в списке: (\\d+)$") to { m -> "Servers in list: ${m.groupValues[1]}" },
        Regex("^Выбрать приложения \\((\\d+)\\)$") to { m -> "Choose apps (${m.groupValues[1]})" },
        Regex("^(\\d+) мс$") to { m -> "${m.groupValues[1]} ms" },
        Regex("^(.+): не отвечает$") to { m -> "${m.groupValues[1]}: no response" },
        Regex("^(.+): (\\d+) мс$") to { m -> "${m.groupValues[1]}: ${m.groupValues[2]} ms" },
        Regex("^Нидерланды · канал (\\d+)$") to { m -> "Netherlands · channel ${m.groupValues[1]}" },
        Regex("^(.+) доступна$") to { m -> "update ${m.groupValues[1]} available" },
    )

    fun t(s: String?): String {
        // Null becomes an empty string before the language check, so callers get "" for null in
        // either language.
        if (s == null) return ""
        // Any value except exactly "en" keeps the Russian source. Empty input also returns here,
        // which ends the recursion when a prefix makes up the whole string.
        if (AppSettings.lang != "en" || s.isEmpty()) return s
        // Whole-phrase matches win over prefixes and patterns, so an entry like "Нидерланды WS" is
        // taken from the map before any rule could split it.
        EN[s]?.let { return it }
        // Prefixes are tried in list order with a case-sensitive startsWith, and the first hit
        // ends the search.
        for ((ru, en) in PREFIXES) if (s.startsWith(ru)) {
            // The remainder goes through the full chain again, so "Подключено · Нидерланды" yields
            // "Connected · " + t("Нидерланды") = "Connected · Netherlands". A remainder with no
            // matching rule stays in Russian after the English prefix. Each step strips a
            // non-empty prefix, so every recursive call gets a shorter string.
            return en + t(s.substring(ru.length))
        }
        // Patterns are checked in list order and the first full match is used, so the broad "(.+)
        // доступна" rule at the end applies only when nothing earlier fits.
        for ((regex, replace) in REGEXES) {
            // matchEntire needs the whole string to fit, so "Версия 1.2 (15)" matches but the same
            // text followed by extra words does not.
            val match = regex.matchEntire(s)
            // The builder's output is returned directly; for example "250 мс" matches "^(\d+) мс$"
            // and becomes "250 ms".
            if (match != null) return replace(match)
        }
        // Text that no table, prefix or pattern recognizes is shown in its original Russian.
        return s
    }
}
