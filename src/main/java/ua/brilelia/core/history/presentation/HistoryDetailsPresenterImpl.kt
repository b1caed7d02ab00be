/*
 * Shows one appointment's details: it loads the appointment through the interactor, sends reviews,
 * and keeps the shared AppointmentsCache in step with changes. attachView must run before
 * loadAppointment or sendReview and before any AppointmentChangedEvent arrives, because all of
 * them use the lateinit view. Interactor calls run on the io scheduler and deliver results on the
 * Android main thread, while the bus subscription sets no scheduler. Every subscription, including
 * the bus one made at construction, goes into one CompositeDisposable that onDestroy disposes.
 */
package ua.brilelia.core.history.presentation

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import ua.brilelia.base.storage.PrefsManager
import ua.brilelia.core.history.domain.HistoryInteractor
import ua.brilelia.core.history.domain.data.AppointmentChangedEvent
import ua.brilelia.core.history.domain.data.AppointmentsCache
import unnamed.Appointment
import unnamed.ErrorHandler
import unnamed.HistoryDetailsPresenter
import unnamed.HistoryDetailsView
import unnamed.RxBus

class HistoryDetailsPresenterImpl @Inject constructor(
    private val interactor: HistoryInteractor, private val prefs: PrefsManager
) : HistoryDetailsPresenter {

    private lateinit var view: HistoryDetailsView
    private val disposables = CompositeDisposable()

    init {
        disposables.add(RxBus.observe(AppointmentChangedEvent::class.java)
            .subscribe { event ->
                val appointment = event.appointment
                view.onAppointmentChanged(appointment)

                // Replace the cached copy of the changed appointment, keeping its position
                if (!AppointmentsCache.appointments.isNullOrEmpty()) {
                    // Replacing the item at the same index keeps the list order, and an id that is
                    // not in the cache leaves the cache untouched.
                    val index = AppointmentsCache.appointments.indexOfFirst { it.id == appointment.id }
                    if (index != -1) {
                        AppointmentsCache.appointments.removeAt(index)
                        AppointmentsCache.appointments.add(index, appointment)
                    }
                }
            })
    }

    override fun loadAppointment(id: String) {
        view.showProgress(true)
        disposables.add(
            interactor.getAppointment(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.onAppointmentChanged(it)
                    view.showProgress(false)
                }, { ErrorHandler(it, view) }))
    }

    override fun sendReview(text: String, rating: Int, isAnonymous: Boolean, appointment: Appointment) {
        view.showProgress(true)
        disposables.add(
            interactor.sendReview(text, rating, prefs.user!!.id, isAnonymous, appointment.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Stores the returned review on the cached copy with the matching id; if that
                    // appointment is not cached, nothing changes.
                    AppointmentsCache.appointments.find { it.id == appointment.id }?.review = it
                    view.onReviewSent(it)
                    view.showProgress(false)
                }, { ErrorHandler(it, view) })
        )
    }

    override fun onDestroy() {
        // Once disposed, the CompositeDisposable also disposes anything added later, so this
        // presenter cannot be reused after onDestroy.
        disposables.dispose()
    }

    override fun attachView(view: HistoryDetailsView) {
        this.view = view
    }
}
