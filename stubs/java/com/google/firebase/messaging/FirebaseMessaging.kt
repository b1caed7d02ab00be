// Stand-in for Firebase Cloud Messaging's client API (com.google.firebase.messaging.
// FirebaseMessaging): only what the app calls, getInstance(), subscribeToTopic / unsubscribeFromTopic
// (Task<Void>) and token (Task<String>). Own code, written from the app's callers. Subscriptions
// are really kept, as FCM's server keeps them, in stubs.firebase.StubBackend; runs and tests list
// them with FirebaseMessaging.subscribedTopics() (or getInstance().subscribedTopics(), or
// StubBackend.subscribedTopics()). With
// StubBackend.online = false the calls fail (IOException "SERVICE_NOT_AVAILABLE") and nothing
// changes.
//
// Tasks: the work is done during the call and an already-completed Task is returned. Listeners
// added without an executor run later, posted to the main looper by play-services-tasks.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import stubs.firebase.StubBackend

class FirebaseMessaging private constructor() {

    /** Subscribes this device to [topic] ("/topics/" prefix allowed). A bad name throws at once. */
    fun subscribeToTopic(topic: String): Task<Void> = change(topic, true)

    fun unsubscribeFromTopic(topic: String): Task<Void> = change(topic, false)

    /** This device's registration token; made on first request (fails when offline and none yet). */
    val token: Task<String>
        get() = StubBackend.deviceToken()?.let { Tasks.forResult(it) }
            ?: Tasks.forException(java.io.IOException("SERVICE_NOT_AVAILABLE"))

    fun subscribedTopics(): Set<String> = StubBackend.subscribedTopics()

    private fun change(topic: String, subscribe: Boolean): Task<Void> {
        val name = topic.removePrefix(TOPIC_PREFIX)
        require(TOPIC_NAME.matches(name)) {
            "Invalid topic name: $topic does not match the allowed format [a-zA-Z0-9-_.~%]{1,900}"
        }
        return try {
            StubBackend.subscribe(name, subscribe)
            Tasks.forResult(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    companion object {
        private const val TOPIC_PREFIX = "/topics/"
        private val TOPIC_NAME = Regex("[a-zA-Z0-9\\-_.~%]{1,900}")
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance

        /** The topics this device is subscribed to (for runs and tests; Java: FirebaseMessaging.Companion). */
        fun subscribedTopics(): Set<String> = StubBackend.subscribedTopics()
    }
}
