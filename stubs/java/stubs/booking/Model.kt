// Stand-in for the booking backend's stored data (users, businesses with their services, masters
// and reviews, appointments, the services catalogue), kept in memory by BookingBackend. Own code,
// written from how the app calls the backend. Read from the seed file (stubs/data/booking.json),
// whose days are offsets from the server's day at start.
package stubs.booking

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime

internal class User(val id: String, val phone: String, val fullName: String, val email: String)

internal class Variant(
    val id: String, val parentId: String, val name: String?, val description: String?, val price: Int,
    val priceLimit: Int, val duration: Int?, val isDefault: Boolean, val isAvailable: Boolean, val code: String?,
)

internal class Service(
    val id: String, val nameUk: String?, val nameRu: String?, val description: String?, val price: Int,
    val priceLimit: Int, val duration: Int?, val variants: List<Variant>?, val isPopular: Boolean,
    val isPublic: Boolean, val isExclusive: Boolean, val isDefault: Boolean, val notes: String?,
    val type: String?, val groupId: String?, val groupName: String?, val isAvailable: Boolean, val code: String?,
)

/** Opening hours of a day in minutes of the day; a week maps the open days only. */
internal class Hours(val start: Int, val end: Int)

/** A master; [services] null = performs everything, [week] null = works the business's hours. */
internal class Staff(
    val id: String, val name: String?, val role: String?, val photo: String?,
    val services: Set<String>?, val week: Map<DayOfWeek, Hours>?,
)

internal class Policy(
    val hasWarnings: Boolean, val requiresCall: Boolean, val isFreeCancel: Boolean, val changeAllowed: Boolean,
    val changeDelay: Int, val cancelAllowed: Boolean, val cancelDelay: Int,
)

internal class Address(
    val street: String, val city: String, val district: String, val building: String,
    val latitude: Double?, val longitude: Double?,
)

internal class Review(
    val id: String, val userId: String?, val appointmentId: String?, val author: String?, val rating: Int,
    val date: LocalDate, val text: String?, val reply: String?, val seq: Int,
)

internal class Business(
    val id: String, val name: String, val subtitle: String?, val description: String?, val phone: String?,
    val instagram: String?, val website: String?, val verified: Boolean, val featured: Boolean,
    val bookingWindow: Int?, val timezone: String?, val priceLevel: Int, val serviceType: String?,
    val address: Address, val images: List<String>, val week: Map<DayOfWeek, Hours>, val policy: Policy,
    val services: List<Service>, val staff: List<Staff>, val reviews: MutableList<Review>,
) {
    val variants: List<Variant> get() = services.flatMap { it.variants.orEmpty() }
    fun service(id: String) = services.firstOrNull { it.id == id }
    fun variant(id: String) = variants.firstOrNull { it.id == id }
    fun knows(id: String) = service(id) != null || variant(id) != null

    /** The masters; a business without any has one that performs all at its hours (id ""). */
    val masters: List<Staff> get() = staff.ifEmpty { listOf(Staff("", null, null, null, null, null)) }
}

internal class Appt(
    val id: String, val code: String, val businessId: String, val userId: String, val ids: List<String>,
    var staffId: String?, var date: LocalDate, var time: Int, val duration: Int, var status: String,
    val createdAt: LocalDateTime, var cancelReason: Int?, val note: String?, var reviewId: String? = null,
) {
    val start: LocalDateTime get() = date.atStartOfDay().plusMinutes(time.toLong())
    val end: LocalDateTime get() = start.plusMinutes(duration.toLong())
}

/** An entry of the services catalogue, already in the served (snake_case) form. */
internal class CatalogueEntry(val json: JsonObject)

internal fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
internal fun JsonObject.int(key: String, def: Int = 0): Int = get(key)?.takeUnless { it.isJsonNull }?.asInt ?: def
internal fun JsonObject.dbl(key: String): Double? = get(key)?.takeUnless { it.isJsonNull }?.asDouble
internal fun JsonObject.bool(key: String, def: Boolean): Boolean = get(key)?.takeUnless { it.isJsonNull }?.asBoolean ?: def
internal fun JsonObject.objOrNull(key: String): JsonObject? = get(key)?.takeUnless { it.isJsonNull }?.asJsonObject
internal fun JsonObject.arr(key: String): List<JsonElement> = (get(key) as? JsonArray)?.toList().orEmpty()
internal fun JsonObject.objs(key: String): List<JsonObject> = arr(key).map { it.asJsonObject }
internal fun JsonObject.strs(key: String): List<String> = arr(key).map { it.asString }

internal fun minutesOf(hhmm: String): Int {
    val parts = hhmm.trim().split(":")
    require(parts.size == 2) { "time $hhmm" }
    val (h, m) = parts[0].toInt() to parts[1].toInt()
    require(h in 0..24 && m in 0..59) { "time $hhmm" }
    return h * 60 + m
}

internal fun hhmm(minutes: Int) = "%02d:%02d".format(minutes / 60, minutes % 60)

internal fun readWeek(json: JsonObject?): Map<DayOfWeek, Hours>? {
    json ?: return null
    val week = LinkedHashMap<DayOfWeek, Hours>()
    for (day in DayOfWeek.values()) {
        val d = json.objOrNull(day.name.lowercase()) ?: continue
        week[day] = Hours(minutesOf(d.str("start")!!), minutesOf(d.str("end")!!))
    }
    return week
}

internal fun readService(s: JsonObject): Service {
    val id = s.str("id")!!
    val variants = s.get("sub_services")?.takeUnless { it.isJsonNull }?.let {
        s.objs("sub_services").map { v ->
            Variant(
                v.str("service_id")!!, id, v.str("name"), v.str("description"), v.int("price"),
                v.int("price_limit"), v.get("duration")?.takeUnless { it.isJsonNull }?.asInt,
                v.bool("is_default", false), v.bool("is_available", true), v.str("code"),
            )
        }
    }
    return Service(
        id, s.str("name_uk"), s.str("name_ru"), s.str("description"), s.int("price"), s.int("price_limit"),
        s.get("duration")?.takeUnless { it.isJsonNull }?.asInt, variants, s.bool("is_popular", false),
        s.bool("is_public", true), s.bool("is_exclusive", false), s.bool("is_default", false), s.str("notes"),
        s.str("type"), s.str("group_id"), s.str("group_name"), s.bool("is_available", true), s.str("code"),
    )
}

internal fun readBusiness(b: JsonObject, today: LocalDate, seq: () -> Int): Business {
    val a = b.objOrNull("address") ?: JsonObject()
    val p = b.objOrNull("cancellation_policy") ?: JsonObject()
    return Business(
        b.str("id")!!, b.str("name")!!, b.str("subtitle"), b.str("description"), b.str("phone"),
        b.str("instagram"), b.str("website"), b.bool("verified", false), b.bool("is_featured", false),
        b.get("booking_window")?.takeUnless { it.isJsonNull }?.asInt, b.str("timezone"), b.int("price_level"),
        b.str("service_type"),
        Address(a.str("street").orEmpty(), a.str("city").orEmpty(), a.str("district").orEmpty(),
            a.str("building").orEmpty(), a.dbl("latitude"), a.dbl("longitude")),
        b.strs("images"), readWeek(b.objOrNull("schedule")).orEmpty(),
        Policy(p.bool("has_warnings", false), p.bool("requires_call", false), p.bool("is_free_cancel", true),
            p.bool("change_allowed", true), p.int("change_delay"), p.bool("cancel_allowed", true), p.int("cancel_delay")),
        b.objs("services").map(::readService),
        b.objs("staff").map { s ->
            Staff(s.str("id")!!, s.str("name"), s.str("role"), s.str("photo"),
                s.get("services")?.takeUnless { it.isJsonNull }?.let { s.strs("services").toSet() },
                readWeek(s.objOrNull("schedule")))
        },
        b.objs("reviews").map { r ->
            Review(r.str("id")!!, r.str("user_id"), r.str("appointment_id"), r.str("author"), r.int("rating"),
                today.plusDays(r.int("day").toLong()), r.str("text"), r.str("reply"), seq())
        }.toMutableList(),
    )
}

/** The catalogue of one type: the seed's entries, then the numbered ones made from its template. */
internal fun readCatalogue(type: JsonObject): List<CatalogueEntry> {
    val out = ArrayList<CatalogueEntry>()
    for (e in type.objs("entries")) out += catalogueEntry(e)
    val n = type.objOrNull("numbered") ?: return out
    for (i in 1..n.int("count")) {
        fun t(key: String) = n.str(key)?.replace("%d", i.toString())
        val e = JsonObject()
        e.addProperty("id", t("id"))
        e.addProperty("name_uk", t("name_uk"))
        e.addProperty("name_ru", t("name_ru"))
        e.addProperty("description", t("description"))
        e.addProperty("price", n.int("price") + (i - 1) * n.int("price_step"))
        e.addProperty("max_price", n.int("max_price"))
        e.addProperty("minutes", n.int("minutes"))
        out += catalogueEntry(e)
    }
    return out
}

private fun catalogueEntry(e: JsonObject): CatalogueEntry {
    val prices = e.get("prices")?.takeUnless { it.isJsonNull }?.let {
        e.objs("prices").map { p ->
            json("service_id" to p.str("service_id"), "name" to p.str("name"), "price" to p.int("price"),
                "max_minutes" to p.int("max_price"), "minutes" to p.get("minutes")?.takeUnless { it.isJsonNull }?.asInt,
                "is_default" to p.bool("is_default", false), "description" to p.str("description"))
        }
    }
    return CatalogueEntry(json(
        "id" to e.str("id"), "name_uk" to e.str("name_uk"), "name_ru" to e.str("name_ru"),
        "description" to e.str("description"), "price" to e.int("price"), "max_minutes" to e.int("max_price"),
        "minutes" to e.get("minutes")?.takeUnless { it.isJsonNull }?.asInt, "prices" to prices,
        "name" to e.str("name_uk"), "is_popular" to e.bool("is_popular", false),
        "is_public" to e.bool("is_public", true), "notes" to e.str("notes"),
    ))
}
