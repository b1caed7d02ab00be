/*
 * Lets the user pick a day and a time slot, either for a new booking or to move an existing
 * appointment. onViewCreated takes the service, business and staff ids from the appointment
 * argument or from FilterRegistry.appointmentFlowState, then asks the presenter for bookable
 * dates. showBookableDates picks a starting day, each chosen day requests free slots, and
 * showFreeSlots fills the grid. The bottom button either writes the chosen times into the shared
 * flow state and opens the confirmation screen, or asks the presenter to change the appointment.
 * onUnauthorized repeats that change request with a code taken from an SMS dialog.
 */
package ua.brilelia.core.datepicker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.codewaves.stickyheadergrid.StickyHeaderGridLayoutManager
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener
import java.util.Calendar
import javax.inject.Inject
import kotlinx.android.synthetic.main.f_datepicker.*
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import ua.brilelia.analytics.Analytics
import ua.brilelia.core.confirmation.ConfirmationFragment
import ua.brilelia.core.history.HistoryDetailsActivity
import ua.brilelia.core.listing.filters.DateFilter
import ua.brilelia.extension.mills
import ua.brilelia.extension.onBackButtonKey
import ua.brilelia.extension.setVisible
import ua.brilelia.extension.toCamelCase
import ua.brilelia.extension.toDefaultDateString
import ua.brilelia.extension.toDefaultTime
import ua.brilelia.extension.toLocalDate
import ua.brilelia.extension.toString
import ua.brilelia.network.rx.RetrofitException
import ua.brilelia.R
import unnamed.AnimationType
import unnamed.Appointment
import unnamed.BaseFragment
import unnamed.DatepickerPresenter
import unnamed.DatepickerView
import unnamed.FilterRegistry
import unnamed.FreeSlots
import unnamed.RetrofitErrorHandler
import unnamed.SmsConfirmationDialog
import unnamed.SmsConfirmationListener

/**
 * Serves as the presenter's view and as the calendar's date listener; the presenter is injected
 * through setupComponent.
 */
class DatepickerFragment : BaseFragment(), DatepickerView, OnDateSelectedListener {

    @Inject
    lateinit var presenter: DatepickerPresenter

    lateinit var adapter: DatetimeAdapter

    lateinit var layoutManager: StickyHeaderGridLayoutManager

    /**
     * Null unless newInstance put an appointment in the arguments.
     */
    private val rescheduleAppointment: Appointment? by lazy {
        arguments?.getParcelable<Appointment>(KEY_APPOINTMENT)
    }

    /**
     * Set in onViewCreated before any presenter call; both the bookable-date and free-slot
     * requests send these three values.
     */
    private lateinit var selectedServicesIds: List<String>
    private lateinit var businessId: String
    private var staffId: String? = null

    /**
     * An appointment argument whose id is null still counts as a new booking.
     */
    private val datepickerState: DatepickerState by lazy {
        if (rescheduleAppointment?.id == null) DatepickerState.SCHEDULE else DatepickerState.RESCHEDULE
    }

    /**
     * A new booking clears the times kept in the shared flow state before going back, so they are
     * not restored later; a reschedule simply closes the activity.
     */
    private fun onBackButton() {
        if (datepickerState == DatepickerState.SCHEDULE) {
            FilterRegistry.appointmentFlowState.clearTimes()
            baseActivity.onBackPressed()
        } else activity?.finish()
    }

    /**
     * The title reads calendarView.selectedDate, so callers select the day on the calendar first;
     * the free slots arrive later in showFreeSlots.
     */
    private fun selectDateOnCalendar(date: CalendarDay) {
        setupCalendarTitle()
        presenter.loadFreeSlots(date.mills(), businessId, selectedServicesIds, staffId)

        Analytics.logEvent("date_click", mapOf("date" to date.mills().toDefaultDateString()))
    }

    private fun setupBackKey() {
        if (!isAdded) return
        onBackButtonKey { onBackButton() }
    }

    /**
     * Full month name of the selected day in camel case, or null when no day is selected.
     */
    private fun setupCalendarTitle() {
        toolbarTitle.text = calendarView.selectedDate
            ?.mills()?.toString("MMMM")?.toCamelCase()
    }

    private fun setupDatetime() {
        if (!isAdded) return

        // Four-column grid of time slots; the adapter callback reveals the continue button once a
        // slot is tapped.
        layoutManager = StickyHeaderGridLayoutManager(4)
        datetimeRecycler.itemAnimator = DatepickerItemAnimator()
        datetimeRecycler.layoutManager = layoutManager
        adapter = DatetimeAdapter({ bottomSelect.setVisible(true) }, context!!)
        datetimeRecycler.adapter = adapter
    }

    private fun setupHorizontalCalendar() {
        calendarView.setOnDateChangedListener(this)
    }

    private fun setupToolbar() {
        setupCalendarTitle()
        toolbarBackButton.setOnClickListener { onBackButton() }
    }

    private fun setupView() {
        // The button's label and its action both follow datepickerState.
        bottomSelect.text = if (datepickerState == DatepickerState.RESCHEDULE)
            getString(R.string.datepicker_rechedule) else getString(R.string.action_continue)
        setupHorizontalCalendar()
        bottomSelect.setOnClickListener {
            when (datepickerState) {
                DatepickerState.SCHEDULE -> {
                    with(FilterRegistry) {
                        // Falls back to the current moment when no day is selected.
                        appointmentFlowState.startTime = calendarView.selectedDate?.mills()
                            ?: Calendar.getInstance().time.time
                        // endTime holds the chosen slot time, and duration comes from the slot
                        // whose start matches it, or is null when none does.
                        appointmentFlowState.endTime = adapter.selectedEntitieTime.toDefaultTime().time
                        appointmentFlowState.duration = adapter.slots
                            .firstOrNull { it.start == adapter.selectedEntitieTime }
                            ?.duration
                    }

                    replaceFragment(ConfirmationFragment(), true, animation = AnimationType.TO_RIGHT)
                }

                DatepickerState.RESCHEDULE -> {
                    // This first attempt sends no confirmation code; onUnauthorized repeats the
                    // same call with the code entered in the SMS dialog.
                    rescheduleAppointment!!.run {
                        presenter.changeAppointmentDateTime(id,
                            calendarView.selectedDate?.mills()!!.toString("dd-MM-yyyy"),
                            adapter.selectedEntitieTime,
                            null
                        )
                    }

                    Analytics.logEvent("reschedule_confirm_click")
                }
            }
        }
    }

    override fun httpError(e: RetrofitException) {
        // Reschedule failures get one generic alert, while booking errors go to the shared error
        // handler.
        if (datepickerState == DatepickerState.RESCHEDULE) {
            showAlert(R.string.ok_dialog_title, R.string.reschedule_error) {}
        } else {
            RetrofitErrorHandler(e, this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        Analytics.logScreen("Datepicker")
        // Attached here and released in onDestroyView through presenter.onDestroy.
        presenter.attachView(this)
        return inflater.inflate(R.layout.f_datepicker, container, false)
    }

    override fun onDateSelected(view: MaterialCalendarView, date: CalendarDay, selected: Boolean) {
        with(FilterRegistry) {
            // A new day invalidates the slot picked earlier; with endTime cleared, showFreeSlots
            // leaves the button hidden until a slot is tapped. startTime is kept.
            appointmentFlowState.endTime = null
            appointmentFlowState.duration = null
        }

        selectDateOnCalendar(date)
    }

    override fun onDateTimeAppointmentChanged(appointment: Appointment?) {
        // Clears the stored times, closes this activity and opens the details screen with the
        // updated appointment.
        showToast(getString(R.string.datepicker_appointment_succesfully_changed))
        FilterRegistry.appointmentFlowState.clearTimes()
        activity?.finish()
        open(HistoryDetailsActivity::class.java, Bundle().apply { putParcelable(KEY_APPOINTMENT, appointment) })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.onDestroy()
        // Pairs with the datepickerComponent() call in setupComponent.
        components.releaseDatepickerComponent()
    }

    override fun onUnauthorized(incorrectCode: Boolean) {
        // incorrectCode chooses between the wrong-code message and the code-sent message.
        showToast(getString(if (incorrectCode) R.string.confirmation_sms_incorrect else R.string.confirmation_sms_sent))

        SmsConfirmationDialog().apply {
            confirmationListener = object : SmsConfirmationListener {
                override fun onConfirm(confirmationNumber: String) {
                    rescheduleAppointment!!.run {
                        // Same change request as the bottom button, now carrying the entered code.
                        presenter.changeAppointmentDateTime(id,
                            this@DatepickerFragment.calendarView.selectedDate?.mills()!!.toString("dd-MM-yyyy"),
                            adapter.selectedEntitieTime,
                            confirmationNumber
                        )
                    }

                    Analytics.logEvent("sms_validation_success")
                }
            }
        }.show(childFragmentManager, SmsConfirmationDialog::class.java.simpleName)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (datepickerState == DatepickerState.RESCHEDULE) {
            rescheduleAppointment!!.run {
                // Variant ids come first, then plain service ids: services A (variant v1), B (no
                // variant) and C (variant v2) give [v1, v2, B's serviceId].
                val (withVariant, withoutVariant) = services.partition { it.variantId != null }
                selectedServicesIds = withVariant.map { it.variantId!! }.plus(withoutVariant.map { it.serviceId })
                businessId = business.id
                staffId = staff?.id
            }
        } else {
            with(FilterRegistry) {
                selectedServicesIds = appointmentFlowState.selectedServiceIds
                // Throws if the booking flow reached this screen without a business.
                businessId = appointmentFlowState.business!!.id
                staffId = appointmentFlowState.staff?.id
            }
        }

        // Runs after the ids are set, because the date and slot requests started from here use
        // them.
        setupDatetime()
        setupView()
        setupToolbar()
        setupBackKey()

        // Bookable dates are requested starting from the current moment.
        presenter.loadBookableDates(Calendar.getInstance().time.time, businessId, selectedServicesIds, staffId)
    }

    override fun setupComponent() {
        components.datepickerComponent().inject(this)
    }

    override fun showBookableDates(dates: List<String>?) {
        // A null list throws here.
        calendarView.setBookableDates(dates!!.map { CalendarDay.from(it.toLocalDate()) })
        with(FilterRegistry) {
            // A stored start and end time, as after coming back from confirmation, reopens that
            // day and skips the filter.
            if (appointmentFlowState.startTime != null && appointmentFlowState.endTime != null) {
                appointmentFlowState.startTime!!.toLocalDate("dd-MM-yyyy").apply {
                    calendarView.selectDate(this)
                }.let { CalendarDay.from(it) }
                    .also {
                        selectDateOnCalendar(it)
                    }

                return@with
            }

            val datePeriod = filters
            when {
                // ANYDAY opens the first bookable date, or today when there is none; any other
                // filter opens the filter's own date.
                datePeriod.dateFilter == DateFilter.ANYDAY -> {
                    if (dates.isNotEmpty()) {
                        dates.first().toLocalDate().also {
                            calendarView.selectDate(dates.first().toLocalDate())
                        }.let { CalendarDay.from(it) }
                            .also {
                                selectDateOnCalendar(it)
                            }
                    } else {
                        calendarView.selectToday()
                        CalendarDay.today().also {
                            selectDateOnCalendar(it)
                        }
                    }
                }

                else -> {
                    datePeriod.date.apply {
                        calendarView.selectDate(this)
                    }.let { CalendarDay.from(it) }
                        .also {
                            selectDateOnCalendar(it)
                        }
                }
            }
        }
    }

    override fun showFreeSlots(freeSlots: FreeSlots) {
        // With no slots, show the empty state, clear the grid and hide the button.
        if (freeSlots.slots.isEmpty()) {
            emptyState.setVisible(true)
            adapter.clearValues()
            bottomSelect.setVisible(false)
            return
        }

        // Restores the earlier pick as HH:mm, for example 14:30; it is empty after a day change,
        // so the button stays hidden.
        val selectedTime = FilterRegistry.appointmentFlowState.endTime?.toString("HH:mm").orEmpty()
        adapter.setValues(freeSlots, selectedTime)
        emptyState.setVisible(false)
        bottomSelect.setVisible(selectedTime.isNotEmpty())
    }

    companion object {
        const val KEY_APPOINTMENT = "KEY_APPOINTMENT"

        /**
         * Parses dd-MM-yyyy strings for String.toLocalDate below.
         */
        private val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy")

        /**
         * The appointment argument switches the screen to rescheduling when it has an id.
         */
        fun newInstance(appointment: Appointment) = DatepickerFragment().apply {
            arguments = Bundle().apply { putParcelable(KEY_APPOINTMENT, appointment) }
        }

        fun String.toLocalDate(): LocalDate = LocalDate.parse(this, formatter)

        enum class DatepickerState {
            SCHEDULE, RESCHEDULE
        }
    }
}
