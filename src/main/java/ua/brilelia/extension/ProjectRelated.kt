/*
 * Extension helpers that hand work to other apps through intents, turn prices, durations and rule
 * settings into display text, and set up a map showing one business. Several launchers target one
 * app package first and fall back to a web URL on ActivityNotFoundException, while others ignore
 * any failure. The price formatters reduce their lists to a low and a high value and usually pass
 * them to setupPriceTitle. Warning lines are built as a list and then joined through
 * BulletLineFormatter.
 */
package ua.brilelia.extension

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import java.util.TimeZone

import ua.brilelia.R
import ua.brilelia.core.history.domain.data.HistoryItemState

import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

import unnamed.Address
import unnamed.Appointment
import unnamed.HistoryService
import unnamed.ServiceConfig
import unnamed.ServiceItem
import unnamed.ServicePrice

/**
 * Opens the calendar's event editor prefilled as a timed, not all-day, event with an empty
 * description and a "street, city building" location.
 */
fun Activity.addEventToCalendar(eventMilliStart: Long, eventMilliEnd: Long, businessName: String, businessAddress: Address, selectedService: List<ServiceItem>) {
    val title = getString(R.string.calendar_event_title) + " " + businessName
    val description = ""
    val location = businessAddress.street + ", " + businessAddress.city + " " + businessAddress.building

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
        putExtra(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getTimeZone("GMT-0:00").id)
    }
    startActivity(intent)
}

// Interprets the epoch millis in the given zone and returns the shifted local date-time value
private fun setKievTimeZone(eventMilliStart: Long, defaultTimeZone: String) =
    Instant.ofEpochMilli(eventMilliStart)
        .atZone(ZoneId.of(defaultTimeZone))
        .toInstant()
        .toEpochMilli()

/**
 * Null and 0 both count as empty, so a missing duration and a zero duration are treated alike.
 */
fun Int?.isDurationEmpty() = this == null || this == 0

/**
 * Checks run in order: a CANCELED or DONE status is past whatever the date, a later day is not
 * past, the same day compares times, and any earlier day is past. date must match dd-MM-yyyy or
 * parsing throws.
 */
fun Appointment.isPast(): Boolean {
    val today = LocalDate.now()
    val now = LocalTime.now()
    val day = LocalDate.parse(date, DateTimeFormatter.ofPattern("dd-MM-yyyy"))
    val pastHistoryItem = this.status == HistoryItemState.CANCELED || this.status == HistoryItemState.DONE
    return when {
        pastHistoryItem -> true
        day.isAfter(today) -> false
        // On the same day, the result comes from comparing the time parsed from time as "H:m" with
        // the current time.
        today == day -> return LocalTime.parse(time, DateTimeFormatter.ofPattern("H:m")).isBefore(now)
        else -> true
    }
}

fun Activity.openFacebookGroup(name: String) {
    val facebookUrl = "https://www.facebook.com/$name"
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/$name"))
            .setPackage("com.facebook.katana")
        startActivity(intent)
    } catch (ex: ActivityNotFoundException) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl))
        startActivity(intent)
    }
}

/**
 * Same app-then-web pattern as openFacebookGroup, with the _u path sent only to the Instagram
 * package.
 */
fun Activity.openInstagramProfile(instagramProfileName: String) {
    val uri = Uri.parse("https://instagram.com/_u/$instagramProfileName")
    val instagramIntent = Intent(Intent.ACTION_VIEW, uri)
    instagramIntent.setPackage("com.instagram.android")
    try {
        startActivity(instagramIntent)
    } catch (e: ActivityNotFoundException) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/$instagramProfileName"))
        startActivity(intent)
    }
}

/**
 * Opens the dialer with the number filled in rather than placing the call; any exception is
 * ignored.
 */
fun Activity.openPhoneDial(phoneNumber: String) {
    try {
        startActivity(
            Intent(Intent.ACTION_DIAL,
            Uri.parse("tel:$phoneNumber")
        ))
    } catch (e: Exception) {
    }
}

/**
 * Builds a mailto URI with the bug-report label as subject, an empty body and a fixed recipient;
 * if no app handles it, a toast shows the help prompt and the address instead.
 */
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
 * Splits minutes into hours and minutes and drops zero parts: 135 gives "2 hour 15 minute", 120
 * gives only the hour part with a trailing space. Zero needs its own branch because both parts
 * would otherwise be skipped, leaving empty text.
 */
fun Int.durationText(context: Context) =
    when (this) {
        0 -> "0 ${context.getString(R.string.minute)}"
        else -> {
            val hours = this / 60
            val minutes = this % 60
            var durationText = ""
            if (hours != 0) {
                durationText += "$hours ${context.getString(R.string.hour)} "
            }
            if (minutes != 0) {
                durationText += "$minutes ${context.getString(R.string.minute)}"
            }
            durationText
        }
    }

/**
 * Each line ends with a newline, so joining with no separator puts one bullet per row.
 */
private object BulletLineFormatter: (String) -> CharSequence {
    override fun invoke(line: String): CharSequence {
        return "• $line\n"
    }
}

/**
 * Adds at most one change line and one cancel line. An allowed action with a non-zero delay gets a
 * message with the delay divided by 3600 and rounded down (5400 shows 1). An allowed action with
 * zero delay adds nothing, and a forbidden action adds its fixed message. A null config yields an
 * empty list, not null.
 */
fun Context.getWarningsText(config: ServiceConfig?): List<String>? = arrayListOf<String>().apply {
    config?.let {
        if (it.changeAllowed) {
            if (it.changeDelay != 0) {
                val start = this@getWarningsText.getString(R.string.appointment_warnings_delay_change_forbid)
                val startInHours = String.format(start, it.changeDelay / 3600)
                add(startInHours)
            }
        } else {
            val openOnly = this@getWarningsText.getString(R.string.appointment_warnings_change_forbid)
            add(openOnly)
        }

        if (it.cancelAllowed) {
            if (it.cancelDelay != 0) {
                val cancel = this@getWarningsText.getString(R.string.appointment_warnings_delay_delete_forbid)
                val cancelInHours = String.format(cancel, it.cancelDelay / 3600)
                add(cancelInHours)
            }
        } else {
            val cancelS = this@getWarningsText.getString(R.string.appointment_warnings_delete_forbid)
            add(cancelS)
        }
    }
}

/**
 * A null config, or one that allows both actions with zero delays, gives an empty string.
 */
fun Context.getWarningsTextString(config: ServiceConfig?): String? {
    return getWarningsText(config)?.joinToString(separator = "", transform = BulletLineFormatter)
}

/**
 * The list must not be empty, or the !! throws. priceMax is the smallest priceLimit, so a single 0
 * limit makes the upper bound 0 and the result reads as a "from" price. Example: prices 100 and
 * 150 with limits 200 and 300 give 100 and 300, shown as "100-300₴".
 */
fun setupPriceCustomServices(customServices: List<ServicePrice>, context: Context): String {
    val priceMin = customServices.map { it.price }.minOrNull()!!
    val priceMax = customServices.map { it.priceLimit }.minOrNull()!!
    return if (priceMax == 0 && priceMin == 0) {
        ""
    } else {
        setupPriceTitle(
            priceMin,
            if (priceMax == 0) 0 else customServices.map { it.priceLimit }.maxOrNull() ?: 0,
            context
        )
    }
}

/**
 * Any service with a zero limit makes the whole total a "from" sum of prices. Otherwise prices and
 * limits are summed separately, so prices 100 and 200 with limits 150 and 250 give "300-400₴". An
 * empty list sums to 0 and 0 and gets the empty-price label.
 */
fun setupTotalPriceHistoryServices(services: List<HistoryService>, context: Context): String {
    val zeroPriceServices = services.filter { it.priceLimit == 0 }
    return if (zeroPriceServices.isNotEmpty()) {
        "${context.getString(R.string.price_prefix_from)} ${services.map { it.price }.sum()}₴"
    } else {
        val priceTotal = services.map { it.price }.sum()
        val priceTotalMax = services.map { it.priceLimit }.sum()
        setupPriceTitle(priceTotal, priceTotalMax, context)
    }
}

/**
 * Same rules as setupTotalPriceHistoryServices, applied to ServiceItem.
 */
fun setupTotalPriceServices(services: List<ServiceItem>, context: Context): String {
    val zeroPriceServices = services.filter { it.priceLimit == 0 }
    return if (zeroPriceServices.isNotEmpty()) {
        "${context.getString(R.string.price_prefix_from)} ${services.map { it.price }.sum()}₴"
    } else {
        val priceTotal = services.map { it.price }.sum()
        val priceTotalMax = services.map { it.priceLimit }.sum()
        setupPriceTitle(priceTotal, priceTotalMax, context)
    }
}


/**
 * Branch order matters: the zero-price "till" case must come before the range check, or 0 and 300
 * would print as "0-300₴". Both values zero, or a price above a non-zero max such as 500 and 300,
 * fall through to the empty-price label.
 */
fun setupPriceTitle(price: Int, priceMax: Int, context: Context): String {
    return when {
        price == priceMax && priceMax != 0 && price != 0 -> {
            "$price₴"
        }
        price == 0 && priceMax > 0 -> {
            "${context.getString(R.string.price_prefix_till)} $priceMax₴"
        }
        price < priceMax -> {
            "$price-$priceMax₴"
        }
        price > 0 && priceMax == 0 -> {
            "${context.getString(R.string.price_prefix_from)} $price₴"
        }
        else -> {
            "${context.getString(R.string.price_prefix_empty)}"
        }
    }
}

/**
 * Latitude and longitude must be set, or the !! throws. Scrolling and the toolbar are turned off,
 * and the zoom can't go below 15, so the map stays a fixed close view of the marker.
 */
fun GoogleMap.showBusiness(name: String, address: Address) {
    val businessLatLng = LatLng(
        address.latitude!!,
        address.longitude!!
    )

    setMinZoomPreference(DEFAULT_MAP_ZOOM)
    uiSettings.isMapToolbarEnabled = false
    uiSettings.isScrollGesturesEnabled = false

    val marker = BitmapDescriptorFactory.fromResource(R.drawable.chocolat)
    val updateLatLng = CameraUpdateFactory.newLatLng(businessLatLng)
    moveCamera(updateLatLng)

    val markerOptions = MarkerOptions()
        .position(businessLatLng)
        .icon(marker)
        .title(name)

    addMarker(markerOptions)
}

private const val DEFAULT_MAP_ZOOM = 15F

/**
 * The query holds the encoded address, so the maps app searches for it rather than showing 0,0.
 * Failure, such as the app being absent, is ignored.
 */
fun Activity.showOnMap(address: String) {
    try {
        val uri = Uri.parse("geo:0,0?q=${Uri.encode(address)}")
        val mapIntent = Intent(Intent.ACTION_VIEW, uri)
        mapIntent.setPackage("com.google.android.apps.maps")
        startActivity(mapIntent)
    } catch (e: Exception) {
    }
}

/**
 * Copies the shared fields by position and fills every remaining argument with null or false.
 */
fun HistoryService.toService() = ServiceItem(
    id,
    nameUk,
    nameRu,
    description,
    price,
    priceLimit,
    duration,
    null,
    name,
    false,
    false,
    false,
    false,
    false,
    null
)


/**
 * Formats the receiver with the Long.toString(pattern) helper and parses that text back with the
 * same pattern, keeping only the date.
 */
fun Long.toLocalDate() = LocalDate.parse(toString("yyyy-MM-dd'T'HH:mm:ssZ"), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ"))

/**
 * The pattern must contain year, month and day fields, or LocalDate.parse throws.
 */
fun Long.toLocalDate(format: String) = LocalDate.parse(toString(format), DateTimeFormatter.ofPattern(format))

/**
 * Elvis binds tighter than >=, so null text counts as length 0 and fails, while any two
 * characters, spaces included, pass.
 */
fun TextView.validateFullName(): Boolean {
    return text?.length ?: 0 >= 2
}

/**
 * Only the length of trimmedString is checked, and it must be exactly nine.
 */
fun TextView.validatePhone(): Boolean = trimmedString.length == 9
