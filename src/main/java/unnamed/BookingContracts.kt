/*
 * Each booking screen pairs a View interface, which adds its own result calls to BaseView's
 * progress and error calls, with a Presenter that receives the view through attachView. Some
 * presenters sit over an interactor whose methods return RxJava streams: a Single for a single
 * answer, and an Observable where results come as a sequence. The same shapes recur across
 * screens: the three flows that take an authCode have a view with onUnauthorized.
 */
package unnamed

import io.reactivex.Observable
import io.reactivex.Single
import ua.brilelia.core.auth.domain.data.User
import ua.brilelia.core.listing.filters.PriceFilter
import ua.brilelia.god.AppointmentFlowState

// The booking screens' views, presenters and interactors, with the members the screens call.

interface BusinessDetailView : BaseView {
    fun showBusiness(businessDetailed: Business)
    fun showServices(services: List<ListItem>)
    fun showBookableServices(bookable: List<String>?)
}

interface BusinessDetailPresenter {
    fun attachView(view: BusinessDetailView)
    fun onDestroy()
    fun getBusiness(id: String)
    /**
     * Takes the same business id and service ids as BusinessInteractor.getBookableServices, whose
     * Single yields id strings.
     */
    fun getBookableServices(businessId: String, servicesIds: List<String>)
    fun setupServicesItems(serviceGroupId: String?)
}

interface BusinessInteractor {
    /**
     * A Single gives exactly one business or one error per subscription.
     */
    fun getBusiness(id: String): Single<Business>
    fun getBookableServices(businessId: String, servicesIds: List<String>): Single<List<String>>
}

interface FavoritesView : BaseView {
    fun favoriteAdded()
    fun favoriteDeleted()
    fun showUnavailable()
}

interface FavoritesPresenter {
    fun attachView(view: FavoritesView)
    fun onDestroy()
    fun add(businessId: String)
    fun delete(businessId: String)
}

interface StaffView : BaseView {
    fun showStaff(staff: List<Staff>)
}

interface StaffPresenter {
    fun attachView(view: StaffView)
    fun onDestroy()
    fun loadStaff(businessId: String, staffId: String?, categoryId: String?)
}

interface DatepickerView : BaseView {
    fun showBookableDates(dates: List<String>?)
    fun showFreeSlots(freeSlots: FreeSlots)
    fun onDateTimeAppointmentChanged(appointment: Appointment?)
    /**
     * onUnauthorized appears on each view whose presenter takes an authCode: this one,
     * ConfirmationView and AppointmentCancelView.
     */
    fun onUnauthorized(incorrectCode: Boolean)
}

interface DatepickerPresenter {
    fun attachView(view: DatepickerView)
    fun onDestroy()
    fun loadBookableDates(fromMillis: Long, businessId: String, servicesIds: List<String>, staffId: String?)
    fun loadFreeSlots(dayMillis: Long, businessId: String, servicesIds: List<String>, staffId: String?)
    /**
     * The day and time go as strings. Appointment parses its own date and time in the pattern
     * dd-MM-yyyy HH:mm.
     */
    fun changeAppointmentDateTime(id: String, date: String, time: String, authCode: String?)
}

interface ConfirmationView : BaseView {
    fun appointmentCreated(appointment: Appointment)
    fun onUnauthorized(incorrectCode: Boolean)
}

interface ConfirmationPresenter {
    fun attachView(view: ConfirmationView)
    fun onDestroy()
    fun createAppointment(appointment: AppointmentFlowState, authCode: String?)
}

interface ConfirmationInteractor {
    /**
     * The interactor's RestApi is exposed to callers besides createAppointment.
     */
    val restApi: RestApi

    /**
     * fcmToken and staff are nullable, so a booking can be created with neither a push token nor a
     * chosen master.
     */
    fun createAppointment(
        businessId: String, subtypesIds: List<String>, date: String, time: String, staff: Staff?,
        authCode: String?, duration: Int, user: User, fcmToken: String?
    ): Observable<Appointment>
}

interface ListingInteractor {
    /**
     * Returns pages of the listing as BusinessList.
     */
    fun fetchBusinesses(
        searchTag: String, dateFilter: String?, timeFilter: String?, date: String?, lastId: String?, sort: String,
        lat: Double?, lng: Double?, priceFilter: PriceFilter
    ): Observable<BusinessList>

    /**
     * Takes the same filters as fetchBusinesses but emits businesses one at a time.
     */
    fun fetchBusinessesSSE(
        searchTag: String, dateFilter: String?, timeFilter: String?, date: String?, lastId: String?, sort: String,
        lat: Double?, lng: Double?, priceFilter: PriceFilter
    ): Observable<Business>

    /**
     * Pages by number, unlike the listing calls, which take lastId.
     */
    fun fetchFilterServices(id: String, page: Int): Single<List<ServiceItem>>
}

interface HistoryDetailsView : BaseView {
    fun onAppointmentChanged(appointment: Appointment)
    fun onReviewSent(review: Review)
}

interface HistoryDetailsPresenter {
    fun attachView(view: HistoryDetailsView)
    fun loadAppointment(id: String)
    /**
     * Takes the text, rating and anonymity flag in the shape ReviewDialogListener.onSubmit
     * supplies them.
     */
    fun sendReview(text: String, rating: Int, isAnonymous: Boolean, appointment: Appointment)
    fun onDestroy()
}

interface AppointmentCancelView : BaseView {
    fun appointmentCanceled(appointment: Appointment)
    fun onUnauthorized(incorrectCode: Boolean)
}

interface ReasonPresenter {
    fun attachView(view: AppointmentCancelView)
    /**
     * The reason is an Int, matching ReasonAdapter's listener, which reports the chosen row's
     * position.
     */
    fun cancelAppointment(appointment: Appointment, reason: Int, authCode: String?)
    fun onDestroy()
}

interface ReviewsView : BaseView {
    fun showReviews(reviews: List<Review>)
}

interface ReviewsPresenter {
    fun attachView(view: ReviewsView)
    fun loadReviews(businessId: String)
    /**
     * Takes no business id, unlike loadReviews.
     */
    fun loadAllReviews()
}
