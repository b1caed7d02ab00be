// Stand-in for the Firebase project's server side (Cloud Firestore's stored documents, Cloud
// Functions' deployed callables, FCM's topic subscriptions and device token), kept in memory for
// the stand-in client APIs in com.google.firebase.* under stubs/java. Own code, written from how
// the app calls those clients. Seeded lazily, on first use, from the JSON file named by the system
// property "stubs.data" (default stubs/data/firebase.json, relative to the working directory).
package stubs.firebase

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID

/**
 * A function deployed on the stand-in server, run by `HttpsCallableReference.call(data)`.
 * [data] arrives as it would after a trip over the wire (JSON maps, lists, strings, numbers,
 * booleans or null). Throw a [FirebaseFunctionsException] to fail the call with that code; any
 * other exception fails it with INTERNAL.
 */
fun interface ServerFunction {
    fun call(data: Any?): Any?
}

/**
 * The in-memory "server". Everything is guarded by one lock, so workers and the main thread may
 * use it together. Robolectric runs many tests in one JVM: call [reset] between tests.
 */
object StubBackend {
    const val DATA_PROPERTY = "stubs.data"
    const val DEFAULT_DATA_PATH = "stubs/data/firebase.json"

    private val lock = Any()
    private var loaded = false

    /** Setting false makes the backend unreachable: Firestore, Functions and topic calls fail. */
    @JvmStatic
    @Volatile
    var online: Boolean = true

    private val settings = LinkedHashMap<String, Any?>()
    private val collections = LinkedHashMap<String, MutableMap<String, Map<String, Any>>>()
    private val functions = LinkedHashMap<String, ServerFunction>()
    private val topics = LinkedHashSet<String>()
    private var deviceToken: String? = null
    private val random = SecureRandom()

    // ---------------------------------------------------------------- state

    /**
     * Forgets all state (documents, settings, registered functions, topics, token, recorded
     * analytics and crashlytics) and goes back online. The data file is read again on next use.
     */
    @JvmStatic
    fun reset() {
        synchronized(lock) {
            loaded = false
            online = true
            settings.clear()
            collections.clear()
            functions.clear()
            topics.clear()
            deviceToken = null
        }
        FirebaseAnalytics.resetRecords()
        FirebaseCrashlytics.resetRecords()
    }

    /** [reset], then seed at once from [path] (or the "stubs.data" property / default path). */
    @JvmStatic
    @JvmOverloads
    fun reseed(path: String? = null) {
        reset()
        synchronized(lock) { load(path ?: dataPath()) }
    }

    @JvmStatic
    fun dataPath(): String = System.getProperty(DATA_PROPERTY) ?: DEFAULT_DATA_PATH

    private fun ensureLoaded() {
        synchronized(lock) {
            if (!loaded) load(dataPath())
        }
    }

    private fun load(path: String) {
        val file = File(path)
        check(file.isFile) {
            "Firebase stand-in data file not found: ${file.absolutePath} " +
                "(set the system property $DATA_PROPERTY, default $DEFAULT_DATA_PATH from the repo root)"
        }
        val root = file.reader(Charsets.UTF_8).use { JsonParser.parseReader(it) }
        @Suppress("UNCHECKED_CAST")
        val tree = fromJson(root) as? Map<String, Any?> ?: emptyMap()
        (tree["settings"] as? Map<*, *>)?.forEach { (k, v) -> settings[k.toString()] = v }
        (tree["firestore"] as? Map<*, *>)?.forEach { (collection, docs) ->
            (docs as? Map<*, *>)?.forEach { (id, fields) ->
                if (fields is Map<*, *>) putDocument(collection.toString(), id.toString(), fields)
            }
        }
        registerDefaultFunctions()
        loaded = true
    }

    private fun registerDefaultFunctions() {
        // checkPin: succeeds when data["pin"] equals the PIN in the settings, else PERMISSION_DENIED.
        functions.getOrPut("checkPin") {
            ServerFunction { data ->
                val pin = (data as? Map<*, *>)?.get("pin")?.toString()
                    ?: throw FirebaseFunctionsException(
                        "checkPin needs a \"pin\" field", FirebaseFunctionsException.Code.INVALID_ARGUMENT, null
                    )
                val expected = setting("pin")?.toString()
                if (expected == null || pin != expected) {
                    throw FirebaseFunctionsException(
                        "Wrong PIN", FirebaseFunctionsException.Code.PERMISSION_DENIED, null
                    )
                }
                mapOf("valid" to true)
            }
        }
    }

    // ---------------------------------------------------------------- settings

    @JvmStatic
    fun setting(key: String): Any? {
        ensureLoaded()
        synchronized(lock) { return settings[key] }
    }

    @JvmStatic
    fun setSetting(key: String, value: Any?) {
        ensureLoaded()
        synchronized(lock) { settings[key] = value }
    }

    // ---------------------------------------------------------------- Firestore

    /** Stores (replaces) a document. Values are copied into plain immutable maps and lists. */
    @JvmStatic
    fun setDocument(collection: String, id: String, fields: Map<String, Any?>) {
        ensureLoaded()
        synchronized(lock) { putDocument(collection, id, fields) }
    }

    /** Stores a document under a new random id, which is returned. */
    @JvmStatic
    fun addDocument(collection: String, fields: Map<String, Any?>): String {
        val id = newDocumentId()
        setDocument(collection, id, fields)
        return id
    }

    @JvmStatic
    fun deleteDocument(collection: String, id: String) {
        ensureLoaded()
        synchronized(lock) { collections[collection]?.remove(id) }
    }

    @JvmStatic
    fun clearCollection(collection: String) {
        ensureLoaded()
        synchronized(lock) { collections.remove(collection) }
    }

    /** The documents of a collection, ordered by document id as Firestore orders a plain get(). */
    @JvmStatic
    fun documents(collection: String): List<Pair<String, Map<String, Any>>> {
        ensureLoaded()
        synchronized(lock) {
            return collections[collection].orEmpty().entries
                .sortedBy { it.key }
                .map { it.key to it.value }
        }
    }

    private fun putDocument(collection: String, id: String, fields: Map<*, *>) {
        require(id.isNotEmpty() && !id.contains('/')) { "Invalid document id: $id" }
        val copy = LinkedHashMap<String, Any>()
        fields.forEach { (k, v) -> if (v != null) copy[k.toString()] = freeze(v) }
        collections.getOrPut(collection) { LinkedHashMap() }[id] = Collections.unmodifiableMap(copy)
    }

    private fun freeze(value: Any): Any = when (value) {
        is Map<*, *> -> Collections.unmodifiableMap(
            LinkedHashMap<String, Any>().also { m -> value.forEach { (k, v) -> if (v != null) m[k.toString()] = freeze(v) } }
        )
        is Iterable<*> -> Collections.unmodifiableList(value.filterNotNull().map { freeze(it) })
        is Array<*> -> Collections.unmodifiableList(value.filterNotNull().map { freeze(it) })
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        else -> value
    }

    private fun newDocumentId(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return String(CharArray(20) { chars[random.nextInt(chars.length)] })
    }

    // ---------------------------------------------------------------- Functions

    @JvmStatic
    fun registerFunction(name: String, function: ServerFunction) {
        ensureLoaded()
        synchronized(lock) { functions[name] = function }
    }

    @JvmStatic
    fun unregisterFunction(name: String) {
        ensureLoaded()
        synchronized(lock) { functions.remove(name) }
    }

    /**
     * Runs a callable as the server would: the data makes a JSON round trip in and out, and the
     * outcome is the function's result or a [FirebaseFunctionsException].
     */
    @JvmStatic
    fun runFunction(name: String, data: Any?): Any? {
        ensureLoaded()
        if (!online) throw unavailable()
        val function = synchronized(lock) { functions[name] }
            ?: throw FirebaseFunctionsException("No function named $name", FirebaseFunctionsException.Code.NOT_FOUND, null)
        val wireIn = fromJson(JsonParser.parseString(Wire.gson.toJson(data)))
        val out = try {
            function.call(wireIn)
        } catch (e: FirebaseFunctionsException) {
            throw e
        } catch (e: Exception) {
            throw FirebaseFunctionsException("INTERNAL", FirebaseFunctionsException.Code.INTERNAL, null, e)
        }
        return fromJson(JsonParser.parseString(Wire.gson.toJson(out)))
    }

    private fun unavailable() =
        FirebaseFunctionsException("UNAVAILABLE", FirebaseFunctionsException.Code.UNAVAILABLE, null)

    // ---------------------------------------------------------------- Messaging (FCM)

    /** The topics this device is subscribed to, in subscription order. */
    @JvmStatic
    fun subscribedTopics(): Set<String> = synchronized(lock) { LinkedHashSet(topics) }

    /** Called by FirebaseMessaging; throws when offline. */
    @JvmStatic
    fun subscribe(topic: String, subscribe: Boolean) {
        if (!online) throw java.io.IOException("SERVICE_NOT_AVAILABLE")
        synchronized(lock) { if (subscribe) topics.add(topic) else topics.remove(topic) }
    }

    /** The device's registration token, made on first request; null when offline and none yet. */
    @JvmStatic
    @JvmOverloads
    fun deviceToken(create: Boolean = true): String? = synchronized(lock) {
        if (deviceToken == null && create && online) deviceToken = "stub-fcm-" + UUID.randomUUID()
        deviceToken
    }

    /**
     * FCM's fan-out for a topic: the message this device would get, or null when the device is
     * not subscribed to [topic]. The run hands the message to the app's messaging service.
     */
    @JvmStatic
    @JvmOverloads
    fun sendToTopic(
        topic: String,
        data: Map<String, String>,
        notification: RemoteMessage.Notification? = null
    ): RemoteMessage? {
        val subscribed = synchronized(lock) { topic in topics }
        if (!subscribed) return null
        return RemoteMessage(data, from = "/topics/$topic", notification = notification)
    }

    /** A message sent to this device's token directly. */
    @JvmStatic
    @JvmOverloads
    fun sendToDevice(data: Map<String, String>, notification: RemoteMessage.Notification? = null): RemoteMessage =
        RemoteMessage(data, to = deviceToken(), notification = notification)

    // ---------------------------------------------------------------- JSON

    /** JSON tree to plain values: LinkedHashMap, List, String, Boolean, Long (integral) / Double, null. */
    @JvmStatic
    fun fromJson(element: JsonElement?): Any? = when {
        element == null || element.isJsonNull -> null
        element.isJsonObject -> LinkedHashMap<String, Any?>().also { m ->
            element.asJsonObject.entrySet().forEach { (k, v) -> m[k] = fromJson(v) }
        }
        element.isJsonArray -> element.asJsonArray.map { fromJson(it) }
        else -> {
            val p = element.asJsonPrimitive
            when {
                p.isBoolean -> p.asBoolean
                p.isNumber -> {
                    val d = p.asBigDecimal
                    if (d.stripTrailingZeros().scale() <= 0 && d.abs() <= Long.MAX_VALUE.toBigDecimal()) d.toLong()
                    else d.toDouble()
                }
                else -> p.asString
            }
        }
    }

    private object Wire {
        val gson = com.google.gson.GsonBuilder().serializeNulls().create()
    }
}
