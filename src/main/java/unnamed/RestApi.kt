/*
 * Declares the booking backend's HTTP calls as Retrofit interfaces for businesses, appointments
 * and users, plus the JSON bodies they post. RestApi builds one proxy per interface from the
 * Retrofit it is given. Every call returns an RxJava type, so that Retrofit needs an RxJava call
 * adapter, and nothing is sent until the result is subscribed to.
 */
package unnamed

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import ua.brilelia.core.auth.domain.data.User

/** The booking backend's calls, made through the app's one Retrofit. */
class RestApi(retrofit: Retrofit) {
    /**
     * Each proxy is created once, when RestApi is constructed. This one is private and reached
     * through businessApi(); the other two are public properties.
     */
    private val businessApi: BusinessApi = retrofit.create(BusinessApi::class.java)

    val appointmentApi: AppointmentApi = retrofit.create(AppointmentApi::class.java)

    val userApi: UserApi = retrofit.create(UserApi::class.java)

    fun businessApi() = businessApi
}

interface BusinessApi {
    @GET("business/all")
    fun fetchBusinesses(
        @Query("tag") searchTag: String,
        @Query("user_id") userId: String?,
        @Query("date_filter") dateFilter: String?,
        @Query("time_filter") timeFilter: String?,
        @Query("date") date: String?,
        @Query("is_today") isToday: Boolean,
        @Query("last_id") lastId: String?,
        @Query("limit") limit: Int,
        @Query("sort") sortType: String,
        @Query("lat") lat: Double?,
        @Query("lng") lng: Double?,
        @Query("price_rate") priceRate: Int?,
    ): Observable<BusinessListResponse>

    /**
     * Pages by page number and limit, unlike the cursor used by fetchBusinesses.
     */
    @GET("services")
    fun fetchServices(@Query("type_id") id: String, @Query("limit") limit: Int, @Query("page") page: Int): Single<List<ServiceItemResponse>>

    /**
     * The body is read straight into the Business model, not into a *Response class.
     */
    @GET("business/{id}")
    fun getBusiness(@Path("id") id: String, @Query("user_id") userId: String?): Single<Business>

    /** The ids that can still be booked together with the given ones. */
    @GET("business/{id}/bookable")
    fun getBookableServices(@Path("id") id: String, @Query("services") servicesIds: String): Single<List<String>>

    /**
     * Adding and removing share one path and differ only in the HTTP method; Completable means
     * only success or failure is read, never a body.
     */
    @POST("users/{userId}/favorites/{businessId}")
    fun addFavorite(@Path("userId") userId: String, @Path("businessId") businessId: String): Completable

    @DELETE("users/{userId}/favorites/{businessId}")
    fun deleteFavorite(@Path("userId") userId: String, @Path("businessId") businessId: String): Completable

    /**
     * Both filters are optional and left off the URL when null.
     */
    @GET("business/{id}/staff")
    fun getStaff(@Path("id") id: String, @Query("staff_id") staffId: String?, @Query("category_id") categoryId: String?): Single<List<Staff>>

    /** Days "dd-MM-yyyy" from the given one on that have a free slot for the services. */
    @GET("business/{id}/dates")
    fun getBookableDates(
        @Path("id") id: String,
        @Query("from") from: Long,
        @Query("services") servicesIds: String,
        @Query("staff_id") staffId: String?,
    ): Single<List<String>>

    /**
     * services is a single query value, so the caller joins several service ids into one string
     * before the call.
     */
    @GET("business/{id}/slots")
    fun getFreeSlots(
        @Path("id") id: String,
        @Query("date") date: String,
        @Query("services") servicesIds: String,
        @Query("staff_id") staffId: String?,
    ): Single<List<TimeSlotResponse>>

    @GET("business/{id}/reviews")
    fun getReviews(@Path("id") id: String): Single<List<ReviewItemResponse>>
}

interface AppointmentApi {
    /**
     * Returns an Observable, unlike the other calls here that yield a single appointment.
     */
    @POST("appointment")
    fun createAppointment(@Body request: AppointmentRequest): Observable<AppointmentItemResponse>

    @GET("appointments")
    fun getAppointments(@Query("user_id") userId: String): Single<List<AppointmentItemResponse>>

    @GET("appointment/{id}")
    fun getAppointment(@Path("id") id: String): Single<AppointmentItemResponse>

    /**
     * Reschedules with a PUT. The body carries the same authCode and userId pair as the cancel and
     * create requests.
     */
    @PUT("appointment/{id}")
    fun changeAppointment(@Path("id") id: String, @Body request: ChangeAppointmentRequest): Single<AppointmentItemResponse>

    /**
     * The cancel is a POST to a sub-path and answers with the updated appointment.
     */
    @POST("appointment/{id}/cancel")
    fun cancelAppointment(@Path("id") id: String, @Body request: CancelAppointmentRequest): Single<AppointmentItemResponse>

    /**
     * The path takes the appointment id; the reviewer's userId travels in the body.
     */
    @POST("appointment/{id}/review")
    fun sendReview(@Path("id") id: String, @Body request: ReviewRequest): Single<ReviewItemResponse>

    @GET("users/{id}/reviews")
    fun getUserReviews(@Path("id") userId: String): Single<List<ReviewItemResponse>>
}

interface UserApi {
    /** Signs in by phone: 401 sends an SMS code, 409 answers a wrong one, the right one returns the user. */
    @POST("login")
    fun login(@Body request: LoginRequest): Single<User>
}

/**
 * authCode is null on the first attempt and later carries the code from the SMS; smsCodeRequest
 * turns the 401 and 409 replies into false and true.
 */
class LoginRequest(val phone: String, val fullName: String, val email: String, val authCode: String?)

/** A booking: userId for a known user, else newUser, whose phone the backend confirms by SMS code. */
class AppointmentRequest(
    val businessId: String,
    val userId: String?,
    val subtypesIds: List<String>,
    val date: String,
    val time: String,
    val duration: Int,
    val staff: StaffResponse?,
    val authCode: String?,
    val fromApp: Boolean,
    val newUser: UserRequest?,
)

/**
 * fcmToken may be null when no push token is at hand.
 */
class UserRequest(val name: String, val phone: String, val fcmToken: String?)

class ChangeAppointmentRequest(val date: String, val time: String, val authCode: String?, val userId: String?)

/**
 * reason is the id of one of the config's cancellation reasons.
 */
class CancelAppointmentRequest(val reason: Int, val authCode: String?, val userId: String?)

/**
 * userId is required here, unlike the other request bodies, where it is optional.
 */
class ReviewRequest(val text: String, val rating: Int, val userId: String, val isAnonymous: Boolean)
