// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging): the
// message FCM hands to the app's FirebaseMessagingService. Own code, written from what the app's
// messaging service needs: data (Map<String, String>), messageId, from, to, sentTime,
// collapseKey and a notification part that may be null. Runs build one from a data map (or get
// one from stubs.firebase.StubBackend.sendToTopic) and hand it to the service, doing FCM's part.
package com.google.firebase.messaging

import android.os.Bundle
import java.util.Collections
import java.util.UUID

class RemoteMessage @JvmOverloads constructor(
    data: Map<String, String>,
    val messageId: String? = "0:" + System.currentTimeMillis() + "%" + UUID.randomUUID().toString().take(8),
    val from: String? = null,
    val to: String? = null,
    val notification: Notification? = null,
    val sentTime: Long = System.currentTimeMillis(),
    val collapseKey: String? = null
) {
    val data: Map<String, String> = Collections.unmodifiableMap(LinkedHashMap(data))

    /** The display part of a notification message; null for data-only messages. */
    class Notification @JvmOverloads constructor(
        val title: String? = null,
        val body: String? = null,
        val channelId: String? = null,
        val tag: String? = null,
        val clickAction: String? = null
    )

    /** Packs this message into a Bundle (used for the service's start intent). */
    fun toBundle(): Bundle = Bundle().apply {
        putBundle(KEY_DATA, Bundle().apply { data.forEach { (k, v) -> putString(k, v) } })
        putString(KEY_ID, messageId)
        putString(KEY_FROM, from)
        putString(KEY_TO, to)
        putLong(KEY_SENT, sentTime)
        putString(KEY_COLLAPSE, collapseKey)
        notification?.let { n ->
            putBundle(KEY_NOTIFICATION, Bundle().apply {
                putString("title", n.title)
                putString("body", n.body)
                putString("channelId", n.channelId)
                putString("tag", n.tag)
                putString("clickAction", n.clickAction)
            })
        }
    }

    override fun toString() = "RemoteMessage(id=$messageId, from=$from, data=$data, notification=${notification?.title})"

    companion object {
        private const val KEY_DATA = "stubs.fcm.data"
        private const val KEY_ID = "stubs.fcm.message_id"
        private const val KEY_FROM = "stubs.fcm.from"
        private const val KEY_TO = "stubs.fcm.to"
        private const val KEY_SENT = "stubs.fcm.sent_time"
        private const val KEY_COLLAPSE = "stubs.fcm.collapse_key"
        private const val KEY_NOTIFICATION = "stubs.fcm.notification"

        /** Unpacks a message packed by [toBundle]. */
        @JvmStatic
        fun fromBundle(bundle: Bundle): RemoteMessage {
            val dataBundle = bundle.getBundle(KEY_DATA)
            val data = LinkedHashMap<String, String>()
            dataBundle?.keySet()?.forEach { k -> dataBundle.getString(k)?.let { data[k] = it } }
            val n = bundle.getBundle(KEY_NOTIFICATION)?.let {
                Notification(it.getString("title"), it.getString("body"), it.getString("channelId"),
                    it.getString("tag"), it.getString("clickAction"))
            }
            return RemoteMessage(
                data,
                messageId = bundle.getString(KEY_ID),
                from = bundle.getString(KEY_FROM),
                to = bundle.getString(KEY_TO),
                notification = n,
                sentTime = bundle.getLong(KEY_SENT, System.currentTimeMillis()),
                collapseKey = bundle.getString(KEY_COLLAPSE)
            )
        }
    }
}
