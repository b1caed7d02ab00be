package unnamed;

import ua.brilelia.R;

/** Style ids by name, from R. */
public final class StyleRes {
    public static final int AlertDialogTheme = R.style.AlertDialogTheme;

    private StyleRes() {
    }
}
