/*
 * Robolectric tests feed QChatMessagingService RemoteMessages whose JSON payload sits under the
 * data key "p" and check what reaches the notification manager and the running page. Outcomes
 * depend on MainActivity's companion: the tests expect a visible page to suppress messages and
 * calls, while a running but paused page still receives bridged events. The reset before each test
 * and the order of steps inside a test therefore matter, since an activity built midway changes
 * how later pushes are handled. Notifications' channels and keep-alive notification are checked
 * here too.
 */
package ru.evrinor.qchat

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.RingtoneManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QChatMessagingServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val system = context.getSystemService(NotificationManager::class.java)!!
    private val manager = shadowOf(system)
    /**
     * setupService runs the service's onCreate, and this one instance handles every push in a
     * test.
     */
    private val service = Robolectric.setupService(QChatMessagingService::class.java)

    /**
     * A null json builds a message with no "p" entry at all, to cover the missing-payload case.
     */
    private fun push(json: String?) = service.onMessageReceived(RemoteMessage.Builder("qchat").apply {
        if (json != null) addData("p", json)
    }.build())

    private fun titles() = manager.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    /** A MainActivity that is running but, once paused, not visible. */
    private fun running(visible: Boolean) = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        .apply { if (!visible) pause() }.get()

    @Before
    fun reset() = resetMainActivity()

    @Test
    fun serviceIsFoundByMessagingEvent() {
        // Resolves this package's services for the Firebase MESSAGING_EVENT action; exactly one
        // must match.
        val found = context.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName), 0)
        assertEquals(QChatMessagingService::class.java.name, found.single().serviceInfo.name)
    }

    @Test
    fun messagePushPostsOnePerConversation() {
        push("""{"title":"Аня","groupId":"5","senderId":"9"}""")
        // Shares groupId 5 with the first push, so it replaces that notification even though the
        // sender differs.
        push("""{"title":"Аня снова","groupId":"5","senderId":"7"}""")
        // No groupId here, so it is keyed by sender 9 and stays separate from the group 5
        // notification, leaving three in all.
        push("""{"title":"Боря","senderId":"9"}""")
        // The test expects a blank title to fall back to "QChat" and silent:true to select the
        // messages_silent channel.
        push("""{"title":" ","silent":true}""")
        assertEquals(listOf("Аня снова", "Боря", "QChat"), titles())
        assertEquals(listOf("messages", "messages", "messages_silent"), manager.allNotifications.map { it.channelId })
        // Neither unparsable JSON nor a missing payload posts anything, so the count stays at
        // three.
        push("{not json")
        push(null)
        assertEquals(3, manager.allNotifications.size)
    }

    @Test
    fun visiblePageSuppressesMessagesAndCalls() {
        // setup leaves the activity resumed, so visible is true for both pushes.
        running(visible = true)
        push("""{"title":"Аня"}""")
        push("""{"type":"call","callKey":"c1"}""")
        assertTrue(manager.allNotifications.isEmpty())
    }

    @Test
    fun callPushRingsAndTellsRunningPage() {
        val activity = running(visible = false)
        // With the page paused, the call both rings and is bridged to the page as a call-push
        // event.
        push("""{"type":"call","callKey":"c1","title":"Боря"}""")
        val call = manager.allNotifications.single()
        assertEquals("calls", call.channelId)
        assertNotNull(call.fullScreenIntent)
        // The test expects the call notification to dismiss itself after 45 seconds.
        assertEquals(45_000L, call.timeoutAfter)
        assertEquals("Нажмите, чтобы ответить", call.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(page(activity).lastEvaluatedJavascript.contains("\"name\":\"call-push\""))
    }

    @Test
    fun callEndCancelsEvenWhileVisibleAndMissedFollowsOnlyHidden() {
        // Both calls arrive before any activity exists, so neither is suppressed.
        push("""{"type":"call","callKey":"c1"}""")
        push("""{"type":"call","callKey":"c2"}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        // The page is visible, yet call-end still cancels c1; no missed-call notice follows, so
        // only c2 remains.
        push("""{"type":"call-end","callKey":"c1","outcome":"missed"}""")
        assertEquals(1, manager.allNotifications.size)
        activity.pause()
        // Once the page is paused, c2's ringing notification goes and a single missed-call notice
        // with the push's title remains.
        push("""{"type":"call-end","callKey":"c2","outcome":"missed","title":"Пропущен"}""")
        assertEquals(listOf("Пропущен"), titles())
        assertEquals(Notification.CATEGORY_MISSED_CALL, manager.allNotifications.single().category)
    }

    @Test
    fun newTokenTellsRunningPage() {
        val activity = running(visible = false)
        // The paused page still receives push-token-changed.
        service.onNewToken("token")
        assertTrue(page(activity).lastEvaluatedJavascript.contains("\"name\":\"push-token-changed\""))
    }

    @Test
    fun disabledNotificationsPostAndCancelNothing() {
        push("""{"type":"call","callKey":"c1"}""")
        // Turned off after the call posted, so the later message and call-end change nothing: even
        // the cancel is skipped.
        manager.setNotificationsEnabled(false)
        push("""{"title":"Аня"}""")
        push("""{"type":"call-end","callKey":"c1"}""")
        assertEquals(1, manager.allNotifications.size)
        assertEquals("calls", manager.allNotifications.single().channelId)
    }

    @Test
    fun channelsAreRegisteredWithTheirBehaviour() {
        Notifications.ensureChannels(context)
        val messages = system.getNotificationChannel("messages")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, messages.importance)
        assertArrayEquals(longArrayOf(0, 120, 70, 120), messages.vibrationPattern)
        assertEquals(NotificationManager.IMPORTANCE_LOW, system.getNotificationChannel("messages_silent").importance)
        val calls = system.getNotificationChannel("calls")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, calls.importance)
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), calls.sound)
        assertArrayEquals(longArrayOf(0, 400, 200, 400, 200, 400), calls.vibrationPattern)
        assertEquals(NotificationManager.IMPORTANCE_MIN, system.getNotificationChannel("keepalive").importance)
        // Exactly four channels, so adding one without updating this count fails the test.
        assertEquals(4, system.notificationChannels.size)
    }

    @Test
    fun keepAliveNotificationIsOngoingAndOpensChat() {
        // The keep-alive notification is only built here, not posted.
        val notification = Notifications.keepAliveNotification(context)
        assertEquals("keepalive", notification.channelId)
        // FLAG_ONGOING_EVENT keeps it from being swiped away.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(Notification.PRIORITY_MIN, @Suppress("DEPRECATION") notification.priority)
        // A tap opens the default chat route.
        assertEquals("/#chat", shadowOf(notification.contentIntent).savedIntent.getStringExtra(Notifications.EXTRA_PATH))
    }
}
