package unnamed

import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import ua.brilelia.core.listing.filters.DateFilter
import ua.brilelia.core.listing.filters.PriceFilter
import ua.brilelia.core.listing.filters.SortType
import ua.brilelia.core.listing.filters.TimeFilter
import ua.brilelia.core.search.SearchActivity
import ua.brilelia.god.AppointmentFlowState

/**
 * The booking state the screens share, however they reach it: the one appointment flow, the
 * listing's filters and the tab a finished booking asks the shell for.
 */
object FilterRegistry {
    val appointmentFlowState = AppointmentFlowState()
    val appointmentFlow get() = appointmentFlowState
    fun currentFlowState() = appointmentFlowState
    fun flow() = appointmentFlowState
    fun instance() = this
    fun get() = this

    val filters = ListingFilters()
    val state get() = filters
    fun settings() = filters

    private var tab: SearchActivity.Companion.TabType? = null

    fun setTab(type: SearchActivity.Companion.TabType) {
        tab = type
    }

    /** The tab a finished booking asked for, until the flow is cleared. */
    fun closeRequest() = tab

    fun clear() {
        appointmentFlowState.reset()
        filters.reset()
        tab = null
    }

    /** Leaving the staff step: the master, the times and the filters go; the business and services stay. */
    fun clearAll() {
        appointmentFlowState.clearStaff()
        appointmentFlowState.clearTimes()
        filters.reset()
    }

    fun getBusiness() = appointmentFlowState.business

    /** The type all chosen services share, which the masters are listed for. */
    fun getCategoryId() = appointmentFlowState.services.map { it.type }.distinct().singleOrNull()

    fun getStaffPerson() = appointmentFlowState.staff

    fun setStaffPerson(staff: Staff) {
        appointmentFlowState.staff = staff
    }
}

/** The listing's day, time, sort and price filters. */
class ListingFilters {
    var dateFilter = DateFilter.ANYDAY
    var timeFilter = TimeFilter.ANYTIME
    var chosenDateMillis: Long? = null
    var sortType = SortType.BEST
    var priceFilter = PriceFilter.ANY

    /** The day the date filter stands for. */
    val date: LocalDate
        get() = when (dateFilter) {
            DateFilter.TOMORROW -> LocalDate.now().plusDays(1)
            DateFilter.CHOOSED -> chosenDateMillis?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate() } ?: LocalDate.now()
            else -> LocalDate.now()
        }

    fun reset() {
        dateFilter = DateFilter.ANYDAY
        timeFilter = TimeFilter.ANYTIME
        chosenDateMillis = null
        sortType = SortType.BEST
        priceFilter = PriceFilter.ANY
    }
}
