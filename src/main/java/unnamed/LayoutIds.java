package unnamed;

import ua.brilelia.R;

/** Layout ids by name, from R. */
public final class LayoutIds {
    public static final int activity_results = R.layout.activity_results;
    public static final int item_chemical_area = R.layout.item_chemical_area;

    private LayoutIds() {
    }
}
