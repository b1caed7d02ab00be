/*
 * Presenter that cancels an appointment. It sends the reason code, an optional SMS code and the
 * stored user's id, then maps the reply and hands it to the view. The request runs on an IO thread
 * and its results arrive on the main thread. attachView must come before cancelAppointment, and
 * onDestroy disposes the pending request.
 */
package ua.brilelia.core.history.cancellationFlow

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import ua.brilelia.base.storage.PrefsManager
import ua.brilelia.network.mapper.EntityMapper
import unnamed.Appointment
import unnamed.AppointmentCancelView
import unnamed.CancelAppointmentRequest
import unnamed.ErrorHandler
import unnamed.ReasonPresenter
import unnamed.RestApi
import unnamed.smsCodeRequest

/** Cancels an appointment with the chosen reason, confirmed by an SMS code. */
class ReasonPresenterImpl(restApi: RestApi, private val prefs: PrefsManager) : ReasonPresenter {

    private lateinit var view: AppointmentCancelView
    private val subscriptions = CompositeDisposable()
    private val appointmentApi = restApi.appointmentApi

    override fun attachView(view: AppointmentCancelView) {
        this.view = view
    }

    override fun onDestroy() {
        subscriptions.dispose()
    }

    override fun cancelAppointment(appointment: Appointment, reason: Int, authCode: String?) {
        view.showProgress(true)
        // reason is sent as the int the caller gives. prefs.user?.id is null when no user is
        // stored.
        subscriptions.add(appointmentApi.cancelAppointment(appointment.id, CancelAppointmentRequest(reason, authCode, prefs.user?.id))
                .map { with(EntityMapper) { it.map() } }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.showProgress(false)
                    view.appointmentCanceled(it)
                }, { throwable ->
                    view.showProgress(false)
                    // An error carrying an SMS-code request makes the view ask for the code. When
                    // smsCodeRequest returns null, ErrorHandler takes the error.
                    throwable.smsCodeRequest()?.let { view.onUnauthorized(it) } ?: ErrorHandler(throwable, view)
                }))
    }
}
