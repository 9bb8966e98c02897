/*
 * Robolectric tests fix QChatConfig's contract: which notification paths safePath lets through,
 * which URIs count as the server, and how three flags are stored in the private "qchat"
 * preferences.
 */
package ru.evrinor.qchat

import android.content.Context
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QChatConfigTest {
    @Test
    fun safePathPassesOnlyShortHashRoutes() {
        assertEquals("/#chat/42", QChatConfig.safePath("/#chat/42"))
        assertEquals("/#" + "a".repeat(120), QChatConfig.safePath("/#" + "a".repeat(120)))
        // Each falls back to "/#chat": null, a bare "/#", a query, a full URL, and a route one
        // character longer than the 120 accepted above.
        for (bad in listOf(null, "/#", "/#chat?x=1", "https://x/#chat", "/#" + "a".repeat(121)))
            assertEquals("/#chat", QChatConfig.safePath(bad))
    }

    @Test
    fun isQChatUriPassesOnlyHttpsServerOnDefaultPort() {
        // Host matching ignores case, and an explicit :443 counts as the default HTTPS port.
        for (good in listOf("https://app.example/#chat", "https://APP.example:443/x"))
            assertTrue(good, QChatConfig.isQChatUri(Uri.parse(good)))
        assertFalse(QChatConfig.isQChatUri(null))
        // Rejected: plain http, another port, a host that only begins with the server's name, and
        // the name appearing only in the path.
        for (bad in listOf("http://app.example/", "https://app.example:8443/", "https://app.example.evil/", "https://evil/app.example"))
            assertFalse(bad, QChatConfig.isQChatUri(Uri.parse(bad)))
    }

    @Test
    fun flagsAreKeptInPrivateQChatPreferences() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("qchat", Context.MODE_PRIVATE)
        // On a fresh preference file all three flags read false.
        assertFalse(QChatConfig.keepAlive(context) || QChatConfig.hintShown(context) || QChatConfig.askedNotifications(context))
        QChatConfig.setKeepAlive(context, true)
        QChatConfig.setHintShown(context)
        QChatConfig.setAskedNotifications(context)
        // prefs.all shows the exact stored keys, so renaming a key would stop already saved values
        // from being read.
        assertEquals(mapOf("keepAlive" to true, "backgroundHintShown" to true, "askedNotifications" to true), prefs.all)
        // Turning keepAlive off leaves the two one-shot flags set.
        QChatConfig.setKeepAlive(context, false)
        assertFalse(QChatConfig.keepAlive(context))
        assertTrue(QChatConfig.hintShown(context) && QChatConfig.askedNotifications(context))
    }
}
