/*
 * Holds the server origin and host used to recognise app links, and sanitizes routes for launch
 * intents. It also stores three boolean flags in the private qchat preferences file. All flags
 * default to false, and the hint and notification-ask flags can only be set to true here.
 */
package ru.evrinor.qchat

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

/** Адрес сервера и локальные настройки приложения. */
object QChatConfig {
    val ORIGIN: String = "https://app.example".trimEnd('/')
    val HOST: String = Uri.parse(ORIGIN).host.orEmpty()

    /**
     * Only https links to HOST on the default port pass, where -1 means no port was given.
     */
    fun isQChatUri(uri: Uri?): Boolean =
        uri != null && uri.scheme == "https" &&
            uri.host.equals(HOST, ignoreCase = true) &&
            (uri.port == -1 || uri.port == 443)

    /** Пропускает только пути вида /#маршрут, иначе — /#chat. */
    fun safePath(path: String?): String {
        val value = path.orEmpty()
        // The route after /# must be 1 to 120 letters, digits, slashes, underscores or hyphens:
        // /#chat/42 passes, while /#chat?x=1 and null both give /#chat.
        if (value.matches(Regex("^/#[A-Za-z0-9/_-]{1,120}$"))) return value
        return "/#chat"
    }

    private const val PREFS = "qchat"
    private const val KEY_KEEP_ALIVE = "keepAlive"
    private const val KEY_HINT_SHOWN = "backgroundHintShown"
    private const val KEY_ASKED_NOTIFICATIONS = "askedNotifications"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun keepAlive(context: Context): Boolean = prefs(context).getBoolean(KEY_KEEP_ALIVE, false)

    fun setKeepAlive(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_KEEP_ALIVE, on).apply()
    }

    fun hintShown(context: Context): Boolean = prefs(context).getBoolean(KEY_HINT_SHOWN, false)

    fun setHintShown(context: Context) {
        prefs(context).edit().putBoolean(KEY_HINT_SHOWN, true).apply()
    }

    fun askedNotifications(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ASKED_NOTIFICATIONS, false)

    fun setAskedNotifications(context: Context) {
        prefs(context).edit().putBoolean(KEY_ASKED_NOTIFICATIONS, true).apply()
    }
}
