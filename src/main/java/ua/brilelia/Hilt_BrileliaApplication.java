package ua.brilelia;

import android.app.Application;

import unnamed.ApplicationInjector;
import unnamed.ApplicationModule;
import unnamed.CastUtils;
import unnamed.ComponentFactory;
import unnamed.ComponentManager;
import unnamed.GeneratedComponentHolder;

/**
 * Base for BrileliaApplication that builds the app component and injects the application into it.
 */
public abstract class Hilt_BrileliaApplication extends Application implements GeneratedComponentHolder {
    public boolean isInjected = false;
    public final ComponentManager componentManager =
        new ComponentManager(new ComponentFactory() {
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
        // The flag is set before injecting, so a repeat or re-entrant call returns without
        // injecting twice.
        isInjected = true;
        ((ApplicationInjector) generatedComponent()).inject((BrileliaApplication) CastUtils.unsafeCast(this));
    }
  }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public void onCreate() {
        // Injection runs before Application.onCreate, so injected fields are already set when it
        // executes.
        injectIfNecessary();
        super.onCreate();
    }
}
