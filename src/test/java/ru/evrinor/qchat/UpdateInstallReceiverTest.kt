/*
 * Robolectric tests call UpdateInstallReceiver.onReceive directly with PackageInstaller status
 * intents and check three outputs: an activity started from the application context, a toast, and
 * an event bridged into a MainActivity started before each test. That activity must exist, because
 * bridged results are read from its WebView's last evaluated script.
 */
package ru.evrinor.qchat

import android.content.Intent
import android.content.pm.PackageInstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateInstallReceiverTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    /**
     * A null status leaves EXTRA_STATUS out entirely; the confirm intent travels in EXTRA_INTENT.
     */
    private fun deliver(status: Int?, confirm: Intent? = null) = UpdateInstallReceiver().onReceive(context,
        Intent().apply {
            if (status != null) putExtra(PackageInstaller.EXTRA_STATUS, status)
            if (confirm != null) putExtra(Intent.EXTRA_INTENT, confirm)
        })

    private fun event() = page(activity).lastEvaluatedJavascript

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    }

    @Test
    fun pendingUserActionStartsConfirmOrToastsWhenItCannot() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        deliver(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        val started = shadowOf(context).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // The receiver starts it from an application context, so NEW_TASK must be set; the mask
        // ignores any other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertNull(ShadowToast.getTextOfLatestToast())
        // From here on, starting an activity fails as if nothing resolves the intent, which the
        // test expects to end in the failure toast.
        shadowOf(context).checkActivities(true)
        deliver(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        assertEquals("Не удалось установить обновление", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun resultsReachThePage() {
        // Success bridges nothing and shows no toast, so the last evaluated script stays null.
        deliver(PackageInstaller.STATUS_SUCCESS)
        assertNull(event())
        assertNull(ShadowToast.getTextOfLatestToast())
        // The test expects an aborted install to be reported to the page as cancelled, with no
        // toast.
        deliver(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals(true, event().contains("\"data\":{\"ok\":false,\"cancelled\":true}"))
        assertNull(ShadowToast.getTextOfLatestToast())
        // Any other failure reports ok false and also shows the toast.
        deliver(PackageInstaller.STATUS_FAILURE_CONFLICT)
        assertEquals(true, event().contains("\"data\":{\"ok\":false}"))
        assertEquals("Не удалось установить обновление", ShadowToast.getTextOfLatestToast())
        // Clears the toast so the next assertion sees a new one, not the earlier toast with the
        // same text.
        ShadowToast.reset()
        // A missing status is treated as a failure and shows the toast.
        deliver(null)
        assertEquals("Не удалось установить обновление", ShadowToast.getTextOfLatestToast())
    }
}
