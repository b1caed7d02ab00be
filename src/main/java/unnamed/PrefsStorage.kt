/*
 * Declares the app's stored settings as read-write properties, plus a lookup of the selected city
 * and two ways to record a search. Nullable properties have no stored value to fall back on;
 * non-null ones always return a value.
 */
package unnamed

import ua.brilelia.core.auth.domain.data.User
import ua.brilelia.core.chemical.ChemicalArea
import ua.brilelia.core.splash.domain.data.StorableConfig
import ua.brilelia.core.splash.domain.data.SupportedCity

/** The stored settings; PrefsManager keeps them in SharedPreferences. */
interface PrefsStorage {
    var alarmFile: String
    var alarmVolume: Int
    var customAlarmFile: String?
    var customAlarmStopFile: String?
    var isNewUser: Boolean
    var isAlarmEnabled: Boolean
    var config: StorableConfig?
    var user: User?
    var chemical: ChemicalArea?
    var userSearchResults: SearchResults?
    var selectedCity: String?
    var selectedCityName: String?
    var selectedCustomCity: String?
    var selectedCustomCityName: String?
    fun selectedCity(): SupportedCity
    /**
     * The two overloads record a searched business or a searched subtype into userSearchResults,
     * which keeps each kind in its own list.
     */
    fun updateUserSearchResults(business: SearchedBusiness)
    fun updateUserSearchResults(subtype: Subtype)
}
