/*
 * Creates the app-wide component through DaggerBrileliaComponent and injects the application into
 * it at startup. onCreate calls injectIfNecessary before super.onCreate, so fields such as the
 * worker factory and prefs are set before the base Application code runs. The isInjected flag
 * turns later calls into no-ops.
 */
package ua.brilelia;

import android.app.Application;

import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

import unnamed.ApplicationInjector;
import unnamed.ApplicationModule;
import unnamed.ComponentManager;

/**
 * Base for BrileliaApplication that builds the app component and injects the application into it.
 */
public abstract class Hilt_BrileliaApplication extends Application implements GeneratedComponentManager<Object> {
    public boolean isInjected = false;
    public final ComponentManager componentManager =
        new ComponentManager(new ComponentSupplier() {
          @Override public Object get() {
            return DaggerBrileliaComponent.builder()
            .applicationModule(new ApplicationModule(Hilt_BrileliaApplication.this))
            .build();
          }
        });

    public final ComponentManager getComponentManager() {
    return componentManager;
  }

    public void injectIfNecessary() {
        if (!isInjected) {
        // The flag is set before inject runs, so a call that re-enters during injection also
        // skips.
        isInjected = true;
        ((ApplicationInjector) generatedComponent()).inject((BrileliaApplication) UnsafeCasts.unsafeCast(this));
    }
  }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public void onCreate() {
        injectIfNecessary();
        super.onCreate();
    }
}
