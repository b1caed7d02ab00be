/*
 * Gson deserializer that turns a JSON object into a StorableConfig. Each of the three list fields
 * goes through one helper that hands element parsing to the context. The version field is read as
 * an optional int.
 */
package ua.brilelia.core.splash.domain.data

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

class StorableConfigDeserializer : JsonDeserializer<StorableConfig> {

    private fun <T> deserializeList(
            jsonObject: JsonObject,
            key: String,
            type: Class<T>,
            context: JsonDeserializationContext
    ): List<T> {
        // A missing key yields an empty list. A key holding null or a non-array makes asJsonArray
        // throw. For example, {"config":[a,b]} gives two Config items, and an absent
        // "supportedCities" gives none.
        return jsonObject.get(key)?.asJsonArray
                ?.map { context.deserialize<T>(it, type) }
                ?: listOf()
    }

    override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
    ): StorableConfig {
        // The input must be a JSON object, because asJsonObject throws otherwise.
        val config = json.asJsonObject!!
        return StorableConfig(
                config = deserializeList<Config>(config, "config", Config::class.java, context),
            cancellationReasons = deserializeList<CancellationReason>(
                config,
                "cancellationReasons",
                CancellationReason::class.java,
                context
            ),
            supportedCities = deserializeList<SupportedCity>(
                config,
                "supportedCities",
                SupportedCity::class.java,
                context
            ),
            version = config.get("version")?.asInt
        )
    }
}
