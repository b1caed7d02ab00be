/*
 * Lets the user pick a cancellation reason for one appointment and asks the injected
 * ReasonPresenter to cancel it. The reason titles come from the cached config in PrefsManager. The
 * presenter answers through the AppointmentCancelView callbacks. A success ends the flow in
 * SearchActivity, an HTTP error shows an alert, and an unauthorized reply opens an SMS dialog.
 * That dialog resends the same request with the entered code. The presenter is attached in
 * onCreateView and torn down in onDestroy.
 */
package ua.brilelia.core.history.cancellationFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import javax.inject.Inject
import ua.brilelia.R
import ua.brilelia.analytics.Analytics
import ua.brilelia.base.storage.PrefsManager
import ua.brilelia.core.search.SearchActivity
import ua.brilelia.network.rx.RetrofitException
import unnamed.Appointment
import unnamed.AppointmentCancelView
import unnamed.AppointmentCanceledEvent
import unnamed.BaseDaggerFragment
import unnamed.ReasonAdapter
import unnamed.ReasonPresenter
import unnamed.RxBus
import unnamed.SmsConfirmationDialog
import unnamed.SmsConfirmationListener

class CancellationReasonFragment : BaseDaggerFragment(), AppointmentCancelView {

    companion object {
        const val KEY_APPOINTMENT = "KEY_APPOINTMENT_REASON"

        fun newInstance(appointment: Appointment): CancellationReasonFragment {
            val args = Bundle()
            args.putParcelable(KEY_APPOINTMENT, appointment)
            val fragment = CancellationReasonFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Throws on first access if the arguments lack the parcelable; newInstance supplies it.
     */
    private val appointment: Appointment by lazy { arguments?.getParcelable<Appointment>(KEY_APPOINTMENT)!! }

    @Inject
    lateinit var presenter: ReasonPresenter

    @Inject
    lateinit var prefs: PrefsManager

    /**
     * Assigned only in setupAdapter during onViewCreated; the click and SMS callbacks read it, so
     * they rely on the view having been created.
     */
    private lateinit var adapter: ReasonAdapter

    override fun setupComponent() {
        components.injector().inject(this)
    }

    private fun setupAdapter() {
        // Called from onViewCreated after super, so view is already set here.
        val recycler = view!!.findViewById<RecyclerView>(R.id.reasonsRecycler)
        recycler.layoutManager = LinearLayoutManager(activity)
        adapter = ReasonAdapter { }
        // A missing config or reason list yields an empty list. With reasons titled "A" and "B",
        // the entities become ["A", "B"] in that order, so list positions follow the config order.
        adapter.entities = prefs.config?.cancellationReasons?.map { it.title }?.toMutableList() ?: ArrayList()
        view!!.findViewById<RecyclerView>(R.id.reasonsRecycler).adapter = adapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Runs after injection has filled presenter; accessing it before then throws because it is
        // lateinit.
        presenter.attachView(this)
        return inflater.inflate(R.layout.fragment_cancellation_reason, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Presenter and component cleanup happen after super, on final destruction rather than on
        // view teardown.
        presenter.onDestroy()
        components.release()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAdapter()
        requireView().findViewById<Button>(R.id.cancelConfirmAction).setOnClickListener {
            val selection = adapter.selectedPosition
            // A null or -1 position means no reason is selected, so no request is sent.
            if (selection == null || selection == -1) {
                showToast(getString(R.string.cancelation_reason_is_required))
                return@setOnClickListener
            }
            // The zero-based position is shifted by one, so the first reason (index 0) is sent as
            // 1. The null third argument marks the first attempt, made without an SMS code.
            presenter.cancelAppointment(appointment, selection + 1, null)
            Analytics.log("cancel_confirm_click")
        }
        requireView().findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.cancelation_reason)
        requireView().findViewById<ImageButton>(R.id.toolbarBackButton).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    /**
     * Posts the event before finishing so other subscribers can react, then closes this activity
     * and opens SearchActivity.
     */
    override fun appointmentCanceled(appointment: Appointment) {
        showToast(getString(R.string.appointment_canceled_succesfully))
        RxBus.bus.post(AppointmentCanceledEvent(appointment))
        activity?.finish()
        open(SearchActivity::class.java)
    }

    override fun httpError(e: RetrofitException) {
        showAlert(R.string.ok_dialog_title, R.string.cancellation_error) {}
    }

    /**
     * A true flag means a previously entered code was rejected. Otherwise the toast reports that a
     * code was sent.
     */
    override fun onUnauthorized(incorrectCode: Boolean) {
        showToast(getString(if (incorrectCode) R.string.confirmation_sms_incorrect else R.string.confirmation_sms_sent))
        SmsConfirmationDialog().apply {
            confirmationListener = object : SmsConfirmationListener {
                override fun onConfirm(confirmationNumber: String) {
                    val selection = adapter.selectedPosition
                    // The !! holds in practice because the first request is only sent after the
                    // null check, so a selection existed when this dialog was triggered.
                    presenter.cancelAppointment(appointment, selection!! + 1, confirmationNumber)
                    Analytics.log("sms_validation_success")
                }
            }
        }.show(childFragmentManager, SmsConfirmationDialog::class.java.simpleName)
    }
}
