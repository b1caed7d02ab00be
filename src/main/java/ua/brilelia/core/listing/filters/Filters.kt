/*
 * Each constant pairs a string resource shown to the user with the value sent to the backend. This
 * lets the visible text and the sent value change independently.
 */
package ua.brilelia.core.listing.filters

import androidx.annotation.StringRes
import ua.brilelia.R

// The listing's filters: the hint each shows and the name the backend takes.

enum class DateFilter(@StringRes val hint: Int, val apiName: String) {
    ANYDAY(R.string.date_filter_hint_anyday, "anyday"),
    CHOOSED(R.string.date_filter_hint_choosed, "choosed"),
    TODAY(R.string.date_filter_hint_today, "today"),
    TOMORROW(R.string.date_filter_hint_tomorrow, "tomorrow")
}

enum class TimeFilter(@StringRes val hint: Int, val apiName: String) {
    ANYTIME(R.string.time_filter_hint_anytime, "anytime"),
    DAY(R.string.time_filter_hint_day, "day"),
    EVENING(R.string.time_filter_hint_evening, "evening"),
    MORNING(R.string.time_filter_hint_morning, "morning")
}

/** Price levels; ANY sends no level. */
enum class PriceFilter(@StringRes val hint: Int, val apiName: Int?) {
    /**
     * For prices the backend value is the numeric level itself, from 1 to 3.
     */
    ONE(R.string.price_filter_one, 1),
    TWO(R.string.price_filter_two, 2),
    THREE(R.string.price_filter_three, 3),
    /**
     * This is the only constant whose apiName is null, so callers reading apiName must handle
     * null.
     */
    ANY(R.string.price_filter_any, null)
}

/**
 * SortType names its resource title rather than hint; it is the label of the sort option.
 */
enum class SortType(@StringRes val title: Int, val apiName: String) {
    BEST(R.string.sort_filter_best, "best"),
    LOCATION(R.string.sort_filter_location, "location"),
    MIN_PRICE(R.string.sort_filter_min_price, "min_price"),
    MAX_PRICE(R.string.sort_filter_max_price, "max_price")
}
