/*
 * Persists app settings and cached data in one SharedPreferences instance, each value under its
 * own key from the companion. Primitive values map straight to typed getters and putters with
 * fixed defaults. Objects such as the config, user, chemical area and search results are stored as
 * Gson JSON strings and parsed again on every read. Each write goes through edit().apply(), so
 * later reads in the same process see the new value at once. updateUserSearchResults reads the
 * stored results, prepends a new item and writes the whole object back, and selectedCity() matches
 * the stored slug against the config's supported cities.
 */
package ua.brilelia.base.storage

import android.content.SharedPreferences
import com.google.gson.Gson
import javax.inject.Inject
import ua.brilelia.core.auth.domain.data.User
import ua.brilelia.core.chemical.ChemicalArea
import ua.brilelia.core.splash.domain.data.StorableConfig
import ua.brilelia.core.splash.domain.data.SupportedCity
import unnamed.PrefsStorage
import unnamed.SearchResults
import unnamed.SearchedBusiness
import unnamed.Subtype

class PrefsManager @Inject constructor(val prefs: SharedPreferences) : PrefsStorage {

  /**
   * Keys into the shared preferences, one for each stored value; PREFS_CONFIG is read by both
   * config and getCachedConfig.
   */
  companion object {
    const val PREFS_ALARM_FILE = "PREFS_ALARM_FILE"
    const val PREFS_ALARM_VOLUME = "PREFS_ALARM_VOLUME"
    const val PREFS_IS_NEW_USER = "PREFS_IS_NEW_USER"
    const val PREFS_IS_ALARM_ENABLED = "PREFS_IS_ALARM_ENABLED"
    const val PREFS_CONFIG = "PREFS_CONFIG"
    const val PREFS_USER = "PREFS_USER"
    const val PREFS_SEARCHES = "PREFS_SEARCHES"
    const val PREFS_SELECTED_CITY = "PREFS_SELECTED_CITY"
    const val PREFS_SELECTED_CITY_NAME = "PREFS_SELECTED_CITY_NAME"
    const val PREFS_SELECTED_CITY_CUSTOM = "PREFS_SELECTED_CITY_CUSTOM"
    const val PREFS_SELECTED_CITY_NAME_CUSTOM = "PREFS_SELECTED_CITY_NAME_CUSTOM"
    const val PREFS_CHEMICAL = "PREFS_CHEMICAL"
    const val PREFS_CUSTOM_ALARM_FILE = "PREFS_CUSTOM_ALARM_FILE"
    const val PREFS_CUSTOM_ALARM_STOP_FILE = "PREFS_CUSTOM_ALARM_STOP_FILE"
    const val PREFS_CITY_CODE = "PREFS_CITY_CODE"
    const val PREFS_SUBSCRIPTION_STATE = "PREFS_SUBSCRIPTION_STATE"
    const val PREFS_BACKENDS = "PREFS_BACKENDS"
    const val PREFS_CITY_PICKER_REQUIRED = "PREFS_CITY_PICKER_REQUIRED"
    const val PREFS_LEVEL_BEFORE_ALARM = "PREFS_LEVEL_BEFORE_ALARM"
  }

  /**
   * Falls back to "air.mp3" both when nothing is stored and when the stored value is null, so the
   * result is never null.
   */
  override var alarmFile: String
    get() = prefs.getString(PREFS_ALARM_FILE, "air.mp3") ?: "air.mp3"
    set(value) = prefs.edit().putString(PREFS_ALARM_FILE, value).apply()
  /**
   * Reads 100 until a volume has been saved.
   */
  override var alarmVolume: Int
    get() = prefs.getInt(PREFS_ALARM_VOLUME, 100)
    set(value) = prefs.edit().putInt(PREFS_ALARM_VOLUME, value).apply()
  override var customAlarmFile: String?
    get() = prefs.getString(PREFS_CUSTOM_ALARM_FILE, null)
    set(value) = prefs.edit().putString(PREFS_CUSTOM_ALARM_FILE, value).apply()
  override var customAlarmStopFile: String?
    get() = prefs.getString(PREFS_CUSTOM_ALARM_STOP_FILE, null)
    set(value) = prefs.edit().putString(PREFS_CUSTOM_ALARM_STOP_FILE, value).apply()
  /**
   * Both flags read true until they are explicitly set to false.
   */
  override var isNewUser: Boolean
    get() = prefs.getBoolean(PREFS_IS_NEW_USER, true)
    set(value) = prefs.edit().putBoolean(PREFS_IS_NEW_USER, value).apply()
  override var isAlarmEnabled: Boolean
    get() = prefs.getBoolean(PREFS_IS_ALARM_ENABLED, true)
    set(value) = prefs.edit().putBoolean(PREFS_IS_ALARM_ENABLED, value).apply()
  override var config: StorableConfig?
    get() {
      val configJson = prefs.getString(PREFS_CONFIG, "")
      // An absent or empty string gives StorableConfig.empty, so a config that was never saved still
      // reads as non-null.
      return if (!configJson.isNullOrEmpty()) Gson().fromJson(configJson, StorableConfig::class.java) else StorableConfig.empty
    }
    set(value) = prefs.edit().putString(PREFS_CONFIG, Gson().toJson(value)).apply()
  /**
   * Reads null when nothing or an empty string is stored; setting null stores Gson's "null" text,
   * which parses back to null.
   */
  override var user: User?
    get() {
      val userJson = prefs.getString(PREFS_USER, "")
      return userJson?.takeIf { it.isNotEmpty() }?.let { json -> Gson().fromJson(json, User::class.java) }
    }
    set(value) = prefs.edit().putString(PREFS_USER, Gson().toJson(value)).apply()
  override var chemical: ChemicalArea?
    get() {
      val chemicalJson = prefs.getString(PREFS_CHEMICAL, "")
      return chemicalJson?.takeIf { it.isNotEmpty() }?.let { json -> Gson().fromJson(json, ChemicalArea::class.java) }
    }
    set(value) = prefs.edit().putString(PREFS_CHEMICAL, Gson().toJson(value)).apply()
  override var userSearchResults: SearchResults?
    get() {
      val searchesJson = prefs.getString(PREFS_SEARCHES, "")
      return searchesJson?.takeIf { it.isNotEmpty() }?.let { json -> Gson().fromJson(json, SearchResults::class.java) }
    }
    set(value) = prefs.edit().putString(PREFS_SEARCHES, Gson().toJson(value)).apply()
  /**
   * A stored empty string reads as null here, while selectedCityName returns whatever was stored;
   * each setter needs a non-null value because of the !!.
   */
  override var selectedCity: String?
    get() = prefs.getString(PREFS_SELECTED_CITY, "")
        ?.takeIf { it.isNotEmpty() }
    set(value) = prefs.edit().putString(PREFS_SELECTED_CITY, value!!).apply()
  override var selectedCityName: String?
    get() = prefs.getString(PREFS_SELECTED_CITY_NAME, null)
    set(value) = prefs.edit().putString(PREFS_SELECTED_CITY_NAME, value!!).apply()
  override var selectedCustomCity: String?
    get() = prefs.getString(PREFS_SELECTED_CITY_CUSTOM, "")
        ?.takeIf { it.isNotEmpty() }
    set(value) = prefs.edit().putString(PREFS_SELECTED_CITY_CUSTOM, value!!).apply()
  override var selectedCustomCityName: String?
    get() = prefs.getString(PREFS_SELECTED_CITY_NAME_CUSTOM, null)
    set(value) = prefs.edit().putString(PREFS_SELECTED_CITY_NAME_CUSTOM, value!!).apply()
  /**
   * -1 marks absence: nothing stored reads as null, and storing -1 also reads back as null, so
   * setting 12 gives 12 but setting -1 gives null.
   */
  var cityCode: Int?
    get() = prefs.getInt(PREFS_CITY_CODE, -1).takeIf { it != -1 }
    set(value) = prefs.edit().putInt(PREFS_CITY_CODE, value!!).apply()

  /**
   * Codes match case-insensitively. No config, no selection or no match all give SupportedCity.empty.
   */
  override fun selectedCity(): SupportedCity =
    config?.supportedCities?.firstOrNull { it.slug.equals(selectedCity, true) } ?: SupportedCity.empty

  /**
   * Keeps businesses unique by id with the newest first: with stored ids [3, 5], adding 7 gives
   * [7, 3, 5] and saves it, while adding 3 again changes and writes nothing. When no results are
   * stored, it starts from a fresh SearchResults.
   */
  override fun updateUserSearchResults(business: SearchedBusiness) {
    var results = userSearchResults ?: SearchResults()
    if (business.id() !in results.businesses().map { it.id() }) {
      results.businesses().add(0, business)
      userSearchResults = results
    }
  }

  /**
   * Applies the same rule to subtypes, on their own list only; the businesses list is written back
   * unchanged along with it.
   */
  override fun updateUserSearchResults(subtype: Subtype) {
    var results = userSearchResults ?: SearchResults()
    if (subtype.id() !in results.subtypes().map { it.id() }) {
      results.subtypes().add(0, subtype)
      userSearchResults = results
    }
  }

  /** Null until a subscription state is stored. */
  fun getSubscriptionState(): Int? =
    prefs.getInt(PREFS_SUBSCRIPTION_STATE, -1).takeIf { prefs.contains(PREFS_SUBSCRIPTION_STATE) }

  /**
   * Any stored value, including -1, makes getSubscriptionState non-null, because that getter
   * checks contains rather than comparing with the default.
   */
  fun setSubscriptionState(state: Int) = prefs.edit().putInt(PREFS_SUBSCRIPTION_STATE, state).apply()

  /** Unlike config, null while no config has been stored. */
  fun getCachedConfig(): StorableConfig? =
    prefs.getString(PREFS_CONFIG, null)?.takeIf { it.isNotEmpty() }?.let { config }

  /** The music stream's level before the unfinished alarms raised it. */
  var levelBeforeAlarm: Int
    get() = prefs.getInt(PREFS_LEVEL_BEFORE_ALARM, 0)
    set(value) = prefs.edit().putInt(PREFS_LEVEL_BEFORE_ALARM, value).apply()

  /**
   * Null until something is stored under PREFS_BACKENDS.
   */
  fun getCachedBackends(): String? = prefs.getString(PREFS_BACKENDS, null)

  /**
   * False until setCityPickerRequired stores a value.
   */
  fun isCityPickerRequired(): Boolean = prefs.getBoolean(PREFS_CITY_PICKER_REQUIRED, false)

  fun setCityPickerRequired(required: Boolean) =
    prefs.edit().putBoolean(PREFS_CITY_PICKER_REQUIRED, required).apply()
}
