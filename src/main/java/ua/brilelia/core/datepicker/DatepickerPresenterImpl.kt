/*
 * Presenter for choosing a new appointment time. Its three requests run on an IO thread and report
 * to the attached view on the main thread, and each subscription is held in one composite that
 * onDestroy disposes. Free slots and changed appointments pass through EntityMapper before
 * reaching the view, while bookable dates go to it as the API returns them. attachView has to come
 * first because every call uses the lateinit view.
 */
package ua.brilelia.core.datepicker

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import ua.brilelia.base.storage.PrefsManager
import ua.brilelia.core.history.domain.data.AppointmentChangedEvent
import ua.brilelia.extension.toDefaultDateString
import ua.brilelia.network.mapper.EntityMapper
import unnamed.ChangeAppointmentRequest
import unnamed.DatepickerPresenter
import unnamed.DatepickerView
import unnamed.ErrorHandler
import unnamed.FreeSlots
import unnamed.RestApi
import unnamed.RxBus
import unnamed.smsCodeRequest

/**
 * Loads the bookable days and a day's free slots, and moves an appointment to a chosen slot; a
 * move is confirmed by an SMS code and posted on the bus.
 */
class DatepickerPresenterImpl(restApi: RestApi, private val prefs: PrefsManager) : DatepickerPresenter {

    private lateinit var view: DatepickerView
    private val subscriptions = CompositeDisposable()
    private val businessApi = restApi.businessApi()
    private val appointmentApi = restApi.appointmentApi

    override fun attachView(view: DatepickerView) {
        this.view = view
    }

    override fun onDestroy() {
        subscriptions.dispose()
    }

    override fun loadBookableDates(fromMillis: Long, businessId: String, servicesIds: List<String>, staffId: String?) {
        // Service ids are sent comma-joined, e.g. ["1","2"] as "1,2". A null staffId is passed on
        // as it is.
        subscriptions.add(businessApi.getBookableDates(businessId, fromMillis, servicesIds.joinToString(","), staffId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.showBookableDates(it) }, { ErrorHandler(it, view) }))
    }

    override fun loadFreeSlots(dayMillis: Long, businessId: String, servicesIds: List<String>, staffId: String?) {
        // Unlike the bookable-dates load, this load shows progress and hides it on success.
        view.showProgress(true)
        // The day goes out as the date string from toDefaultDateString, not as millis. The mapped
        // slot list is then wrapped in FreeSlots for the view.
        subscriptions.add(businessApi.getFreeSlots(businessId, dayMillis.toDefaultDateString(), servicesIds.joinToString(","), staffId)
                .map { FreeSlots(with(EntityMapper) { it.map() }) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.showProgress(false)
                    view.showFreeSlots(it)
                }, { ErrorHandler(it, view) }))
    }

    override fun changeAppointmentDateTime(id: String, date: String, time: String, authCode: String?) {
        view.showProgress(true)
        // prefs.user?.id sends null when no user is stored. authCode may be null and is passed
        // through unchanged.
        subscriptions.add(appointmentApi.changeAppointment(id, ChangeAppointmentRequest(date, time, authCode, prefs.user?.id))
                .map { with(EntityMapper) { it.map() } }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.showProgress(false)
                    // Posting on the bus lets other screens take up the changed appointment; the
                    // view then gets the same mapped object.
                    RxBus.post(AppointmentChangedEvent(it))
                    view.onDateTimeAppointmentChanged(it)
                }, { throwable ->
                    view.showProgress(false)
                    // When smsCodeRequest finds a code request in the error, the view is asked for
                    // the code. When it returns null, ErrorHandler takes the error.
                    throwable.smsCodeRequest()?.let { view.onUnauthorized(it) } ?: ErrorHandler(throwable, view)
                }))
    }
}
