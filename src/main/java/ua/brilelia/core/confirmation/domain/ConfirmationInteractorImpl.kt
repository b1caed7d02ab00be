package ua.brilelia.core.confirmation.domain

import javax.inject.Inject
import ua.brilelia.network.mapper.EntityMapper
import unnamed.AppointmentApi
import unnamed.AppointmentRequest
import unnamed.AppointmentResult
import unnamed.ConfirmationInteractor
import unnamed.RestApi
import unnamed.Staff
import unnamed.User
import unnamed.UserRequest
import unnamed.ot0

class ConfirmationInteractorImpl @Inject constructor(override val restApi: RestApi) : ConfirmationInteractor {

    private val appointmentApi: AppointmentApi = restApi.appointmentApi

    override fun createAppointment(businessId: String, subtypesIds: List<String>, date: String,
                                   time: String, staff: Staff?, authCode: String?, duration: Int,
                                   user: User, fcmToken: String?): ot0<AppointmentResult> {
        // Exactly one of userId and newUser is non-null in the request.
        val userId: String?
        val newUser: UserRequest?
        // A user without an id is sent with their details instead
        if (user.userId.isEmpty()) {
            userId = null
            newUser = UserRequest(user.name, user.phone, fcmToken)
        } else {
            userId = user.userId
            newUser = null
        }
        // A null staff is sent as no staff.
        val staffDto = if (staff != null) EntityMapper.map(staff) else null
        val appointmentRequest = AppointmentRequest(businessId, userId, subtypesIds,
                date, time, duration, staffDto, authCode, true, newUser)
        // The response is mapped to AppointmentResult; request errors pass through unchanged.
        return appointmentApi.createAppointment(appointmentRequest)
                .i { EntityMapper.map(it) }
    }
}
