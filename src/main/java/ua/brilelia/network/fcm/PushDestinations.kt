/*
 * Enumerates the destinations a push message can name.
 */
package ua.brilelia.network.fcm

import androidx.annotation.Keep

@Keep
enum class PushDestinations {
    HOME,
    APP_DETAILS,
    RATE_US,
    APP_REVIEW,
    ALARM_START,
    ALARM_STOP,
    INFO,
    CHEMICAL_START,
    CHEMICAL_STOP,
    TRO_ALERT,
    CUSTOM_ALERT,
    CUSTOM_STOP;

    companion object {
        /**
         * Matches names ignoring case; any unmatched string yields INFO.
         */
        fun fromString(name: String) =
            values().find { it.name.equals(name, true) } ?: INFO
    }
}
