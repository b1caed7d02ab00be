// Stand-in for the booking backend's rules: free slots, SMS codes, booking, rescheduling,
// cancelling, reviews, favourites and the business listing, over the in-memory data of
// BookingBackend. Own code, written from how the app calls the backend. Not thread-safe on its
// own: BookingBackend calls it under its one lock.
package stubs.booking

import com.google.gson.JsonObject
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** A refused request: the HTTP status and the Ukrainian text sent as {"error": text}. */
internal class ApiError(val status: Int, message: String) : RuntimeException(message)

internal val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy")

internal fun parseDay(text: String?): LocalDate =
    runCatching { LocalDate.parse(text!!.trim(), DAY) }.getOrElse { throw ApiError(400, "Некоректна дата") }

internal fun parseTime(text: String?): Int =
    runCatching { minutesOf(text!!) }.getOrElse { throw ApiError(400, "Некоректний час") }

/** "+380XXXXXXXXX" for the usual ways of writing a Ukrainian number; other numbers by their digits. */
internal fun normPhone(phone: String): String {
    val digits = phone.filter { it.isDigit() }
    return "+" + if (digits.length == 10 && digits.startsWith("0")) "38$digits" else digits
}

internal class Store(seed: JsonObject, today: LocalDate) {
    val step = seed.int("slot_step", 30)
    val reasons: List<String> = seed.strs("cancellation_reasons")
    private var seq = 100
    private fun next() = ++seq
    val users = LinkedHashMap<String, User>()
    val favorites = HashMap<String, MutableSet<String>>()
    val businesses = LinkedHashMap<String, Business>()
    val appts = LinkedHashMap<String, Appt>()
    val catalogue = LinkedHashMap<String, List<CatalogueEntry>>()
    /** The last code sent to each phone (the outbox), and the codes not used yet. */
    val outbox = LinkedHashMap<String, String>()
    private val pending = HashMap<String, String>()
    private val random = SecureRandom()

    init {
        for (u in seed.objs("users")) {
            users[u.str("id")!!] = User(u.str("id")!!, u.str("phone")!!, u.str("full_name").orEmpty(), u.str("email").orEmpty())
        }
        seed.objOrNull("favorites")?.entrySet()?.forEach { (user, ids) ->
            favorites[user] = ids.asJsonArray.map { it.asString }.toMutableSet()
        }
        for (b in seed.objs("businesses")) readBusiness(b, today, ::next).let { businesses[it.id] = it }
        for (a in seed.objs("appointments")) {
            val b = businesses[a.str("business_id")]!!
            val ids = a.strs("services")
            val appt = Appt(
                a.str("id")!!, a.str("code")!!, b.id, a.str("user_id")!!, ids, a.str("staff_id"),
                today.plusDays(a.int("day").toLong()), minutesOf(a.str("time")!!), duration(b, ids),
                a.str("status") ?: "created", today.plusDays(a.int("created_day").toLong()).atTime(12, 0),
                a.get("cancel_reason")?.takeUnless { it.isJsonNull }?.asInt, a.str("note"),
            )
            appts[appt.id] = appt
        }
        seed.objOrNull("catalogue")?.entrySet()?.forEach { (type, c) -> catalogue[type] = readCatalogue(c.asJsonObject) }
    }

    fun business(id: String?) = businesses[id] ?: throw ApiError(404, "Заклад не знайдено")
    fun appt(id: String?) = appts[id] ?: throw ApiError(404, "Запис не знайдено")
    fun user(id: String?) = users[id] ?: throw ApiError(404, "Користувача не знайдено")
    fun knownUser(id: String?) = users[id] ?: throw ApiError(401, "Потрібно увійти")

    // ------------------------------------------------------------ services and slots

    fun duration(b: Business, ids: List<String>) =
        ids.sumOf { id -> b.variant(id)?.duration ?: b.service(id)?.duration ?: 0 }

    fun price(b: Business, ids: List<String>) = ids.sumOf { id -> b.variant(id)?.price ?: b.service(id)?.price ?: 0 }

    fun checkIds(b: Business, ids: List<String>, status: Int) {
        ids.firstOrNull { !b.knows(it) }?.let { throw ApiError(status, "Послугу не знайдено: $it") }
    }

    private fun performs(st: Staff, b: Business, id: String): Boolean {
        val own = st.services ?: return true
        return id in own || b.variant(id)?.parentId in own
    }

    /** The masters that perform all [ids]: all of them, or the one asked for ("0" or null = any). */
    fun masters(b: Business, ids: List<String>, staffId: String?, status: Int = 404): List<Staff> {
        val able = b.masters.filter { st -> ids.all { performs(st, b, it) } }
        if (staffId.isNullOrBlank() || staffId == "0") return able
        val st = b.masters.firstOrNull { it.id == staffId } ?: throw ApiError(status, "Майстра не знайдено")
        return if (st in able) listOf(st) else emptyList()
    }

    fun bookable(b: Business, selected: List<String>): List<String> {
        checkIds(b, selected, 404)
        val all = b.services.flatMap { s -> listOf(s.id) + s.variants.orEmpty().map { it.id } }
        return all.filter { id -> masters(b, selected + id, null).isNotEmpty() }
    }

    /** Free starts (minutes of the day) of one master on [date] for [duration] minutes. */
    fun freeStarts(b: Business, st: Staff, date: LocalDate, duration: Int, ignore: String? = null): List<Int> {
        val now = LocalDateTime.now()
        if (date.isBefore(now.toLocalDate())) return emptyList()
        val hours = (st.week ?: b.week)[date.dayOfWeek] ?: return emptyList()
        val len = if (duration > 0) duration else step
        val busy = appts.values.filter {
            it.businessId == b.id && (it.staffId ?: "") == st.id && it.date == date && it.status != "canceled" && it.id != ignore
        }
        val nowMinute = if (date == now.toLocalDate()) now.hour * 60 + now.minute else -1
        val out = ArrayList<Int>()
        var t = hours.start
        while (t + len <= hours.end) {
            if (t > nowMinute && busy.none { t < it.time + it.duration && it.time < t + len }) out += t
            t += step
        }
        return out
    }

    fun slots(b: Business, date: LocalDate, ids: List<String>, staffId: String?): List<Int> {
        checkIds(b, ids, 404)
        val duration = duration(b, ids)
        return masters(b, ids, staffId).flatMap { freeStarts(b, it, date, duration) }.toSortedSet().toList()
    }

    fun dates(b: Business, from: String?, ids: List<String>, staffId: String?): List<String> {
        val today = LocalDate.now()
        val fromDay = from?.toLongOrNull()?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate() }
            ?: runCatching { LocalDate.parse(from, DAY) }.getOrNull()
        val first = if (fromDay != null && fromDay.isAfter(today)) fromDay else today
        val end = today.plusDays((b.bookingWindow ?: 30).toLong())
        return generateSequence(first) { it.plusDays(1) }.takeWhile { it.isBefore(end) }
            .filter { slots(b, it, ids, staffId).isNotEmpty() }.map { it.format(DAY) }.toList()
    }

    // ------------------------------------------------------------ SMS codes and users

    /** No code: one is sent to [phone] (401); a wrong one: 409; the right one is used up. */
    fun confirm(phone: String, code: String?) {
        val key = normPhone(phone)
        if (code.isNullOrBlank()) {
            val sent = (1000 + random.nextInt(9000)).toString()
            outbox[key] = sent
            pending[key] = sent
            throw ApiError(401, "Код підтвердження надіслано в SMS")
        }
        if (pending[key] != code.trim()) throw ApiError(409, "Невірний код підтвердження")
        pending.remove(key)
    }

    fun userByPhone(phone: String, name: String?, email: String?): User =
        users.values.firstOrNull { normPhone(it.phone) == normPhone(phone) }
            ?: User("u${next()}", normPhone(phone), name.orEmpty(), email.orEmpty()).also { users[it.id] = it }

    fun login(body: JsonObject): User {
        val phone = body.str("phone")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "Вкажіть номер телефону")
        confirm(phone, body.str("auth_code"))
        return userByPhone(phone, body.str("full_name"), body.str("email"))
    }

    fun favorite(userId: String, businessId: String, add: Boolean) {
        knownUser(userId)
        business(businessId)
        val set = favorites.getOrPut(userId) { LinkedHashSet() }
        if (add) set += businessId else set -= businessId
    }

    fun isFavorite(userId: String?, businessId: String) = favorites[userId]?.contains(businessId) == true

    // ------------------------------------------------------------ appointments

    fun canChange(a: Appt, b: Business, now: LocalDateTime) = a.status != "canceled" && b.policy.changeAllowed &&
        now.isBefore(a.start.minusSeconds(b.policy.changeDelay.toLong()))

    fun canCancel(a: Appt, b: Business, now: LocalDateTime) = a.status != "canceled" && b.policy.cancelAllowed &&
        now.isBefore(a.start.minusSeconds(b.policy.cancelDelay.toLong()))

    fun book(body: JsonObject): Appt {
        val b = business(body.str("business_id"))
        val ids = body.strs("subtypes_ids")
        if (ids.isEmpty()) throw ApiError(406, "Оберіть послугу")
        checkIds(b, ids, 406)
        val date = parseDay(body.str("date"))
        val time = parseTime(body.str("time"))
        val duration = duration(b, ids)
        val masters = masters(b, ids, body.objOrNull("staff")?.str("id"), 406)
        if (masters.isEmpty()) throw ApiError(406, "Немає майстра, який виконує обрані послуги")
        val st = masters.firstOrNull { time in freeStarts(b, it, date, duration) }
            ?: throw ApiError(406, "Цей час уже зайнятий, оберіть інший")
        val userId = body.str("user_id")?.takeIf { it.isNotBlank() }
        val user = if (userId != null) knownUser(userId) else {
            val nu = body.objOrNull("new_user") ?: throw ApiError(400, "Потрібні дані користувача")
            val phone = nu.str("phone")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "Вкажіть номер телефону")
            confirm(phone, body.str("auth_code"))
            userByPhone(phone, nu.str("name"), "")
        }
        val code = (100000 + random.nextInt(900000)).toString()
        val a = Appt("a${next()}", code, b.id, user.id, ids, st.id.ifEmpty { null }, date, time, duration,
            "created", LocalDateTime.now().withNano(0), null, null)
        appts[a.id] = a
        return a
    }

    fun change(id: String, body: JsonObject): Appt {
        val a = appt(id)
        val b = business(a.businessId)
        val date = parseDay(body.str("date"))
        val time = parseTime(body.str("time"))
        val now = LocalDateTime.now()
        if (a.status == "canceled") throw ApiError(403, "Запис скасовано, його не можна перенести")
        if (!b.policy.changeAllowed) throw ApiError(403, "Заклад не дозволяє переносити записи")
        if (!canChange(a, b, now)) throw ApiError(403, "Перенести запис уже неможливо: до візиту замало часу")
        val masters = masters(b, a.ids, a.staffId, 406)
        val st = masters.firstOrNull { time in freeStarts(b, it, date, a.duration, a.id) }
            ?: throw ApiError(406, "Цей час уже зайнятий, оберіть інший")
        confirm(user(a.userId).phone, body.str("auth_code"))
        a.date = date
        a.time = time
        a.staffId = st.id.ifEmpty { null }
        a.status = "changed"
        return a
    }

    fun cancel(id: String, body: JsonObject): Appt {
        val a = appt(id)
        val b = business(a.businessId)
        val now = LocalDateTime.now()
        if (a.status == "canceled") throw ApiError(403, "Запис уже скасовано")
        if (!a.start.isAfter(now)) throw ApiError(403, "Минулий запис не можна скасувати")
        if (!b.policy.cancelAllowed) throw ApiError(403, "Заклад не дозволяє скасовувати записи")
        if (!canCancel(a, b, now)) throw ApiError(403, "Скасувати запис уже неможливо: до візиту замало часу")
        val reason = body.get("reason")?.takeUnless { it.isJsonNull }?.asInt
        if (reason == null || reason !in 1..reasons.size) throw ApiError(400, "Невідома причина скасування")
        confirm(user(a.userId).phone, body.str("auth_code"))
        a.status = "canceled"
        a.cancelReason = reason
        return a
    }

    fun review(id: String, body: JsonObject): Review {
        val a = appt(id)
        val b = business(a.businessId)
        if (body.str("user_id") != a.userId) throw ApiError(403, "Відгук може залишити лише клієнт цього запису")
        if (a.status == "canceled" || a.end.isAfter(LocalDateTime.now())) {
            throw ApiError(406, "Відгук можна залишити лише після візиту")
        }
        if (a.reviewId != null) throw ApiError(409, "Відгук на цей запис уже залишено")
        val rating = body.get("rating")?.takeUnless { it.isJsonNull }?.asInt
        if (rating == null || rating !in 1..5) throw ApiError(400, "Оцінка має бути від 1 до 5")
        val author = if (body.bool("is_anonymous", false)) null else users[a.userId]?.fullName
        val r = Review("r${next()}", a.userId, a.id, author, rating, LocalDate.now(), body.str("text"), null, next())
        b.reviews += r
        a.reviewId = r.id
        return r
    }

    fun reviews(b: Business): List<Review> = b.reviews.sortedWith(compareByDescending<Review> { it.date }.thenByDescending { it.seq })

    fun userReviews(userId: String): List<Review> = businesses.values.flatMap { it.reviews }
        .filter { it.userId == userId }.sortedWith(compareByDescending<Review> { it.date }.thenByDescending { it.seq })

    fun userAppointments(userId: String): List<Appt> =
        appts.values.filter { it.userId == userId }.sortedByDescending { it.start }

    // ------------------------------------------------------------ listing

    /** business/all and its stream: the matches, sorted, with distances (metres) when lat/lng are given. */
    fun list(q: Map<String, String>): List<Pair<Business, Double?>> {
        val tag = q["tag"]
        val priceRate = q["price_rate"]?.toIntOrNull()
        val lat = q["lat"]?.toDoubleOrNull()
        val lng = q["lng"]?.toDoubleOrNull()
        var found = businesses.values.filter { b ->
            (tag == null || b.name.contains(tag, true) || b.serviceType.equals(tag, true) ||
                b.services.any { it.type.equals(tag, true) }) && (priceRate == null || b.priceLevel == priceRate)
        }.map { b ->
            val d = if (lat != null && lng != null && b.address.latitude != null && b.address.longitude != null) {
                metres(lat, lng, b.address.latitude, b.address.longitude)
            } else null
            b to d
        }
        fun lowest(b: Business) = b.services.minOfOrNull { it.price } ?: 0
        found = when (q["sort"]) {
            "best" -> found.sortedByDescending { rating(reviews(it.first)) }
            "min_price" -> found.sortedBy { lowest(it.first) }
            "max_price" -> found.sortedByDescending { lowest(it.first) }
            "location" -> found.sortedBy { it.second ?: Double.MAX_VALUE }
            else -> found
        }
        val after = q["last_id"]?.let { id -> found.indexOfFirst { it.first.id == id } } ?: -1
        val limit = q["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: Int.MAX_VALUE
        return found.drop(after + 1).take(limit)
    }

    private fun metres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return Math.round(2 * r * asin(sqrt(h))).toDouble()
    }
}

/** The average of the ratings to one decimal; 0.0 without reviews. */
internal fun rating(reviews: List<Review>): Double =
    if (reviews.isEmpty()) 0.0 else Math.round(reviews.map { it.rating }.average() * 10) / 10.0
