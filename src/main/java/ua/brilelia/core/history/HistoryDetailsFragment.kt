/*
 * Shows one booked appointment in full: the business header and map, price, services, staff, date
 * and review section, with actions to add it to a calendar, reschedule, cancel, call, book again
 * or leave a review. The appointment comes either as a parcel in the arguments or as an id that
 * the presenter loads, answering through onAppointmentChanged. Both paths end in setupView, which
 * must run only after appointment is assigned, because business and addressTitle read it lazily.
 * The presenter is attached in onCreateView and released in onDestroy together with the injected
 * history component.
 */
package ua.brilelia.core.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import java.util.Date
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_history_details.*
import ua.brilelia.R
import ua.brilelia.analytics.Analytics
import ua.brilelia.core.ResultsActivity
import ua.brilelia.core.business.BusinessActivity
import ua.brilelia.core.business.adapters.BusinessServicesAdapter
import ua.brilelia.core.history.domain.data.HistoryItemState
import ua.brilelia.extension.addEventToCalendar
import ua.brilelia.extension.dp2px
import ua.brilelia.extension.getDifferenceDays
import ua.brilelia.extension.getWarningsTextString
import ua.brilelia.extension.isPast
import ua.brilelia.extension.durationText
import ua.brilelia.extension.openPhoneDial
import ua.brilelia.extension.setInvisible
import ua.brilelia.extension.setTextColorRes
import ua.brilelia.extension.setVisible
import ua.brilelia.extension.showBusiness
import ua.brilelia.extension.showOnMap
import ua.brilelia.extension.toService
import ua.brilelia.extension.toCamelCase
import ua.brilelia.extension.toDate
import ua.brilelia.extension.toPrettyText
import ua.brilelia.extension.toText
import ua.brilelia.network.rx.RetrofitException
import unnamed.Appointment
import unnamed.BaseDaggerFragment
import unnamed.Business
import unnamed.ErrorHandler
import unnamed.FilterRegistry
import unnamed.HistoryDetailsPresenter
import unnamed.HistoryDetailsView
import unnamed.Review
import unnamed.ReviewDialog
import unnamed.ReviewDialogListener
import unnamed.ServiceItem
import unnamed.loadAvatar
import unnamed.loadImage

/**
 * Acts as the presenter's view and as the map callback; the map arrives asynchronously after
 * setupView requests it.
 */
class HistoryDetailsFragment : BaseDaggerFragment(),
    HistoryDetailsView, OnMapReadyCallback {

    /**
     * Assigned only in onMapReady, so it is unusable before the map callback fires.
     */
    private lateinit var mMap: GoogleMap
    /**
     * Set in onViewCreated from the parcel or in onAppointmentChanged; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appointment: Appointment
    /**
     * Replaced by a new instance on every setupAdapter call.
     */
    private lateinit var adapter: BusinessServicesAdapter

    /**
     * Computed on first read from the appointment assigned at that moment, then kept.
     */
    private val business by lazy { appointment.business }
    /**
     * Joins street, city and building, e.g. street "Main", city "Town", building "5" gives "Main,
     * Town 5"; it is also the query passed to showOnMap.
     */
    private val addressTitle by lazy {
        val address = business.address
        "${address.street}, ${address.city} ${address.building}"
    }
    /**
     * Missing key reads as false, but null arguments throw at the !! operator.
     */
    private val isReviewRequest by lazy { arguments?.getBoolean(KEY_APPOINTMENT_REVIEW_REQUEST, false)!! }

    /**
     * The cast throws if the layout has no fragment with id map.
     */
    private val mapFragment by lazy {
        childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
    }

    @Inject
    lateinit var presenter: HistoryDetailsPresenter

    companion object {

        const val KEY_APPOINTMENT = "KEY_APPOINTMENT"
        const val KEY_APPOINTMENT_ID = "KEY_APPOINTMENT_ID"
        const val KEY_APPOINTMENT_REVIEW_REQUEST = "KEY_APPOINTMENT_REVIEW_REQUEST"

        /**
         * Passes the full appointment, so the screen is built at once in onViewCreated without a
         * presenter round trip.
         */
        fun newInstance(appointment: Appointment, showReviewDialog: Boolean = false): HistoryDetailsFragment {
            val historyDetailsFragment = HistoryDetailsFragment()

            val args = Bundle()
            args.putParcelable(KEY_APPOINTMENT, appointment)
            args.putBoolean(KEY_APPOINTMENT_REVIEW_REQUEST, showReviewDialog)
            historyDetailsFragment.arguments = args

            return historyDetailsFragment
        }

        /**
         * Passes only the id; the presenter loads the appointment and the screen is built when
         * onAppointmentChanged arrives.
         */
        fun newInstanceWithId(appointmentId: String, showReviewDialog: Boolean = false): HistoryDetailsFragment {
            val historyDetailsFragment = HistoryDetailsFragment()

            val args = Bundle()
            args.putString(KEY_APPOINTMENT_ID, appointmentId)
            args.putBoolean(KEY_APPOINTMENT_REVIEW_REQUEST, showReviewDialog)
            historyDetailsFragment.arguments = args

            return historyDetailsFragment
        }

    }

    /* Lifecycle */

    override fun setupComponent() {
        // Provides the presenter; the component is cleared again in onDestroy.
        components.historyComponent().inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstance: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstance)

        // Attached before the view exists so that loadAppointment in onViewCreated has a view to
        // report back to.
        presenter.attachView(this)

        return inflater.inflate(R.layout.fragment_history_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If both keys are present the parcel wins; if neither is, nothing is set up and
        // appointment stays unassigned.
        if (arguments?.containsKey(KEY_APPOINTMENT) == true) {
            appointment = arguments?.getParcelable(KEY_APPOINTMENT)!!
            setupView()
        } else if (arguments?.containsKey(KEY_APPOINTMENT_ID) == true) {
            val appointmentId = arguments?.getString(KEY_APPOINTMENT_ID)!!
            presenter.loadAppointment(appointmentId)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is released before its component is cleared.
        presenter.onDestroy()
        components.clearHistoryComponent()
    }

    /* Actions */

    private fun setupAppointmentState() {
        // Canceled appointments get the canceled look; every other status is split into past,
        // locked, or upcoming with actions.
        when (appointment.status) {

            HistoryItemState.CANCELED -> {
                setupCanceledOrFinishedView()

                headerView.setBackgroundResource(R.drawable.bg_header_view_canceled)

                priceTitle.setTextColorRes(R.color.colorRed)
                totalPrice.setTextColorRes(R.color.colorRed)
                priceTitle.text = getString(R.string.appointment_canceled_state)

                // The reason line keeps its layout text when there is no cancellation request.
                appointment.cancellationRequest?.let {
                    canceledReason.text = it.comment
                }

                enableBookAgainButton()
            }

            else -> {
                // A past appointment shows how long ago it was and then the review section and
                // book-again button.
                if (appointment.isPast()) {
                    priceTitle.text = getString(R.string.appointment_past)
                    canceledReason.setTextColorRes(R.color.colorPurple)

                    // For days above zero the text is "<days> <unit> <before>", where 1 uses day,
                    // 2 uses days and any other count uses days_for; zero or less shows the today
                    // text.
                    val days = appointment.date.toDate("dd-MM-yyyy").getDifferenceDays(Date()).toInt()

                    if (days > 0) {
                        canceledReason.text = "$days ${
                            getString(when (days) {
                                1 -> R.string.day
                                2 -> R.string.days
                                else -> R.string.days_for
                            })
                        } ${getString(R.string.before)}"
                    } else {
                        canceledReason.text = getString(R.string.today_appointement)
                    }

                    // Shrinks the header, hides the three actions and reveals the reason line just
                    // filled in.
                    setupCanceledOrFinishedView()

                    val review = appointment.review
                    // An existing review is shown read-only; otherwise the review request section
                    // is revealed.
                    if (review != null) {
                        setupReviewExistView(review)
                    } else {
                        setupReviewRequestView()
                    }

                    enableBookAgainButton()
                } else if (appointment.isLocked) {
                    calendarAction.setVisible(false)
                    editDateTimeAction.setVisible(false)
                    cancelAction.setVisible(false)
                } else {
                    setupWarningsAndActions()
                }
            }

        }
    }

    /**
     * The warning title starts as the plain text and switches to the dial version only when the
     * call button is shown.
     */
    private fun setupWarningsAndActions() {
        var cancelButtonTitle = R.string.appointment_warnings_view_title

        // With no policy, or a policy without warnings, the warning views keep their layout state.
        appointment.business.cancellationPolicy?.let { policies ->
            if (policies.hasWarnings) {
                warningsAlert.setVisible(true)
                warningsView.setVisible(true)

                // The dialog lists the policy warnings; without a context it shows an empty body.
                warningsAlert.setOnClickListener {
                    showMessage(
                        getString(R.string.appointment_warnings_dialog_title).format(business.name),
                        context?.let { it.getWarningsTextString(business.cancellationPolicy) } ?: ""
                    )
                }

                // The call button appears when the policy does not require a call or the
                // appointment allows calling; cancel is then hidden but still takes up its space.
                if (!policies.requiresCall || appointment.canCallBusiness) {
                    callOnWarningAction.setVisible(true)

                    cancelButtonTitle = R.string.appointment_warnings_view_title_with_dial

                    warningsAlert.setBackground(null)
                    warningsView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorGrayPrimary))
                    cancelAction.setInvisible(true)
                }

                // Rescheduling is hidden and collapsed to zero height when cancellation is not
                // free or the appointment can be canceled now.
                if (!policies.isFreeCancel || appointment.canCancelNow) {
                    editDateTimeAction.setVisible(false)
                    editDateTimeAction.height = 0
                }

                // The chosen title is a format string that takes the business name.
                warningsAlert.text = String.format(getString(cancelButtonTitle), business.name)
            }
        }

    }

    private fun setupCanceledOrFinishedView() {
        headerView.apply {
            val params = layoutParams

            // The header is shrunk to 64 dp for canceled and past appointments.
            params.height = 64.dp2px

            setLayoutParams(params)
        }

        calendarAction.setVisible(false)
        editDateTimeAction.setVisible(false)
        cancelAction.setVisible(false)

        canceledReason.setVisible(true)
    }

    /**
     * Shows the book-again button and pads the content by 80 dp so the last item is not covered.
     */
    private fun enableBookAgainButton() {
        bottomSelect.setVisible(true)
        // Leave room above the book-again button
        contentView.setPadding(0, 0, 0, 80.dp2px)
    }

    /**
     * Each call builds a fresh layout manager and adapter, so a reload replaces the whole list.
     */
    private fun setupAdapter(services: List<ServiceItem>) {
        servicesRecycler.layoutManager = LinearLayoutManager(activity)
        adapter = BusinessServicesAdapter(false, ArrayList())

        adapter.setEntities(services.toMutableList())
        servicesRecycler.adapter = adapter
    }

    /**
     * Called on every setupView, so the listeners are replaced rather than added.
     */
    private fun setupActions() {

        calendarAction.setOnClickListener {
            activity?.let { activity ->
                activity.addEventToCalendar(
                    appointment.startTime.time,
                    appointment.endTime.time,
                    business.name,
                    business.address,
                    appointment.services.map { it.toService() }
                )
            }
            Analytics.log("add_to_calendar_click")
        }

        // The reschedule screen receives the appointment under KEY_APPOINTMENT.
        editDateTimeAction.setOnClickListener {
            val bundle = Bundle()
            bundle.putParcelable("KEY_APPOINTMENT", appointment)
            bundle.putSerializable("KEY_REVIEW_SCREEN", ResultsActivity.Companion.ReviewScreen.RESCHEDULE)
            open(ResultsActivity::class.java, bundle)
            Analytics.log("reschedule_click")
        }

        // The CANCEL screen opens when a policy exists with isFreeCancel false, or when
        // canCancelNow is true; with no policy the choice rests only on canCancelNow, and
        // everything else goes to CANCELLATION_CONFIRM.
        cancelAction.setOnClickListener {
            //if appointment free cancel no policy - move to confirm dialog screen
            val screen =
                if (business.cancellationPolicy?.isFreeCancel == false || appointment.canCancelNow) ResultsActivity.Companion.ReviewScreen.CANCEL else ResultsActivity.Companion.ReviewScreen.CANCELLATION_CONFIRM
            val bundle = Bundle()
            // The cancel flow uses KEY_APPOINTMENT_CONFIRM, not the KEY_APPOINTMENT used for
            // rescheduling.
            bundle.putParcelable("KEY_APPOINTMENT_CONFIRM", appointment)
            bundle.putSerializable("KEY_REVIEW_SCREEN", screen)
            open(ResultsActivity::class.java, bundle)
            Analytics.log("cancel_click")
        }

        // Both call buttons share one handler; with no phone nothing is dialed, but the click is
        // still logged.
        for (view in listOf(actionDial, callOnWarningAction)) {
            view.setOnClickListener {
                business.phone?.let {
                    activity?.let { context -> context.openPhoneDial(it) }
                }
                Analytics.log("call_to_business_click")
            }
        }

        // Fills the shared appointment flow with this business, staff and services before opening
        // the business screen in repeat mode.
        bottomSelect.setOnClickListener {
            val appointmentFlow = FilterRegistry.appointmentFlow
            appointmentFlow.business = business.copy()
            appointmentFlow.staff = appointment.staff
            // A service's variant id is used when it has one, otherwise its service id.
            appointmentFlow.selectedServiceIds = appointment.services.map { it.variantId ?: it.serviceId }.toMutableList()

            val bundle = Bundle()
            bundle.putString("KEY_BUSINESS_ID", business.id)
            bundle.putSerializable("KEY_SCREEN", BusinessActivity.Companion.Screen.HISTORY_REPEAT)
            open(BusinessActivity::class.java, bundle)
        }

    }

    /**
     * Parses the date from dd-MM-yyyy twice and joins the camel-cased weekday name with the
     * camel-cased day and month name.
     */
    private fun formatDate() {
        time.text = appointment.time
        duration.text = appointment.duration.durationText(duration.context)

        fullDate.text = "${
        appointment.date
            .toDate("dd-MM-yyyy")
            .toText("EEEE")
            .toCamelCase()
        }, ${
        appointment.date
            .toDate("dd-MM-yyyy")
            .toText("dd MMMM")
            .toCamelCase()
        }"

    }

    /**
     * Hides the add button and rating bar, shows the stored text and rating, and always names the
     * reviewer as anonymous.
     */
    private fun setupReviewExistView(review: Review) {
        ratingViewTitle.text = getString(R.string.history_yours_review_title)

        reviewText.text = review.text

        reviewRatingView.setVisible(true)
        reviewView.setVisible(true)
        addReview.setVisible(false)
        ratingBar.setVisible(false)
        reviewRating.text = review.rating.toString()

        /* Setup user data who sends review */
        reviewName.text = getString(R.string.business_anonymous_reviewer)

        reviewDate.text = review.date
            .toDate("dd-MM-yyyy")
            .toPrettyText()
    }

    /**
     * Only reveals the section; the rating bar and add button keep their layout visibility.
     */
    private fun setupReviewRequestView() {
        reviewRatingView.setVisible(true)
    }

    private fun setupStaff() {

        val staff = appointment.staff

        // Requires staff and its name to be non-null; a master with no photo shows none.
        staffAvatar.loadAvatar(staff?.photo)
        staffName.text = staff?.name!!

        // Only reached when setupView has checked that the staff name is not empty.
        staffView.setVisible(true)

    }

    /**
     * Runs on the first load and again after each onAppointmentChanged, requesting the map and
     * rebinding every view and listener.
     */
    private fun setupView() {
        mapFragment.getMapAsync(this)

        title.text = business.name
        // A business with no images leaves the picture empty.
        imageView.loadImage(business.images.firstOrNull())
        addressDescription.text = addressTitle

        // The price is shown for every status; the state setup afterwards may recolor it.
        totalPrice.text = appointment.priceText(requireContext())

        // The phone row stays hidden when the business has no phone.
        business.phone?.let {
            phoneNumber.setText(it)
            phoneActions.setVisible(true)
        }

        setupAppointmentState()
        setupActions()
        setupAdapter(appointment.services.map { it.toService() })
        formatDate()

        // Guards the non-null name that setupStaff asserts with !!.
        appointment.staff?.let { staff ->
            if (staff.name.isNullOrEmpty().not()) {
                setupStaff()
            }
        }

        backButton.setOnClickListener {
            activity?.onBackPressed()
        }

        addressDescription.setOnClickListener {
            activity?.let {
                it.showOnMap(addressTitle)
            }
        }

        actionProfile.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("KEY_BUSINESS_ID", business.id)
            open(BusinessActivity::class.java, bundle)
        }

        // A zero rating is ignored, so resetting the bar to zero after an empty submit does not
        // reopen the dialog.
        ratingBar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
            if (rating != 0f) {
                showReviewDialog(rating.toInt())
                Analytics.log("review_stars_click")
            }
        }

        addReview.setOnClickListener {
            showReviewDialog(ratingBar.rating.toInt())
            Analytics.log("review_click")
        }

        // Opens the dialog at once when the screen was opened to ask for a review; this repeats on
        // each setupView call.
        if (isReviewRequest) {
            showReviewDialog(ratingBar.rating.toInt())
        }
        
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        // Without coordinates the map shows no marker and map clicks do nothing.
        if (business.address.hasCoordinates()) {
            mMap.showBusiness(business.name, business.address)
            mMap.setOnMapClickListener {
                activity?.let { activity ->
                    activity.showOnMap(addressTitle)
                }
            }
        }
    }

    /* Review Dialog */

    private fun showReviewDialog(rating: Int = 0) {
        // A fresh dialog is built on every call, prefilled with the given rating.
        val reviewDialog = ReviewDialog()
        reviewDialog.setListener(object : ReviewDialogListener {
            override fun onSubmit(text: String, rating: Int, isAnonymous: Boolean) {
                // Submitting with rating 0 only clears the bar; any other rating sends the review,
                // and success comes back through onReviewSent.
                when (rating) {
                    0 -> {
                        ratingBar.rating = 0f
                    }
                    else -> {
                        presenter.sendReview(text, rating, isAnonymous, appointment)
                    }
                }
            }
        })
        reviewDialog.setRating(rating)
        reviewDialog.show(childFragmentManager, ReviewDialog::class.java.simpleName)
    }

    /* Network response */

    override fun onAppointmentChanged(appointment: Appointment) {
        // Replaces the appointment and rebuilds the whole screen from it.
        this.appointment = appointment
        setupView()
    }

    override fun onReviewSent(review: Review) {
        showToast(getString(R.string.thanks_review))
        // Switches the review section to read-only with the review just sent.
        setupReviewExistView(review)
    }

    override fun httpError(e: RetrofitException) {
        // Network failures from the presenter are handed to ErrorHandler, with this fragment as
        // the target.
        ErrorHandler(e, this)
    }

}
