/*
 * Forwards app events and user properties to Firebase Analytics through one shared object. init
 * must run before any logging call; otherwise the lateinit instance throws
 * UninitializedPropertyAccessException. The screen, click and error helpers call logEvent with a
 * fixed event name and a single "name" or "message" parameter.
 */
package ua.brilelia.analytics

import android.app.Application
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import unnamed.AnalyticsTracker

object Analytics : AnalyticsTracker {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    fun init(context: Context, app: Application) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    override fun logEvent(eventName: String, params: Map<String, String?>) {
        val bundle = Bundle()
        // Null or empty values are dropped, so {"a" to "", "b" to "x"} sends only b. An empty map
        // logs the event with an empty bundle.
        params.filter { !it.value.isNullOrEmpty() }.forEach {
            bundle.putString(it.key, it.value)
        }

        firebaseAnalytics.logEvent(eventName, bundle)
    }

    fun log(eventName: String) = logEvent(eventName, emptyMap())

    override fun logScreen(screenName: String) {
        logEvent("screen_appears", mapOf("name" to screenName))
    }

    override fun logUser(id: String?, name: String, phone: String) {
        // A null id is passed on as it is.
        firebaseAnalytics.setUserId(id)
        firebaseAnalytics.setUserProperty("name", name)
        firebaseAnalytics.setUserProperty("phone", phone)

    }

    override fun clearUser() {

    }

    override fun logBasicClick(actionName: String) {
        logEvent("click_action", mapOf("name" to actionName))
    }

    override fun logError(errorMessage: String) {
        logEvent("error_happens", mapOf("message" to errorMessage))
    }

}
