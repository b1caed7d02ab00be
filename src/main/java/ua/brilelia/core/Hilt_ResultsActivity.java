package ua.brilelia.core;

import android.os.Bundle;

import ua.brilelia.base.BaseActivity;

import unnamed.ActivityComponent;
import unnamed.CastUtils;
import unnamed.ComponentFactory;
import unnamed.ComponentManager;
import unnamed.GeneratedComponentHolder;

/**
 * Base for ResultsActivity that builds its activity component and injects the activity into it.
 */
public abstract class Hilt_ResultsActivity extends BaseActivity implements GeneratedComponentHolder {
    public boolean isInjected = false;
    public final ComponentManager componentManager =
        new ComponentManager(new ComponentFactory() {
          @Override public Object get() {
            return ActivityComponent.of(Hilt_ResultsActivity.this);
          }
        });

    public void injectIfNecessary() {
        if (!isInjected) {
            isInjected = true;
            ((ActivityComponent) generatedComponent()).injectResults((ResultsActivity) CastUtils.unsafeCast(this));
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
