package unnamed;

import ua.brilelia.R;

/** Colour ids by name, from R. */
public final class AppColors {
    public static final int primary = R.color.primary;
    public static final int dark_grey = R.color.dark_grey;

    private AppColors() {
    }
}
