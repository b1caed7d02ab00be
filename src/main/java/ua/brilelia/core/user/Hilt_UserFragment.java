package ua.brilelia.core.user;

import android.content.Context;

import dagger.hilt.internal.UnsafeCasts;

import unnamed.BaseFragment;

import unnamed.FragmentComponent;

/**
 * Base for UserFragment that injects the fragment through its host activity's component when it attaches.
 */
public abstract class Hilt_UserFragment extends BaseFragment {
    public boolean isInjected = false;

    public void injectIfNecessary() {
        if (!isInjected) {
            isInjected = true;
            FragmentComponent.of(this).injectUser((UserFragment) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        injectIfNecessary();
    }
}
