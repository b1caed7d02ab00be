package ua.brilelia.extension

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.maps.model.LatLng

import java.util.TimeZone

import ua.brilelia.R
import ua.brilelia.core.history.domain.data.HistoryItemState

import unnamed.Address
import unnamed.BitmapDescriptors
import unnamed.BusinessMap
import unnamed.Calendar2
import unnamed.CameraUpdates
import unnamed.DateFormats
import unnamed.DateTimes
import unnamed.HistoryItem
import unnamed.HistoryService
import unnamed.MarkerOptions
import unnamed.ServiceConfig
import unnamed.ServiceItem
import unnamed.ServicePrice
import unnamed.TimeOfDay
import unnamed.TimeZones

fun Activity.addEventToCalendar(eventMilliStart: Long, eventMilliEnd: Long, businessName: String, businessAddress: Address, selectedService: List<ServiceItem>) {
    val title = getString(R.string.label_appointment) + " " + businessName
    val description = ""
    val location = businessAddress.a() + ", " + businessAddress.f() + " " + businessAddress.b()

    // Both ends are interpreted in the same Europe/Kiev zone.
    val beginTime = setKievTimeZone(eventMilliStart, "Europe/Kiev")
    val endTime = setKievTimeZone(eventMilliEnd, "Europe/Kiev")

    val intent = Intent(Intent.ACTION_EDIT).apply {
        type = "vnd.android.cursor.item/event"
        putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
        putExtra(CalendarContract.Events.ALL_DAY, false)
        putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
        putExtra(CalendarContract.Events.TITLE, title)
        putExtra(CalendarContract.Events.DESCRIPTION, description)
        putExtra(CalendarContract.Events.EVENT_LOCATION, location)
        putExtra(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getTimeZone("GMT-0:00"))
    }
    startActivity(intent)
}

// Interprets the epoch millis in the given zone and returns the shifted local date-time value
private fun setKievTimeZone(eventMilliStart: Long, defaultTimeZone: String) =
    DateTimes.s(eventMilliStart)
        .j(TimeZones.o(defaultTimeZone))
        .r()
        .C()

/**
 * Null and 0 are treated the same.
 */
fun Int?.isDurationEmpty() = this == null || this == 0

fun HistoryItem.isPast(): Boolean {
    val today = Calendar2.S()
    val now = TimeOfDay.v()
    val day = Calendar2.Y(c(), DateFormats.h("dd-MM-yyyy"))
    // Canceled and done items count as past whatever their date and time.
    val pastHistoryItem = this.i() == HistoryItemState.CANCELED || this.i() == HistoryItemState.DONE
    return when {
        pastHistoryItem -> true
        day.p(today) -> false
        // On the same day, the result comes from comparing the time parsed from k() as "H:m" with
        // the current time.
        today == day -> return TimeOfDay.D(k(), DateFormats.h("H:m")).t(now)
        else -> true
    }
}

fun Activity.openFacebookGroup(name: String) {
    val facebookUrl = "https://www.facebook.com/$name"
    try {
        // Pinning the package makes startActivity throw when the app is not installed, which
        // triggers the browser fallback.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/$name"))
            .setPackage("com.facebook.katana")
        startActivity(intent)
    } catch (ex: ActivityNotFoundException) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl))
        startActivity(intent)
    }
}

fun Activity.openInstagramProfile(instagramProfileName: String) {
    val uri = Uri.parse("https://instagram.com/_u/$instagramProfileName")
    val likeIng = Intent(Intent.ACTION_VIEW, uri)
    // Same pattern as the Facebook link: a missing app falls back to the web profile.
    likeIng.setPackage("com.instagram.android")
    try {
        startActivity(likeIng)
    } catch (e: ActivityNotFoundException) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/$instagramProfileName"))
        startActivity(intent)
    }
}

fun Activity.openPhoneDial(phoneNumber: String) {
    try {
        startActivity(
            Intent(Intent.ACTION_DIAL,
            Uri.parse("tel:$phoneNumber")
        ))
    } catch (e: Exception) {
    }
}

fun Context.setupHelpEmailIntentAction() {
    val emailIntent = Intent(Intent.ACTION_VIEW)
    val data =
        "mailto:?subject=${this.getString(R.string.label_bug_report)}&body=&to=support@mail.example"
    emailIntent.data = Uri.parse(data)
    try {
        startActivity(emailIntent)
    } catch (e: ActivityNotFoundException) {
        // cannot send email for some reason
        val toast = Toast.makeText(
            this,
            this.getString(R.string.app_dialog_help_promt) + " support@mail.example",
            Toast.LENGTH_SHORT
        )
        toast.show()
    }
}

/**
 * Example: 90 gives "1 h 30 min", and 60 gives "1 h " with a trailing space, because the minutes
 * part is skipped when it is zero.
 */
fun Int.durationText(context: Context) =
    when (this) {
        0 -> "0 ${context.getString(R.string.duration_time_minutes)}"
        else -> {
            val hours = this / 60
            val minutes = this % 60
            var durationText = ""
            if (hours != 0) {
                durationText += "$hours ${context.getString(R.string.duration_time_hours)} "
            }
            if (minutes != 0) {
                durationText += "$minutes ${context.getString(R.string.duration_time_minutes)}"
            }
            durationText
        }
    }

private object BulletLineFormatter: (String) -> CharSequence {
    override fun invoke(line: String): CharSequence {
        // Every line ends with a newline, so the joined text also ends with one.
        return "• $line\n"
    }
}

/**
 * Never returns null. A null config gives an empty list. An enabled rule with a zero value adds no
 * line.
 */
fun Context.getWarningsText(config: ServiceConfig?): List<String>? = arrayListOf<String>().apply {
    config?.let {
        if (it.d()) {
            if (it.a() != 0) {
                val start = this@getWarningsText.getString(R.string.text_warnings_delay_change_forbid)
                // Integer division by 3600 truncates, so 5400 becomes 1.
                val startInHours = String.format(start, it.a() / 3600)
                add(startInHours)
            }
        } else {
            val openOnly = this@getWarningsText.getString(R.string.text_warnings_change_forbid)
            add(openOnly)
        }

        if (it.e()) {
            if (it.b() != 0) {
                val cancel = this@getWarningsText.getString(R.string.text_warnings_delay_delete_forbid)
                val cancelInHours = String.format(cancel, it.b() / 3600)
                add(cancelInHours)
            }
        } else {
            val cancelS = this@getWarningsText.getString(R.string.text_warnings_delete_forbid)
            add(cancelS)
        }
    }
}

fun Context.getWarningsTextString(config: ServiceConfig?): String? {
    return getWarningsText(config)?.joinToString(separator = "", transform = BulletLineFormatter)
}

fun setupPriceCustomServices(customServices: List<ServicePrice>, context: Context): String {
    val priceMin = customServices.map { it.e() }.minOrNull()!!
    // The smallest upper price is taken, so a single service with no upper price (0) makes the
    // whole range open-ended. An empty list throws here.
    val priceMax = customServices.map { it.f() }.minOrNull()!!
    return if (priceMax == 0 && priceMin == 0) {
        ""
    } else {
        setupPriceTitle(
            priceMin,
            if (priceMax == 0) 0 else customServices.map { it.f() }.maxOrNull() ?: 0,
            context
        )
    }
}

fun setupTotalPriceHistoryServices(services: List<HistoryService>, context: Context): String {
    // If any service has an upper price of 0, no total upper bound exists, so only the summed
    // lower prices are shown with the "from" prefix.
    val zeroPriceCount = services.filter { it.e() == 0 }
    return if (zeroPriceCount.isNotEmpty()) {
        "${context.getString(R.string.text_price_from)} ${services.map { it.d() }.sum()}₴"
    } else {
        val priceTotal = services.map { it.d() }.sum()
        val priceTotalMax = services.map { it.e() }.sum()
        setupPriceTitle(priceTotal, priceTotalMax, context)
    }
}

fun setupTotalPriceServices(services: List<ServiceItem>, context: Context): String {
    val zeroPriceCount = services.filter { it.h() == 0 }
    return if (zeroPriceCount.isNotEmpty()) {
        "${context.getString(R.string.text_price_from)} ${services.map { it.g() }.sum()}₴"
    } else {
        val priceTotal = services.map { it.g() }.sum()
        val priceTotalMax = services.map { it.h() }.sum()
        setupPriceTitle(priceTotal, priceTotalMax, context)
    }
}


/**
 * Branch order matters: the zero-lower case must come before price < priceMax, or (0, 300) would
 * show "0-300₴". (100, 100) gives "100₴", (100, 0) gives "from 100₴", and (0, 0) or price above
 * priceMax gives the empty-price text.
 */
fun setupPriceTitle(price: Int, priceMax: Int, context: Context): String {
    return when {
        price == priceMax && priceMax != 0 && price != 0 -> {
            "$price₴"
        }
        price == 0 && priceMax > 0 -> {
            "${context.getString(R.string.text_price_up_to)} $priceMax₴"
        }
        price < priceMax -> {
            "$price-$priceMax₴"
        }
        price > 0 && priceMax == 0 -> {
            "${context.getString(R.string.text_price_from)} $price₴"
        }
        else -> {
            "${context.getString(R.string.price_prefix_empty)}"
        }
    }
}

fun BusinessMap.showBusiness(name: String, address: Address) {
    val businessLatLng = LatLng(
        address.c(),
        address.e()
    )

    f(DEFAULT_MAP_ZOOM)
    d().a(false)
    d().b(false)

    val marker = BitmapDescriptors.a(R.drawable.chocolat)
    val updateLatLng = CameraUpdates.a(businessLatLng)
    e(updateLatLng)

    val markerOptions = MarkerOptions()
        .N(businessLatLng)
        .J(marker)
        .O(name)

    a(markerOptions)
}

private const val DEFAULT_MAP_ZOOM = 15F

fun Activity.showOnMap(address: String) {
    try {
        // With the 0,0 geo URI, Maps searches for the q text instead of using coordinates. Any
        // failure, including a missing Maps app, is ignored.
        val uri = Uri.parse("geo:0,0?q=${address}")
        val mapIntent = Intent(Intent.ACTION_VIEW, uri)
        mapIntent.setPackage("com.google.android.apps.maps")
        startActivity(mapIntent)
    } catch (e: Exception) {
    }
}

/**
 * Arguments are positional, so their order must follow the ServiceItem constructor.
 */
fun HistoryService.toService() = ServiceItem(
    i(),
    h(),
    g(),
    f(),
    d(),
    e(),
    c(),
    null,
    b(),
    false,
    false,
    false,
    false,
    false,
    null
)


fun Long.toLocalDate() = Calendar2.Y(toString("yyyy-MM-dd'T'HH:mm:ssZ"), DateFormats.h("yyyy-MM-dd'T'HH:mm:ssZ"))

fun Long.toLocalDate(format: String) = Calendar2.Y(toString(format), DateFormats.h(format))

fun TextView.validateFullName(): Boolean {
    // Null text counts as length 0, so it fails.
    return text?.length ?: 0 >= 2
}

fun TextView.validatePhone(): Boolean = trimmedString().length == 9
