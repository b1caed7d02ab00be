package ua.brilelia.core.search;

import android.content.Context;

import dagger.hilt.internal.UnsafeCasts;

import unnamed.BaseFragment;

import unnamed.FragmentComponent;

/**
 * Base for ServicesFragment that injects the fragment through its host activity's component when it attaches.
 */
public abstract class Hilt_ServicesFragment extends BaseFragment {
    public boolean isInjected = false;

    public void injectIfNecessary() {
        if (!isInjected) {
            isInjected = true;
            FragmentComponent.of(this).injectServices((ServicesFragment) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        injectIfNecessary();
    }
}
