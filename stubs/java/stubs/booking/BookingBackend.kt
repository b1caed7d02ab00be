// Stand-in for the booking backend (the REST server the app's Retrofit calls: businesses and
// their services, masters, free dates and slots, appointments with SMS-code confirmation,
// cancellation, reviews, favourites, the services catalogue and the business listing with its
// event stream). An in-memory HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver), JSON
// by Gson. Own code, written from how the app calls the backend. Seeded on start from the JSON
// file named by the system property "stubs.booking" (default stubs/data/booking.json, relative to
// the working directory); the seed's days are offsets from the server's day at start.
package stubs.booking

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The server. [start] gives its base URL (point the app at it, e.g. with the system property
 * "brilelia.api"); the accessors read its state as it would be served. All state is guarded by
 * one lock, so requests and tests may use it together.
 */
object BookingBackend {
    const val DATA_PROPERTY = "stubs.booking"
    const val DEFAULT_DATA_PATH = "stubs/data/booking.json"

    private val lock = Any()
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var state: Store? = null

    private val store: Store get() = state ?: Store(readSeed(), LocalDate.now()).also { state = it }

    /** Starts on a free port with fresh, reseeded data (stopping a running server first); the base URL. */
    @JvmStatic
    fun start(): String = synchronized(lock) {
        stop()
        state = Store(readSeed(), LocalDate.now())
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "booking-backend").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { handle(it) }
        http.executor = pool
        http.start()
        server = http
        executor = pool
        "http://127.0.0.1:${http.address.port}/"
    }

    @JvmStatic
    fun stop() = synchronized(lock) {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Forgets all changes: the data is read again from the seed file, with today as its day. */
    @JvmStatic
    fun reset() = synchronized(lock) { state = Store(readSeed(), LocalDate.now()) }

    /** The last SMS code sent to [phone] (any way of writing the number), or null. */
    @JvmStatic
    fun sentCode(phone: String): String? = synchronized(lock) { store.outbox[normPhone(phone)] }

    /** The last code sent to each phone, by "+380…" number. */
    @JvmStatic
    fun sentCodes(): Map<String, String> = synchronized(lock) { LinkedHashMap(store.outbox) }

    /** The appointment as GET appointment/{id} serves it, or null. */
    @JvmStatic
    fun appointment(id: String): JsonObject? = synchronized(lock) { store.appts[id]?.let { store.appointmentJson(it) } }

    /** All appointments, as served, in the order they were made. */
    @JvmStatic
    fun appointments(): List<JsonObject> = synchronized(lock) { store.appts.values.map { store.appointmentJson(it) } }

    /** The business as GET business/{id}?user_id= serves it, or null. */
    @JvmStatic
    @JvmOverloads
    fun business(id: String, userId: String? = null): JsonObject? = synchronized(lock) {
        store.businesses[id]?.let { store.businessJson(it, store.isFavorite(userId, id)) }
    }

    /** The user as the login answers it ({id, phone, full_name, email}), or null. */
    @JvmStatic
    fun user(id: String): JsonObject? = synchronized(lock) { store.users[id]?.let(::userJson) }

    /** The ids of the businesses [userId] marked as favourite. */
    @JvmStatic
    fun favorites(userId: String): Set<String> = synchronized(lock) { LinkedHashSet(store.favorites[userId].orEmpty()) }

    /** Free starts "HH:mm" on [date] ("dd-MM-yyyy") for the services; [staffId] null or "0" = any master. */
    @JvmStatic
    @JvmOverloads
    fun freeSlots(businessId: String, date: String, serviceIds: List<String>, staffId: String? = null): List<String> =
        synchronized(lock) {
            store.slots(store.business(businessId), parseDay(date), serviceIds, staffId).map(::hhmm)
        }

    private fun readSeed(): JsonObject {
        val file = File(System.getProperty(DATA_PROPERTY) ?: DEFAULT_DATA_PATH)
        return JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject
    }

    // ------------------------------------------------------------ HTTP

    private class Reply(val status: Int, val body: String?, val type: String = "application/json")

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(lock) { route(ex) }
        } catch (e: Exception) {
            failure(e)
        }
        try {
            val bytes = reply.body?.toByteArray(Charsets.UTF_8)
            if (bytes != null) ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (bytes == null || bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes != null && bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        } finally {
            ex.close()
        }
    }

    private fun failure(e: Exception): Reply = when (e) {
        is ApiError -> Reply(e.status, gson.toJson(json("error" to e.message)))
        // Gson's accessors refuse a field of the wrong kind (a text where a number belongs...).
        is NumberFormatException, is UnsupportedOperationException, is ClassCastException ->
            Reply(400, gson.toJson(json("error" to "Некоректний запит")))
        else -> {
            e.printStackTrace()
            Reply(500, gson.toJson(json("error" to "Внутрішня помилка сервера")))
        }
    }

    private fun ok(value: Any?) = Reply(200, gson.toJson(el(value)))

    private fun route(ex: HttpExchange): Reply {
        val s = store
        val method = ex.requestMethod.uppercase()
        val p = ex.requestURI.rawPath.trim('/').split("/").map { URLDecoder.decode(it, Charsets.UTF_8) }
        val q = query(ex.requestURI.rawQuery)
        val body: JsonObject by lazy { body(ex) }
        fun ids() = q["services"]?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        fun at(vararg parts: String?) = p.size == parts.size && parts.indices.all { parts[it] == null || parts[it] == p[it] }

        return when {
            method == "GET" && at("business", "all") -> ok(json(
                "businesses" to s.list(q).map { (b, d) -> s.businessItemJson(b, d) }, "categories" to null))
            method == "GET" && at("sse", "business", "all") -> Reply(200, s.list(q).joinToString("") { (b, d) ->
                "event: business\ndata: ${gson.toJson(camel(s.businessItemJson(b, d)))}\n\n"
            }, "text/event-stream")
            method == "GET" && at("business", null) -> s.business(p[1]).let { ok(s.businessJson(it, s.isFavorite(q["user_id"], it.id))) }
            method == "GET" && at("business", null, "bookable") -> ok(s.bookable(s.business(p[1]), ids()))
            method == "GET" && at("business", null, "staff") -> {
                val b = s.business(p[1])
                val type = q["category_id"]
                val staffId = q["staff_id"]?.takeIf { it != "0" }
                ok(b.staff.filter { st ->
                    (staffId == null || st.id == staffId) && (type == null || b.services.any { sv ->
                        sv.type.equals(type, true) && (st.services == null || sv.id in st.services)
                    })
                }.map(::staffJson))
            }
            method == "GET" && at("business", null, "dates") -> ok(s.dates(s.business(p[1]), q["from"], ids(), q["staff_id"]))
            method == "GET" && at("business", null, "slots") -> {
                val b = s.business(p[1])
                val ids = ids()
                val len = s.duration(b, ids).takeIf { it > 0 } ?: s.step
                ok(s.slots(b, parseDay(q["date"]), ids, q["staff_id"]).map { json("start" to hhmm(it), "end" to hhmm(it + len)) })
            }
            method == "GET" && at("business", null, "reviews") -> ok(s.reviews(s.business(p[1])).map(::reviewItemJson))
            method == "GET" && at("users", null, "reviews") -> ok(s.userReviews(s.user(p[1]).id).map(::reviewItemJson))
            (method == "POST" || method == "DELETE") && at("users", null, "favorites", null) -> {
                s.favorite(p[1], p[3], method == "POST")
                Reply(200, null)
            }
            method == "GET" && at("services") -> {
                val type = q["type_id"]
                val all = if (type == null) s.catalogue.values.flatten() else s.catalogue[type] ?: throw ApiError(404, "Тип послуг не знайдено")
                val limit = q["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: Int.MAX_VALUE
                val page = q["page"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
                ok(all.drop(minOf(page.toLong() * limit, all.size.toLong()).toInt()).take(limit).map { it.json })
            }
            method == "POST" && at("login") -> ok(userJson(s.login(body)))
            method == "POST" && at("appointment") -> ok(s.appointmentJson(s.book(body)))
            method == "GET" && at("appointments") -> {
                val user = s.knownUser(q["user_id"] ?: throw ApiError(400, "Вкажіть користувача"))
                ok(s.userAppointments(user.id).map { s.appointmentJson(it) })
            }
            method == "GET" && at("appointment", null) -> ok(s.appointmentJson(s.appt(p[1])))
            method == "PUT" && at("appointment", null) -> ok(s.appointmentJson(s.change(p[1], body)))
            method == "POST" && at("appointment", null, "cancel") -> ok(s.appointmentJson(s.cancel(p[1], body)))
            method == "POST" && at("appointment", null, "review") -> ok(reviewItemJson(s.review(p[1], body)))
            else -> throw ApiError(404, "Не знайдено")
        }
    }

    /** Query parameters; an empty value or the text "null" counts as absent. */
    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.isNotEmpty() }.mapNotNull {
        val k = URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8)
        val v = URLDecoder.decode(it.substringAfter("=", ""), Charsets.UTF_8)
        if (v.isEmpty() || v == "null") null else k to v
    }.toMap()

    private fun body(ex: HttpExchange): JsonObject {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val parsed: JsonElement = runCatching { JsonParser.parseString(text) }.getOrNull() ?: throw ApiError(400, "Некоректний запит")
        return parsed as? JsonObject ?: throw ApiError(400, "Некоректний запит")
    }
}
