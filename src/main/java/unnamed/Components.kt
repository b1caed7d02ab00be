/*
 * Builds the booking fragments' presenters by hand. Each inject makes fresh presenters, and
 * interactors where they are used, from the RestApi, prefs and OkHttpClient the app component
 * returns, then assigns them to the fragment's fields. Every component accessor returns this same
 * instance and every release or clear method does nothing, so the order of those calls has no
 * effect. Injector and AppInjector give the activities the same call shape but do no work.
 */
package unnamed

import ua.brilelia.core.auth.LoginActivity
import ua.brilelia.core.business.BusinessActivity
import ua.brilelia.core.business.BusinessDetailFragment
import ua.brilelia.core.business.domain.BusinessInteractorImpl
import ua.brilelia.core.business.presentation.BusinessDetailPresenterImpl
import ua.brilelia.core.business.presentation.FavoritesPresenterImpl
import ua.brilelia.core.confirmation.ConfirmationFragment
import ua.brilelia.core.confirmation.domain.ConfirmationInteractorImpl
import ua.brilelia.core.confirmation.presentation.ConfirmationPresenterImpl
import ua.brilelia.core.datepicker.DatepickerFragment
import ua.brilelia.core.datepicker.DatepickerPresenterImpl
import ua.brilelia.core.global_search.GlobalSearchActivity
import ua.brilelia.core.history.HistoryDetailsActivity
import ua.brilelia.core.history.HistoryDetailsFragment
import ua.brilelia.core.history.cancellationFlow.CancellationReasonFragment
import ua.brilelia.core.history.cancellationFlow.ReasonPresenterImpl
import ua.brilelia.core.history.domain.HistoryInteractorImpl
import ua.brilelia.core.history.presentation.HistoryDetailsPresenterImpl
import ua.brilelia.core.listing.domain.ListingInteractorImpl
import ua.brilelia.core.listing.service_filter.ServiceFilterFragment
import ua.brilelia.core.staff.StaffFragment
import ua.brilelia.core.staff.StaffPresenterImpl
import ua.brilelia.core.user.ReviewsFragment
import ua.brilelia.core.user.ReviewsPresenterImpl

/**
 * The booking screens' older entry point (a fragment's `components`) onto the one app component:
 * each inject gives the screen new presenters over the app-scoped RestApi and prefs.
 */
class Components(private val app: AppComponent) {
    /**
     * Each accessor returns this instance, so a chain such as historyComponent().inject(fragment)
     * reaches the inject methods below.
     */
    fun historyComponent() = this
    fun businessComponent() = this
    fun staffComponent() = this
    fun datepickerComponent() = this
    fun fragmentComponent() = this
    fun injector() = this
    fun plusReviewsComponent() = this
    fun serviceFilterComponent() = this

    /**
     * These do nothing, because no per-screen state is ever held: every accessor hands back this
     * instance.
     */
    fun clearHistoryComponent() {}
    fun releaseBusinessComponent() {}
    fun releaseStaffComponent() {}
    fun releaseDatepickerComponent() {}
    fun release() {}
    fun clearReviewsComponent() {}
    fun releaseServiceFilterComponent() {}

    fun inject(fragment: HistoryDetailsFragment) {
        // Each inject makes a new interactor and presenter that belong to this fragment, while
        // RestApi and prefs are fetched from the app component each time.
        fragment.presenter = HistoryDetailsPresenterImpl(HistoryInteractorImpl(app.restApi()), app.prefs())
    }

    fun inject(fragment: BusinessDetailFragment) {
        fragment.presenter = BusinessDetailPresenterImpl(BusinessInteractorImpl(app.restApi(), app.prefs()))
        // The business card gets two presenters, and both fields are set in this one call.
        fragment.favoritesPresenter = FavoritesPresenterImpl(app.restApi(), app.prefs())
    }

    /**
     * internal, unlike the other injects, so only this module can call it.
     */
    internal fun inject(fragment: StaffFragment) {
        fragment.presenter = StaffPresenterImpl(app.restApi())
    }

    fun inject(fragment: DatepickerFragment) {
        fragment.presenter = DatepickerPresenterImpl(app.restApi(), app.prefs())
    }

    fun inject(fragment: ConfirmationFragment) {
        // Prefs go onto the fragment as well as into the presenter.
        fragment.prefs = app.prefs()
        fragment.presenter = ConfirmationPresenterImpl(ConfirmationInteractorImpl(app.restApi()), app.prefs())
    }

    fun inject(fragment: CancellationReasonFragment) {
        fragment.prefs = app.prefs()
        fragment.presenter = ReasonPresenterImpl(app.restApi(), app.prefs())
    }

    fun inject(fragment: ReviewsFragment) {
        fragment.presenter = ReviewsPresenterImpl(app.restApi(), app.prefs())
    }

    fun inject(fragment: ServiceFilterFragment) {
        // Among these injects, only the listing interactor also takes the app's OkHttpClient.
        fragment.presenter = ServiceFilterPresenterImpl(ListingInteractorImpl(app.restApi(), app.okHttpClient(), app.prefs()))
    }
}

/** The booking activities' older injectors; they hold no injected fields, so there is nothing to set. */
object Injector {
    /**
     * Returns itself so that component().injectBusiness(activity) works as a chain.
     */
    fun component() = this

    fun injectBusiness(activity: BusinessActivity) {}

    fun injectLogin(activity: LoginActivity) {}
}

object AppInjector {
    fun component() = this

    fun inject(activity: HistoryDetailsActivity) {}

    fun inject(activity: GlobalSearchActivity) {}
}

/** A screen whose presenter comes from [Components]. */
abstract class BaseDaggerFragment : BaseFragment() {
    /**
     * Redeclared abstract so that every screen built on this base must implement setupComponent.
     */
    abstract override fun setupComponent()
}
