/*
 * Static setters that assign injected fields, one method per field. Each class gets prefs, and
 * some also get a worker factory, a presenter or the history interactor. They only assign the
 * value; which instance is passed, and when, is up to the caller.
 */
package unnamed

import androidx.hilt.work.HiltWorkerFactory
import ua.brilelia.BrileliaApplication
import ua.brilelia.base.storage.PrefsManager
import ua.brilelia.core.main.SearchActivity
import ua.brilelia.core.history.domain.HistoryInteractor
import ua.brilelia.core.search.ServicesFragment
import ua.brilelia.core.splash.SplashActivity
import ua.brilelia.core.user.UserFragment
import ua.brilelia.network.fcm.BrileliaFirebaseMessagingService

// Set the @Inject fields of each class, as DaggerBrileliaComponent's inject methods ask.

object BrileliaApplicationMembersInjector {
    @JvmStatic
    fun injectWorkerFactory(instance: BrileliaApplication, factory: HiltWorkerFactory) {
        instance.hiltWorkerFactory = factory
    }

    @JvmStatic
    fun injectPrefs(instance: BrileliaApplication, prefs: PrefsManager) {
        instance.prefs = prefs
    }
}

object BrileliaFirebaseMessagingServiceMembersInjector {
    @JvmStatic
    fun injectPrefs(instance: BrileliaFirebaseMessagingService, prefs: PrefsManager) {
        instance.prefs = prefs
    }
}

object SearchActivityMembersInjector {
    @JvmStatic
    fun injectPrefs(instance: SearchActivity, prefs: PrefsManager) {
        instance.prefs = prefs
    }
}

object SplashActivityMembersInjector {
    /**
     * SplashActivity and ServicesFragment each store the given Presenter as is.
     */
    @JvmStatic
    fun injectPresenter(instance: SplashActivity, presenter: Presenter) {
        instance.presenter = presenter
    }

    @JvmStatic
    fun injectPrefs(instance: SplashActivity, prefs: PrefsManager) {
        instance.prefs = prefs
    }
}

object ServicesFragmentMembersInjector {
    @JvmStatic
    fun injectPrefs(instance: ServicesFragment, prefs: PrefsManager) {
        instance.prefs = prefs
    }

    @JvmStatic
    fun injectPresenter(instance: ServicesFragment, presenter: Presenter) {
        instance.presenter = presenter
    }
}

object UserFragmentMembersInjector {
    @JvmStatic
    fun injectPrefs(instance: UserFragment, prefs: PrefsManager) {
        instance.prefs = prefs
    }
}

object HistoryFragmentMembersInjector {
    @JvmStatic
    fun injectPrefs(instance: HistoryFragment, prefs: PrefsManager) {
        instance.prefs = prefs
    }

    /**
     * HistoryFragment needs both fields set before onViewCreated, where prefs.user and the
     * interactor are read.
     */
    @JvmStatic
    fun injectInteractor(instance: HistoryFragment, interactor: HistoryInteractor) {
        instance.interactor = interactor
    }
}
