/*
 * Source for appointment history. Each call goes to the appointment API and maps the reply through
 * EntityMapper inside the returned Single, so the mapping runs only once the caller subscribes.
 */
package ua.brilelia.core.history.domain

import io.reactivex.Single
import ua.brilelia.network.mapper.EntityMapper
import unnamed.Appointment
import unnamed.RestApi
import unnamed.Review
import unnamed.ReviewRequest

interface HistoryInteractor {
    fun getAppointments(userId: String): Single<List<Appointment>>
    fun getAppointment(id: String): Single<Appointment>
    fun sendReview(text: String, rating: Int, userId: String, isAnonymous: Boolean, appointmentId: String): Single<Review>
}

class HistoryInteractorImpl(restApi: RestApi) : HistoryInteractor {
    private val appointmentApi = restApi.appointmentApi

    override fun getAppointments(userId: String): Single<List<Appointment>> =
        appointmentApi.getAppointments(userId).map { with(EntityMapper) { it.map() } }

    override fun getAppointment(id: String): Single<Appointment> =
        appointmentApi.getAppointment(id).map { with(EntityMapper) { it.map() } }

    /**
     * appointmentId is passed apart from the ReviewRequest, which bundles the text, rating, user
     * id and anonymity flag.
     */
    override fun sendReview(text: String, rating: Int, userId: String, isAnonymous: Boolean, appointmentId: String): Single<Review> =
        appointmentApi.sendReview(appointmentId, ReviewRequest(text, rating, userId, isAnonymous)).map { with(EntityMapper) { it.map() } }
}
