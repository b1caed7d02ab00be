package unnamed;

import android.content.Context;

import dagger.hilt.internal.UnsafeCasts;

/**
 * Base for HistoryFragment that injects the fragment through its host activity's component when it attaches.
 */
public abstract class Hilt_HistoryFragment extends BaseFragment {
    public boolean isInjected = false;

    public void injectIfNecessary() {
        if (!isInjected) {
            isInjected = true;
            FragmentComponent.of(this).injectHistory((HistoryFragment) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        injectIfNecessary();
    }
}
