package unnamed;

import ua.brilelia.R;

/** View ids of the listing's filter sheets, by name, from R. */
public final class ResIds {
    public static final int anyDateFilter = R.id.anyDateFilter;
    public static final int anyTimeFilter = R.id.anyTimeFilter;
    public static final int bottomCancel = R.id.bottomCancel;
    public static final int bottomSelect = R.id.bottomSelect;
    public static final int calendarView = R.id.calendarView;
    public static final int chooseDateFilter = R.id.chooseDateFilter;
    public static final int dayHint = R.id.dayHint;
    public static final int priceFilterAny = R.id.priceFilterAny;
    public static final int priceFilterOne = R.id.priceFilterOne;
    public static final int priceFilterThree = R.id.priceFilterThree;
    public static final int priceFilterTwo = R.id.priceFilterTwo;
    public static final int priceHint = R.id.priceHint;
    public static final int sortRecycler = R.id.sortRecycler;
    public static final int timeDayFilter = R.id.timeDayFilter;
    public static final int timeEveningFilter = R.id.timeEveningFilter;
    public static final int timeHint = R.id.timeHint;
    public static final int timeMorningFilter = R.id.timeMorningFilter;
    public static final int todayFilter = R.id.todayFilter;
    public static final int tomorrowFilter = R.id.tomorrowFilter;

    private ResIds() {
    }
}
