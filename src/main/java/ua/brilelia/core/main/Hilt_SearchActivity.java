package ua.brilelia.core.main;

import android.os.Bundle;

import ua.brilelia.base.BaseActivity;

import unnamed.ActivityComponent;
import unnamed.CastUtils;
import unnamed.ComponentFactory;
import unnamed.ComponentManager;
import unnamed.GeneratedComponentHolder;

/**
 * Base for SearchActivity that builds its activity component and injects the activity into it.
 */
public abstract class Hilt_SearchActivity extends BaseActivity implements GeneratedComponentHolder {
    public boolean isInjected = false;
    public final ComponentManager componentManager =
        new ComponentManager(new ComponentFactory() {
          @Override public Object get() {
            return ActivityComponent.of(Hilt_SearchActivity.this);
          }
        });

    public void injectIfNecessary() {
        if (!isInjected) {
            isInjected = true;
            ((ActivityComponent) generatedComponent()).injectSearch((SearchActivity) CastUtils.unsafeCast(this));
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
