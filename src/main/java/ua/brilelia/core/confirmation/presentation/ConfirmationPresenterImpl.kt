package ua.brilelia.core.confirmation.presentation

import javax.inject.Inject
import ua.brilelia.analytics.Analytics
import ua.brilelia.extension.toString
import ua.brilelia.god.AppointmentFlowState
import unnamed.ApiException
import unnamed.AppointmentResult
import unnamed.ConfirmationInteractor
import unnamed.ConfirmationPresenter
import unnamed.ConfirmationView
import unnamed.ErrorHandler
import unnamed.Prefs
import unnamed.e2
import unnamed.ji
import unnamed.lg
import unnamed.r91

class ConfirmationPresenterImpl @Inject constructor(val interactor: ConfirmationInteractor,
                                                    val prefs: Prefs) : ConfirmationPresenter {
    companion object {
        /**
         * Compared with ApiException.code to pick the view reaction.
         */
        const val UNAUTHORIZED_CODE = 401
        const val INCORRECT_CODE = 409
    }

    private lateinit var view: ConfirmationView
    private val subscriptions = lg()

    override fun attachView(view: ConfirmationView) {
        this.view = view
    }

    override fun onDestroy() {
        subscriptions.dispose()
    }

    override fun createAppointment(appointment: AppointmentFlowState, authCode: String?) {
        view.showProgress(true)
        // business, startTime, endTime and location must be set, or !! throws before any request.
        // The date comes from startTime and the time from endTime. A missing duration is sent as
        // 0.
        subscriptions.a(interactor.createAppointment(
                appointment.business!!.id,
                appointment.services.map { it.id },
                appointment.startTime!!.toString("dd-MM-yyyy"),
                appointment.endTime!!.toString("HH:mm"),
                appointment.staff,
                authCode,
                appointment.duration ?: 0,
                appointment.location!!,
                appointment.note
        )
                .s(r91.b())
                .j(e2.a())
                .p(ji { appointmentResult ->
                    saveUser(appointmentResult)
                    // The user is saved before the view hears of success, so prefs already hold it
                    // then.
                    view.showProgress(false)
                    view.appointmentCreated(appointmentResult)
                    Analytics.logEvent("confirm_success")
                }, ji { throwable ->
                    // An incorrect auth code is reported as unauthorized too, flagged with true
                    if (throwable is ApiException && throwable.code == UNAUTHORIZED_CODE) {
                        view.onUnauthorized(false)
                    } else if (throwable is ApiException && throwable.code == INCORRECT_CODE) {
                        view.onUnauthorized(true)
                    } else {
                        // Only errors other than these two codes are logged and sent to
                        // ErrorHandler.
                        Analytics.logEvent("confirm_error", mapOf("error" to throwable.message))
                        ErrorHandler(throwable, view)
                    }
                }))
    }

    private fun saveUser(result: AppointmentResult) {
        // Prefs stay unchanged when the result has no user.
        result.user?.let { prefs.setUser(it) }
    }
}
