/*
 * Declares the dependency graph as abstract component classes and builder interfaces, plus factory
 * objects for preferences and the splash presenter. Components are reached down a chain.
 * AppComponent.of casts the application to GeneratedComponentManager. An activity component is
 * built through the app component's retained builder. A fragment component comes from its host
 * activity's component, and a service component from the app component. Each of lookup casts the
 * application or activity to GeneratedComponentManager and the result to the expected component
 * type, throwing ClassCastException when either does not match.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.Fragment
import okhttp3.OkHttpClient
import dagger.hilt.android.ActivityRetainedLifecycle
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.ComponentSupplier
import dagger.hilt.internal.GeneratedComponentManager
import ua.brilelia.BrileliaApplication
import ua.brilelia.base.storage.PrefsManager
import ua.brilelia.core.ResultsActivity
import ua.brilelia.core.chemical.ChemicalAreaFragment
import ua.brilelia.core.chemical.ChemicalInfoFragment
import ua.brilelia.core.main.SearchActivity
import ua.brilelia.core.onboarding.OnboardingItemFragment
import ua.brilelia.core.search.ServicesFragment
import ua.brilelia.core.splash.SplashActivity
import ua.brilelia.core.splash.presentation.SplashPresenterImpl
import ua.brilelia.core.user.UserFragment
import ua.brilelia.network.fcm.BrileliaFirebaseMessagingService
import ua.brilelia.network.fcm.WorkerDownService

// The component types that DaggerBrileliaComponent implements by hand, in place of generated ones.

interface ApplicationInjector {
    fun inject(application: BrileliaApplication)
}

/**
 * Marker type accepted by FragmentComponent.injectFragment.
 */
interface FragmentInjectable

interface ViewModelOwner

/**
 * Carries the Application whose private SharedPreferences the preferences factory opens.
 */
class ApplicationModule(val application: Application)

/**
 * Has no members; ActivityComponent.of passes a new instance to the retained builder.
 */
class ActivityRetainedModule

/** Creates the component on first use and keeps it. */
class ComponentManager(private val factory: ComponentSupplier) {
    /**
     * factory.get() runs on the first generatedComponent() call, and later calls return that same
     * instance; Kotlin's default lazy is synchronized, so concurrent first calls also share it.
     */
    private val component by lazy { factory.get() }

    fun generatedComponent(): Any = component
}

/**
 * The root of the chain: it supplies the REST API, prefs and HTTP client, and builders for the
 * retained and service subcomponents.
 */
abstract class AppComponent : ApplicationInjector {
    abstract fun getWorkerFactoryKeys(): Set<String>
    abstract fun activityRetainedComponentBuilder(): ActivityRetainedSubcomponentBuilder
    abstract fun serviceComponentBuilder(): ServiceSubcomponentBuilder
    abstract fun restApi(): RestApi
    abstract fun prefs(): PrefsManager
    abstract fun okHttpClient(): OkHttpClient

    companion object {
        /**
         * Goes through applicationContext, so an activity, a service or a fragment's context all
         * reach the same application component.
         */
        @JvmStatic
        fun of(context: Context): AppComponent =
            (context.applicationContext as GeneratedComponentManager<*>).generatedComponent() as AppComponent
    }
}

abstract class ActivityRetainedComponent {
    abstract fun activityComponentBuilder(): ActivitySubcomponentBuilder
    abstract fun getActivityRetainedLifecycle(): ActivityRetainedLifecycle
}

abstract class ActivityComponent {
    abstract fun injectSearch(activity: SearchActivity)
    abstract fun injectSplash(activity: SplashActivity)
    abstract fun injectResults(activity: ResultsActivity)
    abstract fun fragmentComponentBuilder(): FragmentSubcomponentBuilder
    abstract fun getDefaultViewModelFactory(): DefaultViewModelFactories.InternalFactoryFactory

    companion object {
        /** A new activity component under a new retained component of the app component. */
        @JvmStatic
        fun of(activity: Activity): ActivityComponent =
            AppComponent.of(activity).activityRetainedComponentBuilder()
                .activityRetainedModule(ActivityRetainedModule()).build()
                .activityComponentBuilder().activity(activity).build()
    }
}

abstract class FragmentComponent {
    abstract fun injectFragment(fragment: FragmentInjectable)
    abstract fun injectServices(fragment: ServicesFragment)
    abstract fun injectOnboarding(fragment: OnboardingItemFragment)
    abstract fun injectChemicalAreaFragment(fragment: ChemicalAreaFragment)
    abstract fun injectChemicalInfoFragment(fragment: ChemicalInfoFragment)
    abstract fun injectUser(fragment: UserFragment)
    abstract fun injectHistory(fragment: HistoryFragment)
    abstract fun getDefaultViewModelFactory(): DefaultViewModelFactories.InternalFactoryFactory

    /**
     * Throws IllegalStateException from requireActivity() if the fragment is not attached, and
     * requires the host activity to implement GeneratedComponentManager.
     */
    companion object {
        /** Built under the component of the fragment's host activity. */
        @JvmStatic
        fun of(fragment: Fragment): FragmentComponent =
            ((fragment.requireActivity() as GeneratedComponentManager<*>).generatedComponent() as ActivityComponent)
                .fragmentComponentBuilder().fragment(fragment).build()
    }
}

abstract class ServiceComponent {
    abstract fun injectFirebaseService(service: BrileliaFirebaseMessagingService)
    abstract fun injectWorkerDownService(service: WorkerDownService)

    /**
     * Services skip the retained and activity levels; their component is built straight from the
     * app component.
     */
    companion object {
        @JvmStatic
        fun of(service: Service): ServiceComponent =
            AppComponent.of(service).serviceComponentBuilder().service(service).build()
    }
}

/**
 * Extends the library's ViewModelComponent and adds String-keyed maps of view model factories and
 * creators.
 */
abstract class ViewModelComponent : dagger.hilt.android.components.ViewModelComponent {
    abstract fun getViewModelFactories(): Map<String, Any>
    abstract fun getViewModelCreators(): Map<String, Any>
}

interface ActivityRetainedSubcomponentBuilder {
    fun activityRetainedModule(activityRetainedModule: ActivityRetainedModule): ActivityRetainedSubcomponentBuilder
    fun build(): ActivityRetainedComponent
}

interface ActivitySubcomponentBuilder {
    fun activity(activity: Activity): ActivitySubcomponentBuilder
    fun build(): ActivityComponent
}

interface FragmentSubcomponentBuilder {
    fun fragment(fragment: Fragment): FragmentSubcomponentBuilder
    fun build(): FragmentComponent
}

interface ServiceSubcomponentBuilder {
    fun service(service: Service): ServiceSubcomponentBuilder
    fun build(): ServiceComponent
}

object SharedPreferencesProvider_ProvideSharedPreferencesFactory {
    /**
     * Opens the private preferences file named "brilelia_prefs" from the module's Application.
     */
    @JvmStatic
    fun provideSharedPreferences(module: ApplicationModule): SharedPreferences =
        module.application.getSharedPreferences("brilelia_prefs", Context.MODE_PRIVATE)
}

object SharedPreferencesHolder {
    /**
     * Returns the preferences unchanged, typed as Any.
     */
    @JvmStatic
    fun of(preferences: SharedPreferences): Any = preferences
}

object AppPreferencesModule_ProvidePrefsFactory {
    @JvmStatic
    fun providePrefs(preferences: SharedPreferences): PrefsManager = PrefsManager(preferences)
}

object PresenterModule_ProvidePresenterFactory {
    /**
     * Each call makes a new SplashPresenterImpl over the given prefs.
     */
    @JvmStatic
    fun providePresenter(prefs: PrefsManager): Presenter = SplashPresenterImpl(prefs)
}
