/*
 * Holds the parcelable business model that the listing, the card and the booking screens pass
 * around. Its address, rating breakdown, reviews, schedule and change rules are nested values.
 * Every field but id and name has a default, so a Business can be built from those two alone.
 * WeekSchedule keeps one nullable DaySchedule per weekday, where null means closed, and days
 * returns them Sunday first, each tagged with its DayOfWeek. DaySchedule parses its HH:mm strings
 * with ThreeTenBP's LocalTime to say whether it is open at a given time.
 */
package unnamed

import android.content.Context
import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalTime
import org.threeten.bp.format.TextStyle
import ua.brilelia.R
import java.util.Locale

/** A salon of the booking backend, as its card and the booking screens show it. */
@Parcelize
data class Business(
    val id: String,
    val name: String,
    val description: String? = null,
    val phone: String? = null,
    val instagram: String? = null,
    val address: Address = Address(),
    val distance: Double? = null,
    val priceLevel: Int = 0,
    var favorite: Boolean? = null,
    val rating: Double = 0.0,
    val reviewsCount: Int = 0,
    val ratingBreakdown: RatingBreakdown? = null,
    val images: List<String> = emptyList(),
    val services: List<ServiceItem>? = null,
    val searchResults: List<ServiceItem>? = null,
    val serviceType: String? = null,
    val schedule: WeekSchedule? = null,
    val reviews: List<Review>? = null,
    val cancellationPolicy: ServiceConfig? = null,
    val subtitle: String? = null,
    val website: String? = null,
    val verified: Boolean = false,
    val isFeatured: Boolean = false,
    val bookingWindow: Int? = null,
    val geo: Geo? = null,
    val timezone: String? = null,
    val scheduleSettings: ScheduleSettings? = null,
) : Parcelable, Entity {

    /** The distance in metres, or kilometres from one kilometre on. */
    fun formatDistance(context: Context): String {
        // A missing distance counts as 0 and shows as 0 metres.
        val metres = distance ?: 0.0
        // Below 1000 the metres are truncated, so 999.9 shows as 999. From 1000 on it shows
        // kilometres to one decimal, with Locale.US giving a dot, so 1234.0 shows as 1.2.
        return if (metres < 1000) "${metres.toInt()} ${context.getString(R.string.meters)}"
        else String.format(Locale.US, "%.1f %s", metres / 1000, context.getString(R.string.km))
    }
}

/** Marks the rows of the business listing. */
interface Entity

/**
 * Empty strings stand for unknown parts of the address, and each coordinate is optional on its
 * own.
 */
@Parcelize
data class Address(
    val street: String = "",
    val city: String = "",
    val district: String = "",
    val building: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
) : Parcelable {
    /**
     * Both coordinates are needed; one alone counts as none.
     */
    fun hasCoordinates() = latitude != null && longitude != null
}

/** A business's rules for changing and cancelling; the delays are seconds before the start. */
@Parcelize
data class ServiceConfig(
    val hasWarnings: Boolean = false,
    val requiresCall: Boolean = false,
    val isFreeCancel: Boolean = true,
    val changeAllowed: Boolean = true,
    val changeDelay: Int = 0,
    val cancelAllowed: Boolean = true,
    val cancelDelay: Int = 0,
) : Parcelable

/**
 * One count for each star value from one to five.
 */
@Parcelize
data class RatingBreakdown(val one: Int = 0, val two: Int = 0, val three: Int = 0, val four: Int = 0, val five: Int = 0) :
    Parcelable

/**
 * date is the dd-MM-yyyy string that ReviewsAdapter parses.
 */
@Parcelize
data class Review(
    val id: String,
    val author: String? = null,
    val rating: Int,
    val date: String,
    val text: String? = null,
    val reply: String? = null,
) : Parcelable

/** A master of a business; id "0" stands for any master. */
@Parcelize
data class Staff(
    val id: String,
    val name: String? = null,
    val role: String? = null,
    val photo: String? = null,
) : Parcelable

@Parcelize
data class WeekSchedule(
    val monday: DaySchedule? = null,
    val tuesday: DaySchedule? = null,
    val wednesday: DaySchedule? = null,
    val thursday: DaySchedule? = null,
    val friday: DaySchedule? = null,
    val saturday: DaySchedule? = null,
    val sunday: DaySchedule? = null,
) : Parcelable {
    /** Sunday first, as Calendar.DAY_OF_WEEK - 1 indexes it; a closed day is null. */
    val days: List<DaySchedule?>
        get() = listOf(
            sunday?.copy(day = DayOfWeek.SUNDAY), monday?.copy(day = DayOfWeek.MONDAY),
            tuesday?.copy(day = DayOfWeek.TUESDAY), wednesday?.copy(day = DayOfWeek.WEDNESDAY),
            thursday?.copy(day = DayOfWeek.THURSDAY), friday?.copy(day = DayOfWeek.FRIDAY),
            saturday?.copy(day = DayOfWeek.SATURDAY)
        )
}

/** Opening hours of one day, "HH:mm". */
@Parcelize
data class DaySchedule(val start: String, val end: String, val day: DayOfWeek? = null) : Parcelable {
    /**
     * end is parsed again on each access; start and end must be HH:mm, or LocalTime.parse throws.
     */
    val closingTime: LocalTime get() = LocalTime.parse(end)
    val closingText: String get() = end
    /**
     * The day name in Ukrainian, standalone form. It is empty when day is null, which holds unless
     * the schedule came through WeekSchedule.days.
     */
    val dayName: String get() = day?.getDisplayName(TextStyle.FULL_STANDALONE, Locale("uk")).orEmpty()

    /**
     * Start is inclusive and end exclusive: for 09:00 to 18:00, 09:00 counts as open and 18:00 as
     * closed.
     */
    fun isOpenAt(time: LocalTime) = !time.isBefore(LocalTime.parse(start)) && time.isBefore(closingTime)
}
