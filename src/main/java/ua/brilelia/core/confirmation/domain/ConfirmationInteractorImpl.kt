/*
 * Turns booking choices into an AppointmentRequest and sends it through the appointment API. That
 * API is read from RestApi once, at construction.
 */
package ua.brilelia.core.confirmation.domain

import io.reactivex.Observable
import javax.inject.Inject
import ua.brilelia.core.auth.domain.data.User
import ua.brilelia.network.mapper.EntityMapper
import unnamed.AppointmentApi
import unnamed.AppointmentRequest
import unnamed.Appointment
import unnamed.ConfirmationInteractor
import unnamed.RestApi
import unnamed.Staff
import unnamed.UserRequest

class ConfirmationInteractorImpl @Inject constructor(override val restApi: RestApi) : ConfirmationInteractor {

    private val appointmentApi: AppointmentApi = restApi.appointmentApi

    override fun createAppointment(businessId: String, subtypesIds: List<String>, date: String,
                                   time: String, staff: Staff?, authCode: String?, duration: Int,
                                   user: User, fcmToken: String?): Observable<Appointment> {
        // Exactly one of these ends up non-null. A known user is sent by id, and an unknown one by
        // name, phone and FCM token.
        val userId: String?
        val newUser: UserRequest?
        // A user without an id is sent with their details instead
        if (user.id.isEmpty()) {
            userId = null
            newUser = UserRequest(user.fullName, user.phone, fcmToken)
        } else {
            userId = user.id
            newUser = null
        }
        // EntityMapper converts the chosen staff to its request form; with no staff, null is sent.
        val staffDto = if (staff != null) with(EntityMapper) { staff.map() } else null
        val appointmentRequest = AppointmentRequest(businessId, userId, subtypesIds,
                date, time, duration, staffDto, authCode, true, newUser)
        // The response is mapped to Appointment; request errors pass through unchanged.
        return appointmentApi.createAppointment(appointmentRequest)
                .map { with(EntityMapper) { it.map() } }
    }
}
