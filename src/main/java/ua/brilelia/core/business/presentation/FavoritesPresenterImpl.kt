/*
 * Presenter that sends favourite add and delete calls for the stored user on an IO thread and
 * reports each outcome to its view on the main thread. attachView has to run first because both
 * calls touch the lateinit view. Every request's subscription goes into one composite, and
 * onDestroy disposes it.
 */
package ua.brilelia.core.business.presentation

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import ua.brilelia.base.storage.PrefsManager
import unnamed.ErrorHandler
import unnamed.FavoritesPresenter
import unnamed.FavoritesView
import unnamed.RestApi

/** Adds or removes a business from the stored user's favourites; without a user it is unavailable. */
class FavoritesPresenterImpl(restApi: RestApi, private val prefs: PrefsManager) : FavoritesPresenter {

    private lateinit var view: FavoritesView
    private val subscriptions = CompositeDisposable()
    private val businessApi = restApi.businessApi()

    override fun attachView(view: FavoritesView) {
        this.view = view
    }

    override fun onDestroy() {
        // Disposing drops pending results so no callback reaches the view afterwards. A disposed
        // composite also disposes anything added to it later.
        subscriptions.dispose()
    }

    override fun add(businessId: String) {
        // Without a stored user no request is made; returning the view call simply ends the method
        // there.
        val user = prefs.user ?: return view.showUnavailable()
        subscriptions.add(businessApi.addFavorite(user.id, businessId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.favoriteAdded() }, { ErrorHandler(it, view) }))
    }

    override fun delete(businessId: String) {
        // Same guard as add: no stored user means no request, only the unavailable message.
        val user = prefs.user ?: return view.showUnavailable()
        subscriptions.add(businessApi.deleteFavorite(user.id, businessId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.favoriteDeleted() }, { ErrorHandler(it, view) }))
    }
}
