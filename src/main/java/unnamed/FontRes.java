package unnamed;

import ua.brilelia.R;

/** Font ids by name, from R. */
public final class FontRes {
    public static final int font_bold = R.font.font_bold;
    public static final int font_demi = R.font.font_demi;

    private FontRes() {
    }
}
