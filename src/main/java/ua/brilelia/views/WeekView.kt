/*
 * A week-at-a-time calendar strip built on MaterialCalendarView. Setup fixes styling, single
 * selection and Monday-first weeks, and limits choices to a window starting today. It also
 * installs a decorator that gives every day the green selection drawable. The select methods clear
 * any earlier selection, move the shown week to the date, then mark it.
 */
package ua.brilelia.views

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.CalendarMode
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.spans.DotSpan
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import ua.brilelia.R

class WeekView @JvmOverloads constructor(context: Context, attr: AttributeSet? = null) : MaterialCalendarView(context, attr) {

    init {
        topbarVisible = false
        selectionMode = MaterialCalendarView.SELECTION_MODE_SINGLE
        setWeekDayLabels(R.array.week_days)
        setTileHeightDp(36)
        setWeekDayTextAppearance(R.style.CalendarWeekDayLabels)
        setHeaderTextAppearance(R.style.CalendarHeader)
        setDateTextAppearance(R.style.CalendarDayTitle)
        // The window runs from today to 30 days later, so opened on day 1 the last choosable day
        // is day 31; both ends are fixed when the view is built.
        val max = LocalDate.now().plusDays(30)
        state().edit()
                .setCalendarDisplayMode(CalendarMode.WEEKS)
                .setShowWeekDays(true)
                .setFirstDayOfWeek(DayOfWeek.MONDAY)
                .setMinimumDate(LocalDate.now())
                .setMaximumDate(max)
                .commit()
        addDecorator(DrawableDecorator(context))
    }

    fun selectDay(date: CalendarDay) {
        clearSelection()
        // Setting currentDate first scrolls to the week holding the date before it is marked.
        currentDate = date
        setDateSelected(date, true)
    }

    fun selectDate(date: LocalDate) {
        clearSelection()
        currentDate = CalendarDay.from(date)
        setDateSelected(CalendarDay.from(date), true)
    }

    fun selectToday() {
        clearSelection()
        val calendarDay = CalendarDay.today()
        // selectDay clears again and moves to today's week.
        selectDay(calendarDay)
    }

    fun setBookableDates(dates: Collection<CalendarDay>) {
        // Each call adds one more decorator, so dates from earlier calls keep their dots.
        addDecorator(BookableDatesDecorator(dates))
    }

    // Applies the selection drawable to every day.
    class DrawableDecorator(val context: Context) : DayViewDecorator {
        override fun decorate(view: DayViewFacade?) {
            context.let {
                val new = ContextCompat.getDrawable(it, R.drawable.selector_green_day)
                // If the drawable cannot be loaded or the facade is null, the library's default
                // selection look stays.
                if (new != null && view != null) view.setSelectionDrawable(new)
            }
        }

        override fun shouldDecorate(day: CalendarDay?): Boolean {
            return true
        }
    }

    // Marks the given dates with a dot.
    inner class BookableDatesDecorator(private val dates: Collection<CalendarDay>) : DayViewDecorator {

        override fun decorate(view: DayViewFacade) {
            // DotSpan draws a dot with a radius of 9 pixels.
            val dot = DotSpan(9f, ContextCompat.getColor(context, R.color.orange))
            view.addSpan(dot)
        }

        override fun shouldDecorate(day: CalendarDay): Boolean {
            // A dot shows only for days equal to an entry in the collection.
            return dates.contains(day)
        }
    }
}
