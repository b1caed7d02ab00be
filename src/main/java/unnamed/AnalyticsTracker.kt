/*
 * Declares analytics calls for named events with string parameters, screens, clicks, errors, and
 * setting or clearing the user.
 */
package unnamed

interface AnalyticsTracker {
    fun logEvent(eventName: String, params: Map<String, String?> = emptyMap())
    fun logScreen(screenName: String)
    fun logUser(id: String?, name: String, phone: String)
    fun clearUser()
    fun logBasicClick(actionName: String)
    fun logError(errorMessage: String)
}
