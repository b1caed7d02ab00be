/*
 * Presenter that loads one business's staff on an IO thread and shows the list on the main thread.
 * The request is kept in a composite that onDestroy disposes. attachView must come first because
 * loadStaff uses the lateinit view straight away.
 */
package ua.brilelia.core.staff

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import unnamed.ErrorHandler
import unnamed.RestApi
import unnamed.StaffPresenter
import unnamed.StaffView

/** Loads the masters of a business who serve the chosen type. */
class StaffPresenterImpl(restApi: RestApi) : StaffPresenter {

    private lateinit var view: StaffView
    private val subscriptions = CompositeDisposable()
    private val businessApi = restApi.businessApi()

    override fun attachView(view: StaffView) {
        this.view = view
    }

    override fun onDestroy() {
        subscriptions.dispose()
    }

    override fun loadStaff(businessId: String, staffId: String?, categoryId: String?) {
        view.showProgress(true)
        // staffId and categoryId are both optional and go to the API as given, null included.
        subscriptions.add(businessApi.getStaff(businessId, staffId, categoryId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.showProgress(false)
                    view.showStaff(it)
                }, { ErrorHandler(it, view) }))
    }
}
