/*
 * Parcelable bundle of config entries, cancellation reasons and supported cities, plus an optional
 * version. StorableConfigDeserializer builds it from JSON.
 */
package ua.brilelia.core.splash.domain.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class StorableConfig(
        val config: List<Config>,
    val cancellationReasons: List<CancellationReason>,
    val supportedCities: List<SupportedCity>,
    val version: Int?
) : Parcelable {
    companion object {
        /**
         * empty holds three empty lists and a null version.
         */
        val empty = StorableConfig(
            config = listOf(),
            cancellationReasons = listOf(),
            supportedCities = listOf(),
            version = null
        )
    }
}
