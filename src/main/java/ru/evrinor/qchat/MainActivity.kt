/*
 * The app's only screen: a WebView with the chat at QChatConfig.ORIGIN. It opens app links and
 * notification taps, asks once for the notification permission, and hands native events to the
 * page.
 */
package ru.evrinor.qchat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/** Экран чата: веб-приложение в WebView. */
class MainActivity : Activity() {
    companion object {
        /** True from onResume to onPause: the page then shows calls and messages itself. */
        var visible = false

        /** The created activity, cleared in its own onDestroy. */
        var current: MainActivity? = null
    }

    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = this
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            // Links to the server stay inside, any other opens outside the app.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (QChatConfig.isQChatUri(request.url)) return false
                startActivity(Intent(Intent.ACTION_VIEW, request.url))
                return true
            }
        }
        setContentView(web)
        open(intent)
        if (Build.VERSION.SDK_INT >= 33 && !QChatConfig.askedNotifications(this)) {
            QChatConfig.setAskedNotifications(this)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        open(intent)
    }

    /** An app link opens its own address, anything else the route of a notification tap. */
    private fun open(intent: Intent) {
        val link = intent.data
        web.loadUrl(
            if (QChatConfig.isQChatUri(link)) link.toString()
            else QChatConfig.ORIGIN + QChatConfig.safePath(intent.getStringExtra(Notifications.EXTRA_PATH))
        )
    }

    override fun onResume() {
        super.onResume()
        visible = true
    }

    override fun onPause() {
        visible = false
        super.onPause()
    }

    override fun onDestroy() {
        if (current === this) current = null
        super.onDestroy()
    }

    /** Dispatches a "qchat" event on window whose detail holds the name and the data. */
    fun bridgeEvent(name: String, data: JSONObject?) {
        val detail = JSONObject().put("name", name).put("data", data ?: JSONObject.NULL)
        runOnUiThread { web.evaluateJavascript("window.dispatchEvent(new CustomEvent('qchat', {detail: $detail}))", null) }
    }
}
