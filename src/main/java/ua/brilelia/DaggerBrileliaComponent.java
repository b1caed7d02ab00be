/*
 * Builds the app's dependency graph as a tree of components. An AppComponentImpl comes first,
 * built through Builder with an ApplicationModule. Retained, activity, fragment, view-model and
 * service components then open from it through their builders, and each child keeps references to
 * its parents. Shared objects such as prefs, the presenter and the REST API are always read from
 * the app component's Provider fields, so screens and services built from one AppComponentImpl get
 * the same instances. Each provider is a SwitchingProvider whose integer id picks the factory
 * call, wrapped in DoubleCheck so the object is built lazily on first get() and then reused.
 */
package ua.brilelia;

import android.app.Activity;
import android.app.Service;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.hilt.work.HiltWorkerFactory;
import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory;
import androidx.lifecycle.SavedStateHandle;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import com.google.gson.Gson;

import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ua.brilelia.base.storage.PrefsManager;
import ua.brilelia.core.ResultsActivity;
import ua.brilelia.core.chemical.ChemicalAreaFragment;
import ua.brilelia.core.chemical.ChemicalAreaFragment_MembersInjector;
import ua.brilelia.core.chemical.ChemicalInfoFragment;
import ua.brilelia.core.chemical.ChemicalInfoFragment_MembersInjector;
import ua.brilelia.core.main.SearchActivity;
import ua.brilelia.core.onboarding.OnboardingItemFragment;
import ua.brilelia.core.search.ServicesFragment;
import ua.brilelia.core.splash.SplashActivity;
import ua.brilelia.core.history.domain.HistoryInteractorImpl;
import ua.brilelia.core.user.UserFragment;
import ua.brilelia.di.modules.NetModule;
import ua.brilelia.network.fcm.BrileliaFirebaseMessagingService;
import ua.brilelia.network.fcm.WorkerDownService;

import unnamed.ActivityComponent;
import unnamed.ActivityRetainedComponent;
import unnamed.ActivityRetainedModule;
import unnamed.ActivityRetainedSubcomponentBuilder;
import unnamed.ActivitySubcomponentBuilder;
import unnamed.AppComponent;
import unnamed.AppPreferencesModule_ProvidePrefsFactory;
import unnamed.ApplicationModule;
import unnamed.BrileliaApplicationMembersInjector;
import unnamed.BrileliaFirebaseMessagingServiceMembersInjector;
import unnamed.FragmentComponent;
import unnamed.FragmentInjectable;
import unnamed.FragmentSubcomponentBuilder;
import unnamed.HistoryFragment;
import unnamed.HistoryFragmentMembersInjector;
import unnamed.Presenter;
import unnamed.PresenterModule_ProvidePresenterFactory;
import unnamed.RestApi;
import unnamed.SearchActivityMembersInjector;
import unnamed.ServiceComponent;
import unnamed.ServiceSubcomponentBuilder;
import unnamed.ServicesFragmentMembersInjector;
import unnamed.SharedPreferencesHolder;
import unnamed.SharedPreferencesProvider_ProvideSharedPreferencesFactory;
import unnamed.SplashActivityMembersInjector;
import unnamed.UserFragmentMembersInjector;
import unnamed.ViewModelComponent;
import unnamed.ViewModelOwner;
import unnamed.ViewModelSubcomponentBuilder;

/**
 * Serves only as a holder for builder() and the nested builder and component types; being
 * abstract, it is never instantiated itself.
 */
public abstract class DaggerBrileliaComponent {
  /**
   * Each call returns a fresh Builder, so two builds give two separate graphs, each with its own
   * memoized prefs, presenter and networking objects.
   */
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    /**
     * Stays null until applicationModule() is called; build() refuses to proceed while it is null.
     */
    public ApplicationModule appModule;

    public Builder() {
    }

    /**
     * checkNotNull throws NullPointerException on a null module here, so the mistake surfaces at
     * the call site rather than later inside build().
     */
    public Builder applicationModule(ApplicationModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public AppComponent build() {
      // Throws IllegalStateException if applicationModule() was never called, because the
      // ApplicationModule is the one input the app component cannot do without.
      Preconditions.checkBuilderRequirement(appModule, ApplicationModule.class);
      return new AppComponentImpl(appModule);
    }
  }

  /**
   * Needs only the app component and a non-null ActivityRetainedModule, which must be set before
   * build().
   */
  public static final class ActivityRetainedComponentBuilder implements ActivityRetainedSubcomponentBuilder {
    public final AppComponentImpl appImpl;

    public ActivityRetainedModule activityRetainedModule;

    public ActivityRetainedComponentBuilder(AppComponentImpl appImpl) {
      this.appImpl = appImpl;
    }

    @Override
    public ActivityRetainedComponentBuilder activityRetainedModule(
        ActivityRetainedModule activityRetainedModule) {
      this.activityRetainedModule = Preconditions.checkNotNull(activityRetainedModule);
      return this;
    }

    @Override
    public ActivityRetainedComponent build() {
      // Throws IllegalStateException when activityRetainedModule() was skipped, before any
      // retained component is constructed.
      Preconditions.checkBuilderRequirement(activityRetainedModule, ActivityRetainedModule.class);
      return new ActivityRetainedComponentImpl(appImpl, activityRetainedModule);
    }
  }

  /**
   * Ties a new activity component to both the app component and the retained component it was
   * created from, so the activity's fragments can reach both.
   */
  public static final class ActivityComponentBuilder implements ActivitySubcomponentBuilder {
    public final AppComponentImpl appImpl;

    public final ActivityRetainedComponentImpl retainedImpl;

    public Activity activity;

    public ActivityComponentBuilder(AppComponentImpl appImpl,
        ActivityRetainedComponentImpl retainedImpl) {
      this.appImpl = appImpl;
      this.retainedImpl = retainedImpl;
    }

    @Override
    public ActivityComponentBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public ActivityComponent build() {
      // Fails with IllegalStateException if activity() was not called first.
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityComponentImpl(appImpl, retainedImpl, activity);
    }
  }

  /**
   * Carries all three parents. The fragment component injects only app-scoped prefs and the
   * presenter.
   */
  public static final class FragmentComponentBuilder implements FragmentSubcomponentBuilder {
    public final AppComponentImpl appImpl;

    public final ActivityRetainedComponentImpl retainedImpl;

    public final ActivityComponentImpl activityImpl;

    /**
     * Set only through fragment(), which rejects null; build() checks that it was set.
     */
    public Fragment fragment;

    public FragmentComponentBuilder(AppComponentImpl appImpl,
        ActivityRetainedComponentImpl retainedImpl, ActivityComponentImpl activityImpl) {
      this.appImpl = appImpl;
      this.retainedImpl = retainedImpl;
      this.activityImpl = activityImpl;
    }

    @Override
    public FragmentComponentBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public FragmentComponent build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentComponentImpl(appImpl, retainedImpl, activityImpl, fragment);
    }
  }

  /**
   * Needs both a SavedStateHandle and a ViewModelOwner before build().
   */
  public static final class ViewModelBuilder implements ViewModelSubcomponentBuilder {
    public final AppComponentImpl appImpl;

    public final ActivityRetainedComponentImpl retainedImpl;

    public SavedStateHandle savedStateHandle;

    public ViewModelOwner owner;

    public ViewModelBuilder(AppComponentImpl appImpl,
        ActivityRetainedComponentImpl retainedImpl) {
      this.appImpl = appImpl;
      this.retainedImpl = retainedImpl;
    }

    @Override
    public ViewModelBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelBuilder owner(ViewModelOwner owner) {
      this.owner = Preconditions.checkNotNull(owner);
      return this;
    }

    @Override
    public ViewModelComponent build() {
      // The handle is checked before the owner, so when both are missing the exception names
      // SavedStateHandle.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(owner, ViewModelOwner.class);
      return new ViewModelImpl(appImpl, retainedImpl, savedStateHandle, owner);
    }
  }

  /**
   * Service builders hang directly off the app component, with no retained or activity parent in
   * between.
   */
  public static final class ServiceComponentBuilder implements ServiceSubcomponentBuilder {
    public final AppComponentImpl appImpl;

    public Service service;

    public ServiceComponentBuilder(AppComponentImpl appImpl) {
      this.appImpl = appImpl;
    }

    @Override
    public ServiceComponentBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public ServiceComponent build() {
      // Throws IllegalStateException if service() was never called.
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceComponentImpl(appImpl, service);
    }
  }

  /**
   * Holds the app-scoped providers. Every narrower component reads prefs and the presenter through
   * these fields.
   */
  public static final class AppComponentImpl extends AppComponent {
    public final ApplicationModule appModule;

    /**
     * Self-reference passed to every SwitchingProvider and child builder so they can reach this
     * component's provider fields.
     */
    public final AppComponentImpl appComponentImpl = this;

    /**
     * Each Provider field is null until initialize() runs in the constructor, and afterwards holds
     * a DoubleCheck around a SwitchingProvider.
     */
    public Provider provideSharedPreferencesProvider;

    public Provider providePrefsProvider;

    public Provider providePresenterProvider;

    public Provider provideHttpClientProvider;

    public Provider provideGsonProvider;

    public Provider provideGsonFactoryProvider;

    public Provider provideRetrofitProvider;

    public Provider provideRestApiProvider;

    public AppComponentImpl(ApplicationModule appModule) {
      this.appModule = appModule;

      initialize(appModule);

    }

    /**
     * Builds a new HiltWorkerFactory on every call from an empty worker map, so no worker class is
     * registered for injection.
     */
    public final HiltWorkerFactory hiltWorkerFactory() {
      return WorkerFactoryModule_ProvideFactoryFactory.provideFactory(ImmutableMap.of());
    }

    public final void initialize(final ApplicationModule appModule) {
      // Assignment order here is free because providers only read one another inside get(). What
      // must hold is that each id matches its case in SwitchingProvider.get(): 1 is shared
      // preferences, 0 is prefs, 2 is the presenter.
      this.provideSharedPreferencesProvider = DoubleCheck.provider(new SwitchingProvider(appComponentImpl, 1));
      this.providePrefsProvider = DoubleCheck.provider(new SwitchingProvider(appComponentImpl, 0));
      this.providePresenterProvider = DoubleCheck.provider(new SwitchingProvider(appComponentImpl, 2));
      // For ids 3 to 7 the id written here decides what each provider builds, not the field name
      // it is stored in.
      this.provideHttpClientProvider = DoubleCheck.provider(new SwitchingProvider(appComponentImpl, 3));
      this.provideGsonProvider = DoubleCheck.provider(new SwitchingProvider(appComponentImpl, 4));
      this.provideGsonFactoryProvider = DoubleCheck.provider(new SwitchingProvider(appComponentImpl, 5));
      this.provideRetrofitProvider = DoubleCheck.provider(new SwitchingProvider(appComponentImpl, 6));
      this.provideRestApiProvider = DoubleCheck.provider(new SwitchingProvider(appComponentImpl, 7));
    }

    @Override
    public RestApi restApi() {
      // The first call pulls the whole networking chain into existence, creating shared
      // preferences, the client, Gson, the converter and Retrofit as needed. Later calls return
      // the cached RestApi.
      return (RestApi) provideRestApiProvider.get();
    }

    @Override
    public PrefsManager prefs() {
      // The first call creates shared preferences and then prefs; every later call, from any
      // component, returns that same PrefsManager.
      return (PrefsManager) providePrefsProvider.get();
    }

    @Override
    public OkHttpClient okHttpClient() {
      // The same client that Retrofit is built with, since both go through
      // provideHttpClientProvider.
      return (OkHttpClient) provideHttpClientProvider.get();
    }

    @Override
    public void inject(BrileliaApplication application) {
      injectApplication(application);
    }

    @Override
    public Set<String> getWorkerFactoryKeys() {
      // Empty, in line with the empty worker map given to hiltWorkerFactory().
      return ImmutableSet.<String>of();
    }

    @Override
    public ActivityRetainedSubcomponentBuilder activityRetainedComponentBuilder() {
      // A new builder per call, bound to this app component, so every retained component shares
      // the app singletons.
      return new ActivityRetainedComponentBuilder(appComponentImpl);
    }

    @Override
    public ServiceSubcomponentBuilder serviceComponentBuilder() {
      // Each service gets its own builder, but all of them point back to this one app component.
      return new ServiceComponentBuilder(appComponentImpl);
    }

    /**
     * Reached from Hilt_BrileliaApplication.injectIfNecessary, which guards against injecting the
     * same instance twice. The worker factory is injected before prefs.
     */
    public final BrileliaApplication injectApplication(BrileliaApplication instance) {
      BrileliaApplicationMembersInjector.injectWorkerFactory(instance, hiltWorkerFactory());
      // If this is the first access to prefs, shared preferences are created right here from
      // appModule.
      BrileliaApplicationMembersInjector.injectPrefs(instance, (PrefsManager) providePrefsProvider.get());
      return instance;
    }

    /** Creates the application-scoped bindings, selected by id. */
    public static final class SwitchingProvider implements Provider {
      public final AppComponentImpl appImpl;

      /**
       * Fixed at construction. get() switches on it every time it is called, and the DoubleCheck
       * wrapper is what stops repeated construction.
       */
      public final int id;

      public SwitchingProvider(AppComponentImpl appImpl, int id) {
        this.appImpl = appImpl;
        this.id = id;
      }

      @Override
      public Object get() {
        // Dependency chain: 2 (the presenter) needs 0 (prefs), which needs 1 (shared
        // preferences). Case 1 depends on no other id, so resolution cannot loop.
        switch (id) {
          case 0:
            // Goes back through the app component's memoized provider instead of reaching case 1
            // directly, so prefs and the HTTP client share one shared-preferences object.
            return AppPreferencesModule_ProvidePrefsFactory.providePrefs((SharedPreferences) appImpl.provideSharedPreferencesProvider.get());
          case 1:
            // The only case that reads appModule itself. The other cases reach it through case 1
            // or do not use it.
            return SharedPreferencesHolder.of(SharedPreferencesProvider_ProvideSharedPreferencesFactory.provideSharedPreferences(appImpl.appModule));
          case 2:
            // Gets prefs through the memoized provider, so the presenter and every injected screen
            // see the same PrefsManager.
            return PresenterModule_ProvidePresenterFactory.providePresenter((PrefsManager) appImpl.providePrefsProvider.get());
          // The booking backend: 7 (its API) needs 6 (Retrofit), which needs 5 (the Gson
          // converter, from 4) and 3 (the client, from shared preferences).
          case 3:
            // Uses the same memoized shared preferences as prefs, so building the client may be
            // what first creates them.
            return NetModule.INSTANCE.provideHttpClient((SharedPreferences) appImpl.provideSharedPreferencesProvider.get());
          case 4:
            // Gson needs no other binding, which makes it a leaf of the networking chain.
            return NetModule.INSTANCE.provideGson();
          case 5:
            return NetModule.INSTANCE.provideGsonFactory((Gson) appImpl.provideGsonProvider.get());
          case 6:
            // The converter factory goes first and the client second; both come from their
            // memoized providers, so Retrofit reuses the instances exposed elsewhere.
            return NetModule.INSTANCE.provideRetrofit((GsonConverterFactory) appImpl.provideGsonFactoryProvider.get(), (OkHttpClient) appImpl.provideHttpClientProvider.get());
          case 7:
            // RestApi is constructed directly with new around the memoized Retrofit rather than
            // through a NetModule method.
            return new RestApi((Retrofit) appImpl.provideRetrofitProvider.get());
          default:
            // Any id without a case lands here and throws AssertionError carrying that id; for
            // example, new SwitchingProvider(impl, 8).get() fails this way.
            throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Keeps only the app component, so service injection can draw only on app-scoped providers.
   */
  public static final class ServiceComponentImpl extends ServiceComponent {
    public final AppComponentImpl appImpl;

    public final ServiceComponentImpl serviceComponentImpl = this;

    public ServiceComponentImpl(AppComponentImpl appImpl, Service serviceParam) {
      this.appImpl = appImpl;

    }

    @Override
    public void injectFirebaseService(BrileliaFirebaseMessagingService service) {
      // Delegates to the method below, which injects prefs and returns the same instance.
      injectBrileliaFirebaseMessagingService(service);
    }

    @Override
    public void injectWorkerDownService(WorkerDownService service) {
    }

    public final BrileliaFirebaseMessagingService injectBrileliaFirebaseMessagingService(
        BrileliaFirebaseMessagingService instance) {
      // Hands the service the app-wide PrefsManager, the same instance that activities and
      // fragments receive.
      BrileliaFirebaseMessagingServiceMembersInjector.injectPrefs(instance, (PrefsManager) appImpl.providePrefsProvider.get());
      return instance;
    }
  }

  /**
   * Created per request by ViewModelBuilder. The handle and owner it is given are checked by the
   * builder but not stored here.
   */
  public static final class ViewModelImpl extends ViewModelComponent {
    public final AppComponentImpl appImpl;

    public final ActivityRetainedComponentImpl retainedImpl;

    public final ViewModelImpl viewModelImpl = this;

    public ViewModelImpl(AppComponentImpl appImpl, ActivityRetainedComponentImpl retainedImpl,
        SavedStateHandle savedStateHandleParam, ViewModelOwner ownerParam) {
      this.appImpl = appImpl;
      this.retainedImpl = retainedImpl;

    }

    @Override
    public Map<String, Object> getViewModelFactories() {
      // Empty immutable map: a lookup by any view model key finds no factory in this component.
      return ImmutableMap.<String, Object>of();
    }

    @Override
    public Map<String, Object> getViewModelCreators() {
      // Also empty, so there are no creator entries for any key either.
      return ImmutableMap.<String, Object>of();
    }
  }

  /**
   * Injects activities only from the app component's providers. The activity passed to the
   * constructor is not kept in a field.
   */
  public static final class ActivityComponentImpl extends ActivityComponent {
    public final AppComponentImpl appImpl;

    public final ActivityRetainedComponentImpl retainedImpl;

    public final ActivityComponentImpl activityComponentImpl = this;

    public ActivityComponentImpl(AppComponentImpl appImpl,
        ActivityRetainedComponentImpl retainedImpl, Activity activityParam) {
      this.appImpl = appImpl;
      this.retainedImpl = retainedImpl;

    }

    @Override
    public void injectSearch(SearchActivity activity) {
      // Delegates to the method below, which injects prefs only.
      injectSearchActivity(activity);
    }

    @Override
    public void injectSplash(SplashActivity activity) {
      injectSplashActivity(activity);
    }

    @Override
    public void injectResults(ResultsActivity activity) {
    }

    @Override
    public FragmentSubcomponentBuilder fragmentComponentBuilder() {
      // Each fragment builder gets this activity component plus its retained and app parents,
      // which is how fragment injection reaches the app singletons.
      return new FragmentComponentBuilder(appImpl, retainedImpl, activityComponentImpl);
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getDefaultViewModelFactory() {
      // Builds a new factory on every call, with an empty key map and a fresh ViewModelBuilder
      // tied to this activity's retained component.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(ImmutableMap.<Class<?>, Boolean>of(), new ViewModelBuilder(appImpl, retainedImpl));
    }

    public final SearchActivity injectSearchActivity(SearchActivity instance) {
      SearchActivityMembersInjector.injectPrefs(instance, (PrefsManager) appImpl.providePrefsProvider.get());
      return instance;
    }

    public final SplashActivity injectSplashActivity(SplashActivity instance) {
      // The presenter is injected before prefs. Because the presenter provider pulls prefs, this step
      // may create prefs before the next line asks for them.
      SplashActivityMembersInjector.injectPresenter(instance, (Presenter) appImpl.providePresenterProvider.get());
      // By this point prefs already exists, so this call returns the cached instance.
      SplashActivityMembersInjector.injectPrefs(instance, (PrefsManager) appImpl.providePrefsProvider.get());
      return instance;
    }
  }

  /**
   * Fragments get their dependencies only from app-scoped providers; the activity and retained
   * references are used just to delegate view-model factory creation.
   */
  public static final class FragmentComponentImpl extends FragmentComponent {
    public final AppComponentImpl appImpl;

    public final ActivityRetainedComponentImpl retainedImpl;

    public final ActivityComponentImpl activityImpl;

    public final FragmentComponentImpl fragmentComponentImpl = this;

    public FragmentComponentImpl(AppComponentImpl appImpl,
        ActivityRetainedComponentImpl retainedImpl, ActivityComponentImpl activityImpl,
        Fragment fragmentParam) {
      this.appImpl = appImpl;
      this.retainedImpl = retainedImpl;
      this.activityImpl = activityImpl;

    }

    @Override
    public void injectFragment(FragmentInjectable fragment) {
    }

    @Override
    public void injectServices(ServicesFragment fragment) {
      // Delegates to the method below, which sets prefs and then the presenter.
      injectServicesFragment(fragment);
    }

    @Override
    public void injectOnboarding(OnboardingItemFragment fragment) {
    }

    @Override
    public void injectChemicalAreaFragment(ChemicalAreaFragment fragment) {
      // Both chemical fragments receive only the shared prefs, through their own members-injector
      // classes.
      injectChemicalAreaFragmentMembers(fragment);
    }

    @Override
    public void injectChemicalInfoFragment(ChemicalInfoFragment fragment) {
      injectChemicalInfoFragmentMembers(fragment);
    }

    @Override
    public void injectUser(UserFragment fragment) {
      injectUserFragment(fragment);
    }

    @Override
    public void injectHistory(HistoryFragment fragment) {
      // Sets prefs first, then the interactor.
      HistoryFragmentMembersInjector.injectPrefs(fragment, (PrefsManager) appImpl.providePrefsProvider.get());
      // A new HistoryInteractorImpl is made on each injection around the shared RestApi. The first
      // history screen can therefore trigger construction of the whole networking chain.
      HistoryFragmentMembersInjector.injectInteractor(fragment, new HistoryInteractorImpl((RestApi) appImpl.provideRestApiProvider.get()));
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getDefaultViewModelFactory() {
      // Delegates to the host activity component, so a fragment and its activity build view-model
      // factories the same way.
      return activityImpl.getDefaultViewModelFactory();
    }

    public final ServicesFragment injectServicesFragment(ServicesFragment instance) {
      // Prefs is injected before the presenter here, the reverse of SplashActivity. Both come from the
      // same providers, so the order does not change the values.
      ServicesFragmentMembersInjector.injectPrefs(instance, (PrefsManager) appImpl.providePrefsProvider.get());
      ServicesFragmentMembersInjector.injectPresenter(instance, (Presenter) appImpl.providePresenterProvider.get());
      return instance;
    }

    /**
     * Sets prefs and returns the same instance, so the caller can chain on it.
     */
    public final ChemicalAreaFragment injectChemicalAreaFragmentMembers(ChemicalAreaFragment instance) {
      ChemicalAreaFragment_MembersInjector.injectPrefs(instance, (PrefsManager) appImpl.providePrefsProvider.get());
      return instance;
    }

    public final ChemicalInfoFragment injectChemicalInfoFragmentMembers(ChemicalInfoFragment instance) {
      ChemicalInfoFragment_MembersInjector.injectPrefs(instance, (PrefsManager) appImpl.providePrefsProvider.get());
      return instance;
    }

    /**
     * Like the chemical fragments, the user screen receives only the shared prefs.
     */
    public final UserFragment injectUserFragment(UserFragment instance) {
      UserFragmentMembersInjector.injectPrefs(instance, (PrefsManager) appImpl.providePrefsProvider.get());
      return instance;
    }
  }

  /**
   * Sits between the app and activity components and owns one memoized binding, the retained
   * lifecycle, which every activity component it builds shares.
   */
  public static final class ActivityRetainedComponentImpl extends ActivityRetainedComponent {
    public final AppComponentImpl appImpl;

    public final ActivityRetainedComponentImpl activityRetainedComponentImpl = this;

    public Provider provideActivityRetainedLifecycleProvider;

    public ActivityRetainedComponentImpl(AppComponentImpl appImpl,
        ActivityRetainedModule activityRetainedModuleParam) {
      this.appImpl = appImpl;

      // Must run in the constructor: getActivityRetainedLifecycle() dereferences the provider
      // field and would fail while it is still null.
      initialize(activityRetainedModuleParam);

    }

    public final void initialize(final ActivityRetainedModule activityRetainedModuleParam) {
      // DoubleCheck keeps one lifecycle per retained component, created on the first
      // getActivityRetainedLifecycle() call.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider(appImpl, activityRetainedComponentImpl, 0));
    }

    @Override
    public ActivitySubcomponentBuilder activityComponentBuilder() {
      // Passes this retained component on, so activities opened from it share its lifecycle
      // binding.
      return new ActivityComponentBuilder(appImpl, activityRetainedComponentImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      // Repeated calls return the same lifecycle object because of the DoubleCheck wrapper.
      return (ActivityRetainedLifecycle) provideActivityRetainedLifecycleProvider.get();
    }

    /** Creates the activity-retained bindings, selected by id. */
    public static final class SwitchingProvider implements Provider {
      public final AppComponentImpl appImpl;

      public final ActivityRetainedComponentImpl activityRetainedComponentImpl;

      /**
       * 0 is the only id with a case; any other value throws AssertionError in get().
       */
      public final int id;

      public SwitchingProvider(AppComponentImpl appImpl,
          ActivityRetainedComponentImpl activityRetainedComponentImpl, int id) {
        this.appImpl = appImpl;
        this.activityRetainedComponentImpl = activityRetainedComponentImpl;
        this.id = id;
      }

      @Override
      public Object get() {
        switch (id) {
          case 0:
            // The lifecycle factory takes no arguments, so neither stored component is read in
            // this case.
            return ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();
          default:
            throw new AssertionError(id);
        }
      }
    }
  }
}
