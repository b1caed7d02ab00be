/*
 * Loads the stored user's appointments once per view through HistoryInteractor, copies them into
 * the shared AppointmentsCache list and draws that list through HistoryAdapter with the now and
 * past header texts. A cancellation event on RxBus replaces the matching cached appointment in
 * place. onResume redraws from the cache once a load has finished, so changes made while another
 * screen was open show up. The base class injects prefs and interactor on attach, so both are set
 * before onViewCreated reads them.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import ua.brilelia.R
import ua.brilelia.base.storage.PrefsManager
import ua.brilelia.core.history.HistoryAdapter
import ua.brilelia.core.history.HistoryDetailsActivity
import ua.brilelia.core.history.domain.HistoryInteractor
import ua.brilelia.core.history.domain.data.AppointmentsCache
import ua.brilelia.extension.setVisible

/**
 * The history tab: the stored user's appointments from the booking backend, current ones first,
 * kept in [AppointmentsCache] and drawn from it when the tab shows again. Without a stored user, or
 * without appointments, it offers the home tab instead.
 */
@AndroidEntryPoint
class HistoryFragment : Hilt_HistoryFragment() {

    @Inject
    lateinit var prefs: PrefsManager

    @Inject
    lateinit var interactor: HistoryInteractor

    private val disposables = CompositeDisposable()
    private var loaded = false
    private lateinit var adapter: HistoryAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View =
        inflater.inflate(R.layout.fragment_history, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built for each view; a tap opens the details screen with the appointment parcelled under
        // "KEY_APPOINTMENT".
        adapter = HistoryAdapter { appointment ->
            open(HistoryDetailsActivity::class.java, Bundle().apply { putParcelable("KEY_APPOINTMENT", appointment) })
        }
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@HistoryFragment.adapter
        }
        // Switches the host's bottom navigation to home, which requires the activity's layout to
        // hold R.id.navigation.
        view.findViewById<View>(R.id.bottomSelect).setOnClickListener {
            requireActivity().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_home
        }
        // Changes only the cache, not the rows on screen; the change appears on the next
        // showAppointments, such as in onResume. An id that is not in the cache is ignored.
        disposables.add(RxBus.observe(AppointmentCanceledEvent::class.java).subscribe { event ->
            val index = AppointmentsCache.appointments.indexOfFirst { it.id == event.appointment.id }
            if (index != -1) AppointmentsCache.appointments[index] = event.appointment
        })
        // Without a stored user, no request is made and loaded stays false, so onResume never
        // redraws.
        val user = prefs.user ?: return showEmpty(R.string.history_not_logged_user_desc)
        disposables.add(interactor.getAppointments(user.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Replaced rather than appended, so loading again does not duplicate entries.
                AppointmentsCache.appointments.clear()
                AppointmentsCache.appointments.addAll(it)
                // Set only after a successful load; until then onResume leaves the screen as it
                // is.
                loaded = true
                showAppointments()
            }, { ErrorHandler(it, this) }))
    }

    override fun onResume() {
        super.onResume()
        if (loaded) showAppointments()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the load and the RxBus subscription, so neither touches a destroyed view.
        disposables.clear()
    }

    private fun showAppointments() {
        // A successful load with no appointments shows the empty-history text instead of the list.
        if (AppointmentsCache.appointments.isEmpty()) return showEmpty(R.string.empty_history)
        requireView().findViewById<View>(R.id.emptyState).setVisible(false)
        adapter.setAppointments(AppointmentsCache.appointments, getString(R.string.history_header_now), getString(R.string.history_header_past))
    }

    private fun showEmpty(text: Int) {
        requireView().findViewById<TextView>(R.id.emptyTitle).setText(text)
        requireView().findViewById<View>(R.id.emptyState).setVisible(true)
    }
}
