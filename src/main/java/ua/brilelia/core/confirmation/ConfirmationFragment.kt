/*
 * Drives the booking confirmation screen: it fills a summary of the business, services, staff,
 * time and price from the shared FilterRegistry.flow() state, and the bottom button hands that
 * state to ConfirmationPresenter. The presenter answers through the ConfirmationView callbacks.
 * appointmentCreated turns the same layout into a success state, onUnauthorized opens an SMS code
 * dialog that calls confirmAppointment again with the code, and httpError shows an alert. The
 * presenter is attached in onCreateView, before any of these callbacks can arrive. The map loads
 * on its own through getMapAsync and ends in onMapReady.
 */
package ua.brilelia.core.confirmation

import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.firebase.messaging.FirebaseMessaging
import javax.inject.Inject
import kotlin.math.abs
import kotlinx.android.synthetic.main.fragment_confirmation.*
import ua.brilelia.R
import ua.brilelia.analytics.Analytics
import ua.brilelia.base.storage.PrefsManager
import ua.brilelia.core.auth.domain.data.User
import ua.brilelia.core.business.adapters.BusinessServicesAdapter
import ua.brilelia.core.search.SearchActivity
import ua.brilelia.extension.addEventToCalendar
import ua.brilelia.extension.dp2px
import ua.brilelia.extension.durationText
import ua.brilelia.extension.getWarningsTextString
import ua.brilelia.extension.onBackButtonKey
import ua.brilelia.extension.px2dp
import ua.brilelia.extension.setMargins
import ua.brilelia.extension.setVisible
import ua.brilelia.extension.setupTotalPriceServices
import ua.brilelia.extension.showBusiness
import ua.brilelia.extension.showOnMap
import ua.brilelia.extension.toCamelCase
import ua.brilelia.extension.toString
import ua.brilelia.extension.trimmedString
import ua.brilelia.extension.validateFullName
import ua.brilelia.extension.validatePhone
import ua.brilelia.god.AppointmentFlowState
import ua.brilelia.network.rx.RetrofitException
import unnamed.Appointment
import unnamed.Business
import unnamed.BaseDaggerFragment
import unnamed.ConfirmationPresenter
import unnamed.ConfirmationView
import unnamed.FilterRegistry
import unnamed.ServiceItem
import unnamed.SmsConfirmationDialog
import unnamed.SmsConfirmationListener
import unnamed.loadImage

class ConfirmationFragment : BaseDaggerFragment(), ConfirmationView, OnMapReadyCallback {

    private lateinit var adapter: BusinessServicesAdapter

    private var lastStepConfirmation = false

    @Inject
    lateinit var presenter: ConfirmationPresenter

    @Inject
    lateinit var prefs: PrefsManager

    /**
     * Assigned only in onMapReady, so reading it before the map is ready throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mMap: GoogleMap

    override fun setupComponent() = components.fragmentComponent().inject(this)

    override fun appointmentCreated(appointment: Appointment) {
        lastStepConfirmation = true
        configureConfirmationSuccess(appointment)
    }

    /**
     * Reuses the confirmation layout rather than opening a new screen: the inputs and toolbar are
     * hidden, the card is flattened, and the bottom button and back key are rewired.
     */
    private fun configureConfirmationSuccess(appointment: Appointment) {
        listOf(
            calendarAction,
            successConfirmationGroup,
            editDateTimeAction
        ).forEach {
            it.setVisible(true)
        }

        hideKeyboard()
        toolbar.setVisible(false)
        imageView.setVisible(false)
        userRegisterInputs.setVisible(false)

        removeViewCard()

        // Times come from the server's Appointment, but business and services still come from the
        // flow, which is not reset until the user leaves.
        calendarAction.setOnClickListener {
            activity?.addEventToCalendar(
                appointment.startTime.time,
                appointment.endTime.time,
                business.name,
                business.address,
                FilterRegistry.flow().services
            )
            Analytics.logEvent("click_after_booking", mapOf("type" to "CALENDAR"))
        }

        // History, repeat and back all reset the flow before finishing the activity, so the next
        // search starts empty; they differ only in which tab is set.
        editDateTimeAction.setOnClickListener {
            FilterRegistry.run {
                flow().reset()
                setTab(SearchActivity.Companion.TabType.HISTORY)
            }

            activity!!.finish()

            Analytics.logEvent("click_after_booking", mapOf("type" to "HISTORY"))
        }

        // Replaces the confirm listener set in setupView, so tapping again after success does not
        // book a second time.
        bottomSelect.text = getString(R.string.history_repeat)
        bottomSelect.setOnClickListener {
            FilterRegistry.run {
                flow().reset()
                setTab(SearchActivity.Companion.TabType.DEFAULT)
            }

            activity!!.finish()

            Analytics.logEvent("click_after_booking", mapOf("type" to "DEFAULT"))
        }

        this@ConfirmationFragment.onBackButtonKey {
            FilterRegistry.run {
                flow().reset()
                setTab(SearchActivity.Companion.TabType.DEFAULT)
            }

            activity!!.finish()
        }

        scroll.fullScroll(View.FOCUS_UP)
        scroll.scrollTo(0, 0)

        /* set up confetti animation */
        playConfettiAnimation()
    }

    /**
     * When incorrectCode is true the previous code was rejected, and the message says so;
     * otherwise it reports that a code was sent.
     */
    override fun onUnauthorized(incorrectCode: Boolean) {
        showToast(
            getString(
                if (incorrectCode) R.string.confirmation_sms_incorrect else R.string.confirmation_sms_sent
            )
        )

        // A new dialog opens on every unauthorized reply. The entered code is sent as authCode
        // together with the current flow state.
        SmsConfirmationDialog().apply {
            confirmationListener = object : SmsConfirmationListener {
                override fun onConfirm(confirmationNumber: String) {
                    Analytics.log("sms_validation_success")
                    confirmAppointment(FilterRegistry.flow(), confirmationNumber)
                }
            }
        }.show(childFragmentManager, SmsConfirmationDialog::class.java.simpleName)
    }

    /**
     * A signed-in user from prefs is attached and booked at once. A guest must fill both fields,
     * then pass the name check, then the phone check, and the first failure shows a toast and
     * returns. For example, phone "501234567" becomes "+380501234567".
     */
    private fun confirmAppointment(request: AppointmentFlowState, authCode: String?) {
        if (prefs.user != null) {
            request.apply {
                user = prefs.user
            }
            presenter.createAppointment(request, authCode)
        } else {
            if (fullName.trimmedString.isNotEmpty() && phone.trimmedString.isNotEmpty()) {
                if (!fullName.validateFullName()) {
                    showToast(R.string.error_incorrect_name_length)
                    return
                }

                if (!phone.validatePhone()) {
                    showToast(getString(R.string.auth_phone_incorrect))
                    return
                }

                val phoneF = "+380${phone.trimmedString}"
                val nameF = fullName.trimmedString
                request.user = User(
                    phone = phoneF,
                    fullName = nameF
                )

                // The push token goes into request.fcmToken only when it arrives. On failure or an
                // exception the appointment is still created without it. The success listener is
                // tied to the activity and is dropped when it stops.
                try {
                    FirebaseMessaging.getInstance().token
                        .addOnSuccessListener(activity!!) {
                            request.fcmToken = it
                            presenter.createAppointment(request, authCode)
                        }
                        .addOnFailureListener {
                            presenter.createAppointment(request, authCode)
                        }
                } catch (e: Exception) {
                    presenter.createAppointment(request, authCode)
                }
            } else {
                // Shown when either field is blank after trimming; nothing is sent.
                showToast(getString(R.string.auth_confirmation_info_check))
            }
        }
    }

    override fun httpError(e: RetrofitException) {
        // Every HTTP error gets the same generic alert, whatever e contains.
        showAlert(R.string.base_error, R.string.error_server_unavailable) {}
    }

    /**
     * Read once on first access and cached. It throws if the flow has no business, and later
     * changes to the flow are not picked up.
     */
    private val business: Business by lazy {
        FilterRegistry.flow().business!!
    }

    /**
     * For example, street "Street", city "City" and building "5" give "Street, City 5". The same
     * string is used for the label and for showOnMap.
     */
    private val addressTitle: String by lazy {
        business.address.run {
            "$street, $city $building"
        }
    }

    /**
     * The cast throws if the layout has no SupportMapFragment with this id; onMapReady runs later.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
        (childFragmentManager.findFragmentById(R.id.control_date_scrollview_map) as SupportMapFragment).getMapAsync(
            this
        )
    }

    private fun formatDate() {
        // endTime and startTime must be set before this screen is shown, or the !! throws.
        this@ConfirmationFragment.time.text = FilterRegistry.flow().endTime!!.toString("HH:mm")
        // With no duration in the flow, the text is set to null and shows as empty.
        duration.text = FilterRegistry.flow().duration?.run {
            this.durationText(
                duration.context
            )
        }

        // Joins the weekday name ("EEEE") and the day with month ("dd MMMM") with ", ". Both are
        // read from startTime, while the time field above shows endTime.
        fullDate.text =
            "${
                FilterRegistry.flow().startTime!!.toString("EEEE").toCamelCase()
            }, ${
                FilterRegistry.flow().startTime!!.toString("dd MMMM").toCamelCase()
            }"
    }

    private fun setupAdapter(it: List<ServiceItem>) {
        this@ConfirmationFragment.servicesRecycler.layoutManager =
            LinearLayoutManager(activity)
        // The adapter starts with an empty list and then gets a mutable copy of the services, so
        // the flow's list itself is not handed to it.
        this@ConfirmationFragment.adapter =
            BusinessServicesAdapter(false, arrayListOf()).apply {
                setEntities(it.toMutableList())
            }
        this@ConfirmationFragment.servicesRecycler.adapter = this.adapter
    }

    /**
     * Must run after the view is inflated, since every step here touches synthetic view
     * properties.
     */
    private fun setupView() {
        setupUserFields()
        setupAdapter(FilterRegistry.flow().services)

        this@ConfirmationFragment.toolbar.findViewById<TextView>(R.id.toolbarTitle).setText(R.string.confirmation_toolbar)
        this@ConfirmationFragment.title.text = business.name

        // A business with no photos leaves the picture empty.
        this@ConfirmationFragment.imageView.loadImage(business.images.firstOrNull())
        // With a known distance the label is "address - distance"; otherwise it is the address
        // alone.
        this@ConfirmationFragment.addressDescription.text = business.distance?.let {
            "$addressTitle - ${business.formatDistance(requireContext())}"
        } ?: run {
            addressTitle
        }

        // Staff is shown only when a name is present; a master with no photo shows none.
        FilterRegistry.flow().staff?.let {
            if (!it.name.isNullOrEmpty()) {
                setupStaff()
            }
        }

        setupWarningsView()

        formatDate()

        setupUserFields()
        this@ConfirmationFragment.totalPrice.text =
            setupTotalPriceServices(FilterRegistry.flow().services, requireContext())
        // The first confirm attempt goes without an auth code; a code is only added through the
        // SMS dialog in onUnauthorized.
        this.bottomSelect.setOnClickListener {
            confirmAppointment(FilterRegistry.flow(), null)

            Analytics.log("confirm_click")
        }
        this.toolbar.findViewById<ImageButton>(R.id.toolbarBackButton).setOnClickListener {
            this@ConfirmationFragment.activity?.onBackPressed()
        }
        this.addressDescription.setOnClickListener {
            activity?.showOnMap(addressTitle)
        }
    }

    private fun setupWarningsView() {
        // The label appears only when a policy exists and reports warnings; otherwise it keeps its
        // layout visibility and gets no click listener.
        business.cancellationPolicy?.let { warnings ->
            if (warnings.hasWarnings) {
                warningsTextView.text =
                    String.format(getString(R.string.appointment_warnings_view_title), business.name)
                warningsTextView.setVisible(true)

                warningsTextView.setOnClickListener {
                    showMessage(
                        String.format(
                            getString(R.string.appointment_warnings_dialog_title),
                            business.name
                        ),
                        context?.getWarningsTextString(business.cancellationPolicy).orEmpty()
                    )
                }
            }
        }
    }

    private fun setupStaff() {
        staffAvatar.loadImage(FilterRegistry.flow().staff?.photo)
        staffName.text = FilterRegistry.flow().staff?.name
        staffView.setVisible(true)
    }

    /**
     * For a guest, the inputs are shown and the email and picture are hidden; for a signed-in user
     * these views keep their layout state.
     */
    private fun setupUserFields() {
        if (prefs.user == null) {
            emailView.setVisible(false)
            userRegisterInputs.setVisible(true)
            imageView.setVisible(false)
        }

        fullName.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // The 100 ms delay lets layout settle after focus before positions are measured.
                // The offset is the name field's bottom minus the button's top, in dp. At -10 dp
                // the scroll is |10 - 111| = 101 dp, at 20 dp it is 91 dp, and at -50 dp there is
                // no scroll.
                Handler(Looper.getMainLooper()).postDelayed({
                    val fNameDimens = calculateRectOnScreen(fullName)
                    val bottomDimens = calculateRectOnScreen(bottomSelect)
                    val offsetPx = (fNameDimens.bottom - bottomDimens.top).toInt()
                    val resultMargin = offsetPx.px2dp

                    Log.d("TAG", "SIZE: $resultMargin" + "dp")

                    if (resultMargin >= -23) {
                        scroll.scrollBy(
                            0,
                            abs(abs(resultMargin) - 111).dp2px
                        )
                    }

                }, 100)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstance: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstance)
        Analytics.logScreen("Confirmation")

        // Attaching the presenter before inflation lets its callbacks find this view from the
        // first request on.
        presenter.attachView(this)
        return inflater.inflate(R.layout.fragment_confirmation, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the injected components together with the view; the injected fields are not
        // cleared here.
        components.release()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.mMap = googleMap

        // Without coordinates the map stays at its default view with no marker or click handler.
        if (business.address.hasCoordinates()) {
            mMap.showBusiness(business.name, business.address)
            mMap.setOnMapClickListener {
                activity?.showOnMap(addressTitle)
            }
        }
    }

    /**
     * Flattens the card to full width and pins the bottom button layout's top to the top of
     * constraintLayout21, removing the gap left by the hidden inputs.
     */
    private fun removeViewCard() {
        /* To widen card view */
        cardBookView.setMargins(0, 0, 0, 0)
        cardBookView.cardElevation = 0f
        cardBookView.radius = 0f

        /* Remove top space after card view */
        with(ConstraintSet()) {
            // The set is cloned from root so that only the bottom button's top constraint changes;
            // all other constraints keep their current values.
            clone(root)
            clear(R.id.mainBottomButtonLayout, ConstraintSet.TOP)
            connect(
                R.id.mainBottomButtonLayout,
                ConstraintSet.TOP,
                R.id.constraintLayout21,
                ConstraintSet.TOP,
                0
            )
            applyTo(root)
        }
    }

    /**
     * bringToFront keeps the animation drawn above the success views that were just made visible.
     */
    private fun playConfettiAnimation() {
        imgConfetti.setVisible(true)
        imgConfetti.bringToFront()
        imgConfetti.playAnimation()
    }

    /* Get absolute position on screen */
    fun calculateRectOnScreen(view: View): RectF {
        // Combines the screen position with the measured size. For example, a view at (0, 800)
        // that is 120 px tall gives bottom 920; an unmeasured view gives zero width and height.
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return RectF(
            location[0].toFloat(),
            location[1].toFloat(),
            (location[0] + view.measuredWidth).toFloat(),
            (location[1] + view.measuredHeight).toFloat()
        )
    }
}
