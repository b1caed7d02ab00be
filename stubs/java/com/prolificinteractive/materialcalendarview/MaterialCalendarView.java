// Stand-in for MaterialCalendarView 2.x's calendar widget (com.prolificinteractive.materialcalendarview):
// a title, a row of week-day labels and rows of tappable day cells (CalendarMode.WEEKS: one row,
// the week of currentDate; MONTHS: the weeks of currentDate's month), the first column being the
// state's first day of the week. Days outside the minimum..maximum dates are disabled; tapping an
// enabled day selects it (single selection) and tells the OnDateSelectedListener. Decorators set
// each day's background drawable and spans. No swiping between weeks: setting currentDate shows
// that date's week. Own code, written from the app's calls (WeekView, the date picker and the date
// filter); not the library's source. Java, so Kotlin subclasses compile against a Java base.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ArrayRes;
import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.TextStyle;
import org.threeten.bp.temporal.TemporalAdjusters;
import org.threeten.bp.temporal.WeekFields;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MaterialCalendarView extends LinearLayout {

    /** Tapping a day selects it and drops the previous selection. Any other mode ignores taps. */
    public static final int SELECTION_MODE_SINGLE = 1;

    private final TextView title;
    private final LinearLayout weekDayRow;
    private final LinearLayout weeks;
    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private State state = new State(CalendarMode.MONTHS, true,
            WeekFields.of(Locale.getDefault()).getFirstDayOfWeek(), null, null);
    private CharSequence[] weekDayLabels;
    private int tileHeightDp = 44;
    private int weekDayTextAppearance;
    private int dateTextAppearance;
    private boolean topbarVisible = true;
    private int selectionMode = SELECTION_MODE_SINGLE;
    private CalendarDay currentDate = CalendarDay.today();
    private CalendarDay selectedDate;
    private OnDateSelectedListener listener;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        addView(title, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        weekDayRow = new LinearLayout(context);
        addView(weekDayRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        weeks = new LinearLayout(context);
        weeks.setOrientation(VERTICAL);
        addView(weeks, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        redraw();
    }

    public boolean getTopbarVisible() {
        return topbarVisible;
    }

    public void setTopbarVisible(boolean visible) {
        topbarVisible = visible;
        redraw();
    }

    public int getSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(int mode) {
        selectionMode = mode;
        if (mode != SELECTION_MODE_SINGLE) clearSelection();
    }

    public CalendarDay getCurrentDate() {
        return currentDate;
    }

    /** Shows the week (or month) holding the given day. */
    public void setCurrentDate(CalendarDay day) {
        if (day == null) return;
        currentDate = day;
        redraw();
    }

    @Nullable
    public CalendarDay getSelectedDate() {
        return selectedDate;
    }

    /** Makes the given day the only selected one; null clears the selection. */
    public void setSelectedDate(@Nullable CalendarDay day) {
        selectedDate = day;
        redraw();
    }

    public void setDateSelected(CalendarDay day, boolean selected) {
        if (day == null) return;
        if (selected) selectedDate = day;
        else if (day.equals(selectedDate)) selectedDate = null;
        redraw();
    }

    public void clearSelection() {
        selectedDate = null;
        redraw();
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    public void addDecorator(DayViewDecorator decorator) {
        decorators.add(decorator);
        redraw();
    }

    /** Seven labels, Monday first; each column shows the label of its day of the week. */
    public void setWeekDayLabels(@ArrayRes int arrayRes) {
        weekDayLabels = getResources().getTextArray(arrayRes);
        redraw();
    }

    public void setTileHeightDp(int heightDp) {
        tileHeightDp = heightDp;
        redraw();
    }

    public void setWeekDayTextAppearance(int resId) {
        weekDayTextAppearance = resId;
        redraw();
    }

    public void setHeaderTextAppearance(int resId) {
        TextViewCompat.setTextAppearance(title, resId);
    }

    public void setDateTextAppearance(int resId) {
        dateTextAppearance = resId;
        redraw();
    }

    public State state() {
        return state;
    }

    /** The calendar's settings; edit() starts a builder from them, whose commit() applies it. */
    public class State {
        private final CalendarMode calendarMode;
        private final boolean showWeekDays;
        private final DayOfWeek firstDayOfWeek;
        private final LocalDate minimumDate;
        private final LocalDate maximumDate;

        private State(CalendarMode calendarMode, boolean showWeekDays, DayOfWeek firstDayOfWeek,
                      LocalDate minimumDate, LocalDate maximumDate) {
            this.calendarMode = calendarMode;
            this.showWeekDays = showWeekDays;
            this.firstDayOfWeek = firstDayOfWeek;
            this.minimumDate = minimumDate;
            this.maximumDate = maximumDate;
        }

        public StateBuilder edit() {
            return new StateBuilder(this);
        }
    }

    public class StateBuilder {
        private CalendarMode calendarMode;
        private boolean showWeekDays;
        private DayOfWeek firstDayOfWeek;
        private LocalDate minimumDate;
        private LocalDate maximumDate;

        private StateBuilder(State from) {
            calendarMode = from.calendarMode;
            showWeekDays = from.showWeekDays;
            firstDayOfWeek = from.firstDayOfWeek;
            minimumDate = from.minimumDate;
            maximumDate = from.maximumDate;
        }

        public StateBuilder setCalendarDisplayMode(CalendarMode mode) {
            calendarMode = mode;
            return this;
        }

        public StateBuilder setShowWeekDays(boolean show) {
            showWeekDays = show;
            return this;
        }

        public StateBuilder setFirstDayOfWeek(DayOfWeek day) {
            firstDayOfWeek = day;
            return this;
        }

        /** Days before it are disabled; null for no limit. */
        public StateBuilder setMinimumDate(@Nullable LocalDate date) {
            minimumDate = date;
            return this;
        }

        /** Days after it are disabled; null for no limit. */
        public StateBuilder setMaximumDate(@Nullable LocalDate date) {
            maximumDate = date;
            return this;
        }

        public void commit() {
            state = new State(calendarMode, showWeekDays, firstDayOfWeek, minimumDate, maximumDate);
            redraw();
        }
    }

    private boolean isInRange(CalendarDay day) {
        LocalDate date = day.getDate();
        return (state.minimumDate == null || !date.isBefore(state.minimumDate))
                && (state.maximumDate == null || !date.isAfter(state.maximumDate));
    }

    private void onDayTapped(CalendarDay day) {
        if (!isInRange(day) || selectionMode != SELECTION_MODE_SINGLE) return;
        selectedDate = day;
        redraw();
        if (listener != null) listener.onDateSelected(this, day, true);
    }

    /** Builds the title, the label row and the day cells again from the current settings. */
    private void redraw() {
        LocalDate current = currentDate.getDate();
        title.setVisibility(topbarVisible ? VISIBLE : GONE);
        title.setText(current.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())));

        weekDayRow.removeAllViews();
        weekDayRow.setVisibility(state.showWeekDays ? VISIBLE : GONE);
        for (int column = 0; column < 7; column++) {
            DayOfWeek dayOfWeek = state.firstDayOfWeek.plus(column);
            TextView label = cell(weekDayTextAppearance);
            label.setText(weekDayLabels != null && weekDayLabels.length == 7
                    ? weekDayLabels[dayOfWeek.getValue() - 1]
                    : dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()));
            weekDayRow.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }

        weeks.removeAllViews();
        LocalDate last = state.calendarMode == CalendarMode.MONTHS
                ? current.with(TemporalAdjusters.lastDayOfMonth()) : current;
        LocalDate day = (state.calendarMode == CalendarMode.MONTHS ? current.withDayOfMonth(1) : current)
                .with(TemporalAdjusters.previousOrSame(state.firstDayOfWeek));
        int height = Math.round(tileHeightDp * getResources().getDisplayMetrics().density);
        while (!day.isAfter(last)) {
            LinearLayout row = new LinearLayout(getContext());
            for (int column = 0; column < 7; column++, day = day.plusDays(1)) {
                row.addView(dayCell(CalendarDay.from(day)), new LayoutParams(0, height, 1f));
            }
            weeks.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }

    private TextView cell(int textAppearance) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        if (textAppearance != 0) TextViewCompat.setTextAppearance(view, textAppearance);
        return view;
    }

    /** One day: tagged with its CalendarDay, decorated, selected state = the day is selected. */
    private TextView dayCell(final CalendarDay day) {
        TextView view = cell(dateTextAppearance);
        view.setTag(day);
        DayViewFacade facade = new DayViewFacade();
        for (DayViewDecorator decorator : decorators) {
            if (decorator.shouldDecorate(day)) decorator.decorate(facade);
        }
        SpannableString text = new SpannableString(String.valueOf(day.getDay()));
        for (Object span : facade.getSpans()) {
            text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(text);
        view.setBackground(ownCopy(facade.getSelectionDrawable()));
        view.setSelected(day.equals(selectedDate));
        boolean enabled = isInRange(day);
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.35f);
        view.setOnClickListener(v -> onDayTapped(day));
        return view;
    }

    /** A drawable of the cell's own (a decorator may hand one drawable to many days). */
    private Drawable ownCopy(Drawable drawable) {
        if (drawable == null) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0x4D808080);
            StateListDrawable selection = new StateListDrawable();
            selection.addState(new int[]{android.R.attr.state_selected}, circle);
            return selection;
        }
        Drawable.ConstantState constantState = drawable.getConstantState();
        return constantState == null ? drawable : constantState.newDrawable(getResources()).mutate();
    }
}
