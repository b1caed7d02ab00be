/*
 * Creates an appointment from the collected booking state and routes the outcome to the attached
 * view on the Android main thread. On success it stores the returned user in preferences, hides
 * progress, hands the appointment to the view and logs an analytics event. HTTP 401 and 409 errors
 * go to onUnauthorized. Any other error is logged to analytics and passed to ErrorHandler.
 * attachView must precede createAppointment, and onDestroy disposes any request still pending.
 */
package ua.brilelia.core.confirmation.presentation

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import retrofit2.HttpException
import ua.brilelia.analytics.Analytics
import ua.brilelia.base.storage.PrefsManager
import ua.brilelia.extension.toString
import ua.brilelia.god.AppointmentFlowState
import unnamed.Appointment
import unnamed.ConfirmationInteractor
import unnamed.ConfirmationPresenter
import unnamed.ConfirmationView
import unnamed.ErrorHandler

class ConfirmationPresenterImpl @Inject constructor(val interactor: ConfirmationInteractor,
                                                    val prefs: PrefsManager) : ConfirmationPresenter {
    companion object {
        /**
         * Compared with the HTTP error code to pick the view reaction.
         */
        const val UNAUTHORIZED_CODE = 401
        const val INCORRECT_CODE = 409
    }

    /**
     * lateinit: calling createAppointment before attachView throws.
     */
    private lateinit var view: ConfirmationView
    /**
     * Disposing this in onDestroy cancels a running appointment request and stops its callbacks.
     */
    private val subscriptions = CompositeDisposable()

    override fun attachView(view: ConfirmationView) {
        this.view = view
    }

    override fun onDestroy() {
        subscriptions.dispose()
    }

    override fun createAppointment(appointment: AppointmentFlowState, authCode: String?) {
        view.showProgress(true)
        // business, startTime, endTime and user must be set, or !! throws before any request.
        // The date comes from startTime and the time from endTime. A missing duration is sent as
        // 0.
        subscriptions.add(interactor.createAppointment(
                appointment.business!!.id,
                appointment.services.map { it.id },
                appointment.startTime!!.toString("dd-MM-yyyy"),
                appointment.endTime!!.toString("HH:mm"),
                appointment.staff,
                authCode,
                appointment.duration ?: 0,
                appointment.user!!,
                appointment.fcmToken
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { appointmentResult ->
                    saveUser(appointmentResult)
                    // saveUser runs first, so the user is already stored when the view reacts.
                    view.showProgress(false)
                    view.appointmentCreated(appointmentResult)
                    Analytics.logEvent("confirm_success")
                }, Consumer { throwable ->
                    // An incorrect auth code is reported as unauthorized too, flagged with true
                    if (throwable is HttpException && throwable.code() == UNAUTHORIZED_CODE) {
                        // A plain 401 passes false to the view.
                        view.onUnauthorized(false)
                    } else if (throwable is HttpException && throwable.code() == INCORRECT_CODE) {
                        view.onUnauthorized(true)
                    } else {
                        // Only errors other than 401 and 409 reach analytics; the message may be
                        // null.
                        Analytics.logEvent("confirm_error", mapOf("error" to throwable.message))
                        ErrorHandler(throwable, view)
                    }
                }))
    }

    private fun saveUser(result: Appointment) {
        // A reply without a user leaves the stored user unchanged.
        result.user?.let { prefs.user = it }
    }
}
