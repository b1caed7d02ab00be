/*
 * Presenter with two review sources that share one display path. Both load calls hand a Single to
 * show, which maps it, schedules it and reports the result to the view. The presenter keeps
 * restApi itself so it can pick an API on each call.
 */
package ua.brilelia.core.user

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import ua.brilelia.base.storage.PrefsManager
import ua.brilelia.network.mapper.EntityMapper
import unnamed.ErrorHandler
import unnamed.RestApi
import unnamed.ReviewItemResponse
import unnamed.ReviewsPresenter
import unnamed.ReviewsView

/** Loads the reviews of a business, or those the stored user wrote. */
class ReviewsPresenterImpl(private val restApi: RestApi, private val prefs: PrefsManager) : ReviewsPresenter {

    private lateinit var view: ReviewsView
    private val subscriptions = CompositeDisposable()

    override fun attachView(view: ReviewsView) {
        this.view = view
    }

    override fun loadReviews(businessId: String) = show(restApi.businessApi().getReviews(businessId))

    /**
     * With no stored user, orEmpty sends an empty id instead of null.
     */
    override fun loadAllReviews() = show(restApi.appointmentApi.getUserReviews(prefs.user?.id.orEmpty()))

    private fun show(reviews: Single<List<ReviewItemResponse>>) {
        view.showProgress(true)
        subscriptions.add(reviews
                .map { with(EntityMapper) { it.map() }.orEmpty() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.showProgress(false)
                    view.showReviews(it)
                }, { ErrorHandler(it, view) }))
    }
}
