/*
 * Activity base that gives ComponentManager a supplier for the activity component, then injects
 * the concrete SplashActivity through it at most once. The injection runs in onCreate ahead of the
 * superclass call, so the subclass's fields are ready by then. generatedComponent reads the
 * component through the same manager.
 */
package ua.brilelia.core.splash;

import android.os.Bundle;

import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

import ua.brilelia.base.BaseActivity;

import unnamed.ActivityComponent;
import unnamed.ComponentManager;

/**
 * Base for SplashActivity that builds its activity component and injects the activity into it.
 */
public abstract class Hilt_SplashActivity extends BaseActivity implements GeneratedComponentManager<Object> {
    /**
     * Set before the inject call, so any later call skips the injection.
     */
    public boolean isInjected = false;
    public final ComponentManager componentManager =
        new ComponentManager(new ComponentSupplier() {
          @Override public Object get() {
            // Hilt_SplashActivity.this is the activity; a plain this here would be the anonymous
            // supplier.
            return ActivityComponent.of(Hilt_SplashActivity.this);
          }
        });

    public void injectIfNecessary() {
        if (!isInjected) {
            isInjected = true;
            ((ActivityComponent) generatedComponent()).injectSplash((SplashActivity) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public final Object generatedComponent() {
        return componentManager.generatedComponent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injected before onCreate, so the subclass sees its fields set.
        injectIfNecessary();
        super.onCreate(savedInstanceState);
    }
}
