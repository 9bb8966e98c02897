/*
 * Handles PackageInstaller status broadcasts for an update. It opens the system confirmation
 * screen when user action is needed and stays quiet on success. It reports cancellation or failure
 * to a running MainActivity, with a toast on failure.
 */
package ru.evrinor.qchat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast
import org.json.JSONObject

class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra reads as STATUS_FAILURE and takes the failure branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // API 33 added the typed getParcelableExtra, and older versions need the
                // deprecated call.
                val confirm = if (Build.VERSION.SDK_INT >= 33)
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    // NEW_TASK is needed because a receiver context is not an activity. A failed
                    // launch shows the update-failed toast.
                    try { context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    catch (_: Exception) { Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show() }
                }
            }
            PackageInstaller.STATUS_SUCCESS -> Unit
            // Cancellation reports ok false with cancelled true and shows no toast.
            PackageInstaller.STATUS_FAILURE_ABORTED -> MainActivity.current?.bridgeEvent("update-result", JSONObject().put("ok", false).put("cancelled", true))
            else -> {
                Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show()
                MainActivity.current?.bridgeEvent("update-result", JSONObject().put("ok", false))
            }
        }
    }
}
