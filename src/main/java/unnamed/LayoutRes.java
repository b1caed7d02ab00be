package unnamed;

import ua.brilelia.R;

/** Layout ids by name, from R. */
public final class LayoutRes {
    public static final int fragment_user = R.layout.fragment_user;

    private LayoutRes() {
    }
}
