package unnamed

import android.content.Context
import android.os.Parcelable
import java.util.Date
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import ua.brilelia.core.auth.domain.data.User
import ua.brilelia.core.history.domain.data.HistoryItemState
import ua.brilelia.extension.setupTotalPriceHistoryServices
import ua.brilelia.extension.toDate

/**
 * A booking on the backend: its day "dd-MM-yyyy", time "HH:mm" and duration in minutes, with the
 * flags the backend computes from the business's policy when it is read.
 */
@Parcelize
data class Appointment(
    val id: String,
    val business: Business,
    val services: List<HistoryService> = emptyList(),
    val staff: Staff? = null,
    val user: User? = null,
    val status: HistoryItemState = HistoryItemState.DEFAULT,
    val date: String = "",
    val time: String = "",
    val duration: Int = 0,
    var review: Review? = null,
    val isLocked: Boolean = false,
    val canCancelNow: Boolean = false,
    val canCallBusiness: Boolean = false,
    val cancellationRequest: CancellationRequest? = null,
    val code: String? = null,
    val customer: AppointmentCustomer? = null,
    val history: List<HistoryServiceItem>? = null,
    val note: String? = null,
    val price: Int? = null,
    val discount: Int? = null,
    val createdAt: Date? = null,
    val location: Location? = null,
) : Parcelable {

    @IgnoredOnParcel
    val startTime: Date get() = "$date $time".toDate("dd-MM-yyyy HH:mm")

    @IgnoredOnParcel
    val endTime: Date get() = Date(startTime.time + duration * 60_000L)

    fun priceText(context: Context) = setupTotalPriceHistoryServices(services, context)
}

/** A service of an appointment; variantId is set when a variant of serviceId was booked. */
@Parcelize
data class HistoryService(
    val id: String,
    val serviceId: String,
    val variantId: String? = null,
    val name: String? = null,
    val nameUk: String? = null,
    val nameRu: String? = null,
    val description: String? = null,
    val price: Int = 0,
    val priceLimit: Int = 0,
    val duration: Int? = null,
) : Parcelable

/** A free start of the chosen day, "HH:mm" to "HH:mm". */
data class TimeSlot(val start: String, val end: String) {
    private fun minutes(time: String) = time.split(":").let { it[0].toInt() * 60 + it[1].toInt() }
    val hour: Int get() = minutes(start) / 60
    val duration: Int get() = minutes(end) - minutes(start)
}

/** A day's free slots, split into morning (before 12), day (12 to 18) and evening. */
class FreeSlots(val slots: List<TimeSlot>) {
    fun allSlots() = slots
    fun morningSlots() = slots.filter { it.hour < 12 }
    fun daySlots() = slots.filter { it.hour in 12 until 18 }
    fun nightSlots() = slots.filter { it.hour >= 18 }
}
