// Stand-in for Google Analytics for Firebase's client API (com.google.firebase.analytics.
// FirebaseAnalytics): only what the app calls, getInstance(context), logEvent(name, Bundle?),
// setUserId(id) and setUserProperty(name, value). Own code, written from the app's callers
// (ua/brilelia/analytics/Analytics.kt). Nothing is sent anywhere: events and user data are
// recorded in memory for runs and tests (loggedEvents(), userId(), userProperties()); names that
// break the naming rule (letter first, then letters, digits, '_'; reserved prefixes) are dropped
// with a warning in the log. stubs.firebase.StubBackend.reset() clears the records.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.Collections

class FirebaseAnalytics private constructor() {

    /** One logged event; [params] is a copy of the Bundle taken when it was logged. */
    data class LoggedEvent(val name: String, val params: Map<String, Any?>)

    fun logEvent(name: String, params: Bundle?) {
        if (!validName(name, 40)) {
            Log.w(TAG, "Event dropped, invalid name: $name")
            return
        }
        val copy = LinkedHashMap<String, Any?>()
        params?.keySet()?.forEach { key ->
            @Suppress("DEPRECATION")
            copy[key] = params.get(key)
        }
        synchronized(lock) { events.add(LoggedEvent(name, Collections.unmodifiableMap(copy))) }
    }

    /** A null id clears the user id. */
    fun setUserId(id: String?) {
        synchronized(lock) { userId = id }
    }

    /** A null value clears the property. */
    fun setUserProperty(name: String, value: String?) {
        if (!validName(name, 24)) {
            Log.w(TAG, "User property dropped, invalid name: $name")
            return
        }
        synchronized(lock) {
            if (value == null) userProperties.remove(name) else userProperties[name] = value
        }
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val lock = Any()
        private val instance = FirebaseAnalytics()
        private val events = ArrayList<LoggedEvent>()
        private val userProperties = LinkedHashMap<String, String>()
        private var userId: String? = null
        private val NAME = Regex("[a-zA-Z][a-zA-Z0-9_]*")
        private val RESERVED_PREFIXES = listOf("firebase_", "google_", "ga_")

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance

        /** Every event logged so far, oldest first. */
        @JvmStatic
        fun loggedEvents(): List<LoggedEvent> = synchronized(lock) { ArrayList(events) }

        @JvmStatic
        fun userId(): String? = synchronized(lock) { userId }

        @JvmStatic
        fun userProperties(): Map<String, String> = synchronized(lock) { LinkedHashMap(userProperties) }

        /** Forgets all recorded events and user data. */
        @JvmStatic
        fun resetRecords() {
            synchronized(lock) {
                events.clear()
                userProperties.clear()
                userId = null
            }
        }

        private fun validName(name: String, maxLength: Int) =
            name.length <= maxLength && NAME.matches(name) && RESERVED_PREFIXES.none { name.startsWith(it) }
    }
}
