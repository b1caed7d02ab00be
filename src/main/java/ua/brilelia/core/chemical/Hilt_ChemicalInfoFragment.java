package ua.brilelia.core.chemical;

import android.content.Context;

import dagger.hilt.internal.UnsafeCasts;

import unnamed.BaseFragment;

import unnamed.FragmentComponent;

/**
 * Base for ChemicalInfoFragment that injects the fragment through its host activity's component when it attaches.
 */
public abstract class Hilt_ChemicalInfoFragment extends BaseFragment {
    public boolean isInjected = false;

    public void injectIfNecessary() {
        if (!isInjected) {
            isInjected = true;
            FragmentComponent.of(this).injectChemicalInfoFragment((ChemicalInfoFragment) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        injectIfNecessary();
    }
}
