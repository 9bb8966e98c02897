/*
 * Builds and posts the app's native notifications from push payloads, and supplies the persistent
 * keep-alive notification. ensureChannels registers four channels and runs before every post, so
 * the channels exist whichever path runs first. show reads a JSON payload, picks a branch by its
 * type and derives a stable id from a call key or conversation key. It attaches a tap intent from
 * openIntent that reopens MainActivity at a sanitized route. Calls and messages are skipped while
 * MainActivity.visible is true, but a call-end still cancels the ringing call.
 */
package ru.evrinor.qchat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

/**
 * Нативные уведомления.
 *
 * Если экран уже на виду (MainActivity.visible) — звонки и сообщения
 * не поднимаем, веб и так показывает их в чате.
 */
object Notifications {
    /**
     * Android keeps a channel's importance, sound and vibration as they were first registered, so
     * edits below reach existing installs only under a new id.
     */
    const val CHANNEL_MESSAGES = "messages"
    const val CHANNEL_MESSAGES_SILENT = "messages_silent"
    const val CHANNEL_CALLS = "calls"
    const val CHANNEL_KEEP_ALIVE = "keepalive"

    /**
     * Extra keys that openIntent puts on the MainActivity intent: the sanitized route and the kind
     * of notification that was tapped.
     */
    const val EXTRA_PATH = "qchat.path"
    const val EXTRA_KIND = "qchat.kind"

    /**
     * Fixed request code for the keep-alive tap intent. Message and call intents use idFor values
     * instead.
     */
    const val KEEP_ALIVE_ID = 7000

    fun ensureChannels(context: Context) {
        // Without a NotificationManager no channel is created and the method returns silently.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return

        // IMPORTANCE_HIGH — иначе heads-up баннер не поднимается.
        val messages = NotificationChannel(
            CHANNEL_MESSAGES, context.getString(R.string.channel_messages),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            enableVibration(true)
            // Timings are delay, on, off, on in milliseconds: start at once, buzz 120 ms, pause 70
            // ms, buzz 120 ms.
            vibrationPattern = longArrayOf(0, 120, 70, 120)
        }
        // Messages flagged silent land on this low-importance channel and appear without sound or
        // a heads-up banner.
        val messagesSilent = NotificationChannel(
            CHANNEL_MESSAGES_SILENT, context.getString(R.string.channel_messages_silent),
            NotificationManager.IMPORTANCE_LOW
        )
        val calls = NotificationChannel(
            CHANNEL_CALLS, context.getString(R.string.channel_calls),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            // Calls ring with the device's default ringtone, tagged with ringtone usage.
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            enableVibration(true)
            // Three 400 ms pulses separated by 200 ms gaps, starting immediately.
            vibrationPattern = longArrayOf(0, 400, 200, 400, 200, 400)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        // Канал фоновой поддержки соединения — беззвучный и свёрнутый.
        val keepAlive = NotificationChannel(
            CHANNEL_KEEP_ALIVE, context.getString(R.string.channel_keepalive),
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            setShowBadge(false)
        }
        // Registering existing ids again does not duplicate channels, so show and
        // keepAliveNotification can call this every time.
        manager.createNotificationChannels(listOf(messages, messagesSilent, calls, keepAlive))
    }

    private fun openIntent(context: Context, path: String, kind: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP hands the intent to a running MainActivity instead of
            // stacking a new copy. NEW_TASK permits the launch from a non-activity context.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(EXTRA_PATH, QChatConfig.safePath(path))
            putExtra(EXTRA_KIND, kind)
        }
        // These PendingIntents differ only by requestCode. Each notification passes its own id so
        // its extras are not overwritten, and FLAG_UPDATE_CURRENT refreshes the extras when an id
        // is reused.
        return PendingIntent.getActivity(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Стабильный положительный id уведомления по ключу. */
    private fun idFor(key: String): Int = (key.hashCode() and 0x3FFFFFFF) + 1

    fun show(context: Context, payload: JSONObject) {
        ensureChannels(context)
        val manager = NotificationManagerCompat.from(context)
        // With notifications turned off for the app no branch runs, so call-end cancels nothing
        // either.
        if (!manager.areNotificationsEnabled()) return

        val type = payload.optString("type", "message")
        // The title is cut to 140 characters, and a missing or blank title falls back to the app
        // name.
        val title = payload.optString("title").take(140).ifBlank { context.getString(R.string.app_name) }
        val path = payload.optString("url", "/#chat")
        val senderId = payload.optString("senderId")
        val groupId = payload.optString("groupId")
        // Missing keys read as empty strings, so every call without a callKey gets the id for
        // "call:" and they share one notification.
        val callKey = payload.optString("callKey")

        // Экран уже на виду — веб сам покажет баннер/рингтон.
        val visible = MainActivity.visible

        // visible is read once before branching, and a return inside a branch exits show. A
        // SecurityException while posting is swallowed and that post is dropped.
        try {
            when (type) {
                "call" -> {
                    if (visible) return
                    // call-end builds the same key, so it cancels exactly this notification. idFor
                    // masks the hash to 30 bits and adds one, giving 1 to 1073741824; a hash of -1
                    // maps to 1073741824.
                    val id = idFor("call:$callKey")
                    val open = openIntent(context, path, "call", id)
                    // The full-screen intent lets the call open over the lock screen. The
                    // notification removes itself after 45 s, and a tap opens the chat and cancels
                    // it.
                    val notification = NotificationCompat.Builder(context, CHANNEL_CALLS)
                        .setSmallIcon(R.drawable.ic_stat_qchat)
                        .setContentTitle(title)
                        .setContentText(payload.optString("body").ifBlank { context.getString(R.string.tap_to_answer) })
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentIntent(open)
                        .setFullScreenIntent(open, true)
                        .setOngoing(true)
                        .setAutoCancel(true)
                        .setTimeoutAfter(45_000)
                        .build()
                    manager.notify(id, notification)
                }
                "call-end" -> {
                    // The cancel runs even while the screen is visible, so a ringing notification
                    // is cleared once the call ends.
                    manager.cancel(idFor("call:$callKey"))
                    // Only a missed outcome posts a follow-up, on the vibrating messages channel,
                    // under its own missed: id.
                    if (payload.optString("outcome") == "missed" && !visible) {
                        val missedId = idFor("missed:$callKey")
                        val notification = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                            .setSmallIcon(R.drawable.ic_stat_qchat)
                            .setContentTitle(title)
                            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                            .setContentIntent(openIntent(context, path, "call-end", missedId))
                            .setAutoCancel(true)
                            .build()
                        manager.notify(missedId, notification)
                    }
                }
                else -> {
                    if (visible) return
                    // Group id wins over sender id, so groupId 5 with senderId 9 keys as g:5. The
                    // same key gives the same id, and a new message replaces the conversation's
                    // previous notification.
                    val key = when {
                        groupId.isNotBlank() -> "g:$groupId"
                        senderId.isNotBlank() -> "u:$senderId"
                        else -> "qchat"
                    }
                    val id = idFor("message:$key")
                    val channel = if (payload.optBoolean("silent", false)) CHANNEL_MESSAGES_SILENT else CHANNEL_MESSAGES
                    val notification = NotificationCompat.Builder(context, channel)
                        .setSmallIcon(R.drawable.ic_stat_qchat)
                        .setContentTitle(title)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(openIntent(context, path, "message", id))
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(false)
                        .build()
                    manager.notify(id, notification)
                }
            }
        } catch (_: SecurityException) {
        }
    }

    /**
     * Ongoing, minimum-priority notification whose tap opens /#chat with KEEP_ALIVE_ID as the
     * request code.
     */
    fun keepAliveNotification(context: Context): Notification {
        ensureChannels(context)
        return NotificationCompat.Builder(context, CHANNEL_KEEP_ALIVE)
            .setSmallIcon(R.drawable.ic_stat_qchat)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.keepalive_text))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setContentIntent(openIntent(context, "/#chat", "keepalive", KEEP_ALIVE_ID))
            .build()
    }
}
