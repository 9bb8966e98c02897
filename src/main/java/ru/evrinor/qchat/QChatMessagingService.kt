/*
 * Forwards push traffic: the JSON in data key p goes to Notifications.show, and a running
 * MainActivity hears of new tokens and incoming calls.
 */
package ru.evrinor.qchat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class QChatMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        MainActivity.current?.bridgeEvent("push-token-changed", null)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val raw = message.data["p"] ?: return
        // Malformed JSON is dropped without a notification.
        val payload = try { JSONObject(raw) } catch (_: Exception) { return }
        Notifications.show(applicationContext, payload)
        if (payload.optString("type") == "call") MainActivity.current?.bridgeEvent("call-push", null)
    }
}
