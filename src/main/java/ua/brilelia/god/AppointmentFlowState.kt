/*
 * Holds the mutable choices of an appointment booking in progress (business, selected service ids,
 * time range, duration and staff) together with the user and FCM token, and resolves the stored
 * ids into service items of the chosen business. The clear methods drop the choices of a single
 * step, while reset drops every choice except the user and token.
 */
package ua.brilelia.god

import ua.brilelia.core.auth.domain.data.User
import unnamed.Business
import unnamed.ServiceItem
import unnamed.Staff

class AppointmentFlowState(
    var business: Business? = null,
    var selectedServiceIds: MutableList<String> = mutableListOf(),
    var startTime: Long? = null,
    var endTime: Long? = null,
    var duration: Int? = null,
    var staff: Staff? = null,
    var user: User? = null,
    var fcmToken: String? = null,
) {

    /**
     * Rebuilt from the ids on every read; the business must be set first, because with business
     * null the !! throws a NullPointerException.
     */
    val services: List<ServiceItem>
        get() = idsToServices(selectedServiceIds, business!!)

    /**
     * The user and the FCM token are left as they are.
     */
    fun reset() {
        business = null
        // A fresh list replaces the old one instead of clearing it, so any caller still holding
        // the previous list keeps its contents.
        selectedServiceIds = mutableListOf()
        startTime = null
        endTime = null
        duration = null
        staff = null
    }

    fun clearServices() {
        selectedServiceIds = mutableListOf()
    }

    fun clearStaff() {
        staff = null
    }

    /**
     * Duration is cleared together with the two timestamps.
     */
    fun clearTimes() {
        startTime = null
        endTime = null
        duration = null
    }

    /**
     * Output keeps the order of the ids, and unmatched ids yield nothing. For example, ids ["a",
     * "p"], where service "a" exists and service "b" has two prices with serviceId "p", give three
     * items: "a" itself, then two items that carry b's names and notes with each price's values,
     * all marked favorite.
     */
    companion object {
        // An id that matches no service is looked up among the services' prices; every matching price becomes an item.
        fun idsToServices(serviceIds: List<String>, business: Business) = serviceIds.flatMap { id ->
            business.services?.find { it.id == id }?.let { listOf(it) }
                ?: business.services?.flatMap { service ->
                    service.subServices?.filter { id == it.serviceId }
                        ?.map { price ->
                            ServiceItem(
                                nameRu = service.nameRu,
                                nameUk = service.nameUk,
                                id = price.serviceId ?: "",
                                description = service.description,
                                price = price.price,
                                priceLimit = price.priceLimit,
                                duration = price.duration,
                                name = price.name,
                                isPopular = service.isPopular,
                                isFavorite = true,
                                notes = service.notes,
                                type = service.type,
                            )
                        }
                        .orEmpty()
                }.orEmpty()
        }
    }
}
