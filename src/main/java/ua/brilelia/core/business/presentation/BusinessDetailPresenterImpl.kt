/*
 * Loads a business and its bookable services off the main thread and pushes the results to the
 * attached view on the Android main thread. attachView must come first, because every method
 * dereferences the lateinit view. getBusiness caches the loaded business and then calls
 * setupServicesItems to list all services under section headers. Later calls that pass a group id
 * reuse that cache. All requests share one CompositeDisposable, and once onDestroy disposes it,
 * any request added afterwards is disposed at once.
 */
package ua.brilelia.core.business.presentation

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import unnamed.Business
import unnamed.BusinessDetailPresenter
import unnamed.BusinessDetailView
import unnamed.BusinessInteractor
import unnamed.ErrorHandler
import unnamed.ListItem
import unnamed.ServiceSection

class BusinessDetailPresenterImpl @Inject constructor(val interactor: BusinessInteractor) : BusinessDetailPresenter {

    private lateinit var view: BusinessDetailView
    private val subscriptions = CompositeDisposable()
    /**
     * Null until getBusiness succeeds; while it is null, setupServicesItems shows nothing.
     */
    private var business: Business? = null

    override fun attachView(view: BusinessDetailView) {
        this.view = view
    }

    override fun onDestroy() {
        subscriptions.dispose()
    }

    override fun getBookableServices(businessId: String, servicesIds: List<String>) {
        // An empty id list skips the request and reports null to the view.
        if (servicesIds.isEmpty()) {
            view.showBookableServices(null)
            return
        }
        subscriptions.add(interactor.getBookableServices(businessId, servicesIds)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { bookableSubtypesIds -> view.showBookableServices(bookableSubtypesIds) },
                        Consumer { throwable -> ErrorHandler(throwable, view) }))
    }

    override fun getBusiness(id: String) {
        view.showProgress(true)
        subscriptions.add(interactor.getBusiness(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { businessData ->
                    view.showProgress(false)
                    view.showBusiness(businessData)
                    // Cached before the call below, so setupServicesItems(null) sees this
                    // business.
                    this.business = businessData
                    setupServicesItems(null)
                }, Consumer { throwable ->
                    ErrorHandler(throwable, view)
                }))
    }

    override fun setupServicesItems(serviceGroupId: String?) {
        val services = business?.services
        if (!services.isNullOrEmpty()) {
            val list = mutableListOf<ListItem>()
            if (serviceGroupId == null) {
                // Every group is preceded by a section header
                services.groupBy { it.groupName }
                        .entries
                        .forEach {
                    // groupBy keeps the order in which each group name first appears; services
                    // with a null group name share one header whose text is empty.
                    val groupName = it.key ?: ""
                    list.add(ServiceSection(groupName))
                    list.addAll(it.value)
                }
            } else {
                // The id must match at least one service, or first() throws on the empty list; the
                // header takes the first match's group name.
                val groupServices = services.filter { it.groupId == serviceGroupId }
                list.add(ServiceSection(groupServices.first().groupName ?: ""))
                list.addAll(groupServices)
            }
            view.showServices(list)
        }
    }

}
