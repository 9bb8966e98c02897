/*
 * Robolectric tests drive MainActivity through its lifecycle and read back what its WebView
 * recorded: the last loaded address, the last evaluated script and the client that decides page
 * links. Top-level helpers find the WebView, wrap it in its shadow, build the launcher intent and
 * clear the companion flags, and the other test classes use them too. Each test builds fresh
 * activities, so the reset must run first or an earlier test's visible flag and current activity
 * would leak in.
 */
package ru.evrinor.qchat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.lang.reflect.Proxy

/**
 * MainActivity hands its WebView straight to setContentView, so it is child 0 of
 * android.R.id.content; the cast fails if the layout ever wraps it.
 */
fun webOf(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** The page of a running MainActivity, as Robolectric records it. */
fun page(activity: Activity): ShadowWebView = shadowOf(webOf(activity))

/**
 * A home-screen launch carries no data and no path extra, so MainActivity falls back to its
 * default route.
 */
val launcher: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

/** MainActivity's companion outlives a test in Robolectric's sandbox, so each test starts it afresh. */
fun resetMainActivity() {
    MainActivity.visible = false
    MainActivity.current = null
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Runs before every test, since an activity left resumed by an earlier test would still hold
     * visible and current.
     */
    @Before
    fun reset() = resetMainActivity()

    @Test
    fun launcherOpensChatWhileVisibleAndCurrent() {
        // setup() runs create, start and resume, so onCreate has loaded the page and onResume has
        // set visible by the next line.
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        val activity = controller.get()
        // With no link and no path extra, the address is ORIGIN plus the default "/#chat" route.
        assertEquals(QChatConfig.ORIGIN + "/#chat", page(activity).lastLoadedUrl)
        assertTrue(webOf(activity).settings.javaScriptEnabled)
        assertTrue(MainActivity.visible)
        assertSame(activity, MainActivity.current)
        // Pausing clears only visible; current keeps the activity until it is destroyed.
        controller.pause()
        assertFalse(MainActivity.visible)
        // onDestroy clears current only because current still points at this same activity.
        controller.stop().destroy()
        assertNull(MainActivity.current)
    }

    @Test
    fun appLinksOpenTheirAddressAndOthersFallBack() {
        // Each call builds a new activity from a VIEW intent and returns the address it loaded.
        fun open(link: String) = page(Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()).lastLoadedUrl
        // The test treats app.example as the host QChatConfig accepts, so this link loads
        // verbatim, fragment included.
        assertEquals("https://app.example/#chat/42", open("https://app.example/#chat/42"))
        // Another host is not an app link, and with no path extra the fallback is the default
        // route.
        assertEquals(QChatConfig.ORIGIN + "/#chat", open("https://other.example/#chat/42"))
    }

    @Test
    fun pageLinksStayInsideOnlyForTheServer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        val client = page(activity).webViewClient
        // Drops any start left over from setup, so the null check below sees only what follow
        // causes.
        shadowOf(activity).clearNextStartedActivities()
        // WebResourceRequest is an interface; the proxy returns the parsed Uri for any method,
        // which is enough because the client reads only request.url.
        fun follow(link: String) = client.shouldOverrideUrlLoading(webOf(activity), Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(link) } as WebResourceRequest)
        // False lets the WebView load the link itself, and no intent is started.
        assertFalse(follow("https://app.example/#chat/1"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // True means the app took the link over and started a VIEW intent for the same address.
        assertTrue(follow("https://other.example/page"))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://other.example/page", outside.dataString)
    }

    @Test
    fun notificationTapOpensOrReachesMainActivityAtItsRoute() {
        val context = RuntimeEnvironment.getApplication()
        // The tap intent is read from the content PendingIntent of the one notification this
        // posts.
        Notifications.show(context, JSONObject().put("senderId", "9").put("url", "/#chat/9"))
        val notification = shadowOf(context.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals("message", tap.getStringExtra(Notifications.EXTRA_KIND))
        assertEquals(QChatConfig.ORIGIN + "/#chat/9",
            page(Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()).lastLoadedUrl)
        val running = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        // A copy of the tap whose path has a query, which safePath replaces with the default
        // route.
        running.newIntent(Intent(tap).putExtra(Notifications.EXTRA_PATH, "/#chat?x=1"))
        assertEquals(QChatConfig.ORIGIN + "/#chat", page(running.get()).lastLoadedUrl)
        // The unaltered tap, delivered through onNewIntent to the running activity, reaches the
        // same route as the cold start.
        running.newIntent(tap)
        assertEquals(QChatConfig.ORIGIN + "/#chat/9", page(running.get()).lastLoadedUrl)
    }

    @Test
    fun notificationPermissionIsAskedOnce() {
        val first = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(first).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(QChatConfig.askedNotifications(first))
        // The second activity finds the stored flag and requests nothing.
        val second = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        assertNull(shadowOf(second).lastRequestedPermission)
    }

    @Test
    fun bridgeEventFromAnyThreadReachesThePage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        // Called off the main thread, so runOnUiThread posts the script to the main looper instead
        // of running it.
        val worker = Thread { activity.bridgeEvent("update-result", JSONObject().put("ok", false)) }
        worker.start()
        worker.join()
        // Nothing is evaluated until the main looper runs the posted task.
        assertNull(page(activity).lastEvaluatedJavascript)
        shadowOf(Looper.getMainLooper()).idle()
        // detail is JSONObject's compact text, with name before data in insertion order and no
        // spaces.
        assertEquals("window.dispatchEvent(new CustomEvent('qchat', {detail: {\"name\":\"update-result\",\"data\":{\"ok\":false}}}))",
            page(activity).lastEvaluatedJavascript)
        // On the main thread runOnUiThread runs at once, so no idle is needed; null data becomes
        // JSONObject.NULL and prints as null.
        activity.bridgeEvent("push-token-changed", null)
        assertTrue(page(activity).lastEvaluatedJavascript.contains("\"data\":null"))
    }
}
