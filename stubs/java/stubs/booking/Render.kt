// Stand-in for the booking backend's JSON replies (snake_case): the business, its services,
// reviews and masters, the listing rows, appointments and users. Own code, written from how the
// app parses the backend's replies. Every field is sent, since the app's classes are filled
// without their defaults; only fields that may be null are sent as null.
package stubs.booking

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val CREATED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)

/** A JSON object of the pairs; values are null, JSON, strings, numbers, booleans or lists of these. */
internal fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply { pairs.forEach { (k, v) -> add(k, el(v)) } }

internal fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray().apply { v.forEach { add(el(it)) } }
    else -> error("not JSON: ${v::class}")
}

/** The same JSON with camelCase keys (the event stream's form). */
internal fun camel(e: JsonElement): JsonElement = when {
    e.isJsonObject -> JsonObject().apply {
        e.asJsonObject.entrySet().forEach { (k, v) ->
            add(k.split("_").mapIndexed { i, p -> if (i == 0) p else p.replaceFirstChar { it.uppercase() } }.joinToString(""), camel(v))
        }
    }
    e.isJsonArray -> JsonArray().apply { e.asJsonArray.forEach { add(camel(it)) } }
    else -> e
}

internal fun weekJson(week: Map<DayOfWeek, Hours>) = JsonObject().apply {
    for (day in DayOfWeek.values()) add(day.name.lowercase(), el(week[day]?.let { json("start" to hhmm(it.start), "end" to hhmm(it.end)) }))
}

internal fun addressJson(a: Address) = json(
    "street" to a.street, "city" to a.city, "district" to a.district, "building" to a.building,
    "latitude" to a.latitude, "longitude" to a.longitude,
)

internal fun staffJson(s: Staff) = json("id" to s.id, "name" to s.name, "role" to s.role, "photo" to s.photo)

internal fun userJson(u: User) = json("id" to u.id, "phone" to u.phone, "full_name" to u.fullName, "email" to u.email)

/** A review as the business card reads it. */
internal fun reviewJson(r: Review) = json(
    "id" to r.id, "author" to r.author, "rating" to r.rating, "date" to r.date.format(DAY), "text" to r.text, "reply" to r.reply,
)

/** A review as the review lists read it (ReviewItemResponse). */
internal fun reviewItemJson(r: Review) = json(
    "id" to r.id, "author" to r.author, "rating" to r.rating, "created_at" to r.date.format(DAY), "comment" to r.text, "reply" to r.reply,
)

internal fun variantJson(v: Variant) = json(
    "service_id" to v.id, "name" to v.name, "description" to v.description, "price" to v.price,
    "price_limit" to v.priceLimit, "duration" to v.duration, "is_default" to v.isDefault,
    "is_available" to v.isAvailable, "is_configurable" to true, "is_active" to true, "code" to v.code,
)

/** A service as the business card reads it (ServiceItem). */
internal fun serviceItemJson(s: Service) = json(
    "id" to s.id, "name_uk" to s.nameUk, "name_ru" to s.nameRu, "description" to s.description, "price" to s.price,
    "price_limit" to s.priceLimit, "duration" to s.duration, "sub_services" to s.variants?.map(::variantJson),
    "name" to s.nameUk, "is_popular" to s.isPopular, "is_public" to s.isPublic, "is_favorite" to false,
    "is_exclusive" to s.isExclusive, "is_default" to s.isDefault, "notes" to s.notes, "type" to s.type,
    "group_id" to s.groupId, "group_name" to s.groupName, "is_available" to s.isAvailable,
    "is_configurable" to true, "is_active" to true, "code" to s.code,
)

/** A service as the listing reads it (ServiceItemResponse: max_minutes is the highest price). */
internal fun serviceResponseJson(s: Service) = json(
    "id" to s.id, "name_uk" to s.nameUk, "name_ru" to s.nameRu, "description" to s.description, "price" to s.price,
    "max_minutes" to s.priceLimit, "minutes" to s.duration,
    "prices" to s.variants?.map { v ->
        json("service_id" to v.id, "name" to v.name, "price" to v.price, "max_minutes" to v.priceLimit,
            "minutes" to v.duration, "is_default" to v.isDefault, "description" to v.description)
    },
    "name" to s.nameUk, "is_popular" to s.isPopular, "is_public" to s.isPublic, "notes" to s.notes,
)

internal fun Store.businessJson(b: Business, favorite: Boolean): JsonObject {
    val rs = reviews(b)
    fun count(n: Int) = rs.count { it.rating == n }
    val p = b.policy
    return json(
        "id" to b.id, "name" to b.name, "description" to b.description, "phone" to b.phone, "instagram" to b.instagram,
        "address" to addressJson(b.address), "distance" to null, "price_level" to b.priceLevel, "favorite" to favorite,
        "rating" to rating(rs), "reviews_count" to rs.size,
        "rating_breakdown" to json("one" to count(1), "two" to count(2), "three" to count(3), "four" to count(4), "five" to count(5)),
        "images" to b.images, "services" to b.services.map(::serviceItemJson), "search_results" to null,
        "service_type" to (b.serviceType ?: b.services.firstNotNullOfOrNull { it.type }),
        "schedule" to weekJson(b.week), "reviews" to rs.map(::reviewJson),
        "cancellation_policy" to json(
            "has_warnings" to p.hasWarnings, "requires_call" to p.requiresCall, "is_free_cancel" to p.isFreeCancel,
            "change_allowed" to p.changeAllowed, "change_delay" to p.changeDelay,
            "cancel_allowed" to p.cancelAllowed, "cancel_delay" to p.cancelDelay,
        ),
        "subtitle" to b.subtitle, "website" to b.website, "verified" to b.verified, "is_featured" to b.featured,
        "booking_window" to b.bookingWindow, "geo" to null, "timezone" to b.timezone, "schedule_settings" to null,
    )
}

/** A row of the listing (BusinessItemResponse). */
internal fun Store.businessItemJson(b: Business, distance: Double?): JsonObject {
    val rs = reviews(b)
    return json(
        "id" to b.id, "name" to b.name, "subtitle" to b.subtitle, "phone" to b.phone, "schedule" to weekJson(b.week),
        "photos" to b.images, "website" to b.website, "address" to addressJson(b.address),
        "services" to b.services.map(::serviceResponseJson), "verified" to b.verified, "featured" to b.featured,
        "rating" to rating(rs), "review_count" to rs.size, "reviews" to rs.map(::reviewItemJson),
        "booking_window" to b.bookingWindow, "description" to b.description, "distance" to distance,
        "geo" to null, "timezone" to b.timezone, "schedule_settings" to null,
    )
}

/** An appointment (AppointmentItemResponse), its status and flags as of now. */
internal fun Store.appointmentJson(a: Appt): JsonObject {
    val b = business(a.businessId)
    val u = user(a.userId)
    val now = LocalDateTime.now()
    val canceled = a.status == "canceled"
    val past = !a.end.isAfter(now)
    val canCancel = !past && canCancel(a, b, now)
    val canChange = !past && canChange(a, b, now)
    val services = a.ids.map { id ->
        val v = b.variant(id)
        val s = b.service(v?.parentId ?: id)!!
        json(
            "id" to id, "service_id" to s.id, "variant_id" to v?.id,
            "name" to (if (v != null) "${s.nameUk} (${v.name})" else s.nameUk),
            "name_uk" to s.nameUk, "name_ru" to s.nameRu, "description" to (v?.description ?: s.description),
            "price" to (v?.price ?: s.price), "price_limit" to (v?.priceLimit ?: s.priceLimit), "duration" to (v?.duration ?: s.duration),
        )
    }
    return json(
        "id" to a.id, "code" to a.code,
        "customer" to json(
            "id" to u.id, "name" to u.fullName,
            "address" to json("street" to "", "city" to "", "district" to "", "building" to "", "latitude" to null, "longitude" to null),
            "tags" to emptyList<String>(), "is_verified" to true, "email" to u.email, "rating" to null, "photo" to null,
            "schedule_settings" to null,
        ),
        "history" to emptyList<String>(),
        "review" to a.reviewId?.let { id -> b.reviews.firstOrNull { it.id == id } }?.let(::reviewItemJson),
        "duration" to a.duration, "note" to a.note, "status" to (if (!canceled && past) "done" else a.status),
        "price" to price(b, a.ids), "discount" to 0,
        "created_at" to a.createdAt.atZone(ZoneId.systemDefault()).format(CREATED_AT),
        "staff" to a.staffId?.let { id -> b.staff.firstOrNull { it.id == id } }?.let(::staffJson),
        "location" to null,
        "cancellation_request" to a.cancelReason?.let { json("reason" to it, "comment" to reasons.getOrNull(it - 1)) },
        "business" to businessJson(b, isFavorite(u.id, b.id)),
        "services" to services, "date" to a.date.format(DAY), "time" to hhmm(a.time), "user" to userJson(u),
        "is_locked" to (!canceled && !past && !canCancel && !canChange), "can_cancel_now" to canCancel,
        "can_call_business" to !b.phone.isNullOrBlank(),
    )
}
