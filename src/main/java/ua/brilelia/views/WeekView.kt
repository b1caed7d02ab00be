package ua.brilelia.views

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.c
import ua.brilelia.R
import unnamed.Calendar2
import unnamed.CalendarDay
import unnamed.DayDecorator
import unnamed.DotSpan
import unnamed.Weekday

class WeekView @JvmOverloads constructor(context: Context, attr: AttributeSet? = null) : MaterialCalendarView(context, attr) {

    init {
        topbarVisible = false
        selectionMode = MaterialCalendarView.SELECTION_MODE_SINGLE
        setWeekDayLabels(R.array.week_days)
        setTileHeightDp(36)
        setWeekDayTextAppearance(R.style.CalendarWeekDayLabels)
        setHeaderTextAppearance(R.style.CalendarHeader)
        setDateTextAppearance(R.style.CalendarDayTitle)
        val max = Calendar2.S()
        max.b0(30)
        M().g()
                .i(com.prolificinteractive.materialcalendarview.a.WEEKS)
                .n(true)
                .j(Weekday.MONDAY)
                .m(Calendar2.S())
                .m(max)
                .g()
        k(DrawableDecorator(context))
    }

    fun selectDay(date: CalendarDay) {
        p()
        currentDate = date
        setDateSelected(date, true)
    }

    fun selectDate(date: Calendar2) {
        p()
        currentDate = CalendarDay.b(date)
        setDateSelected(CalendarDay.b(date), true)
    }

    fun selectToday() {
        p()
        val calendarDay = CalendarDay.k()
        selectDay(calendarDay)
    }

    fun setBookableDates(dates: Collection<CalendarDay>) {
        k(BookableDatesDecorator(dates))
    }

    // Applies the selection drawable to every day.
    class DrawableDecorator(val context: Context) : DayDecorator {
        override fun decorate(view: c?) {
            // The drawable can be null; the view is then left undecorated.
            context.let {
                val new = ContextCompat.getDrawable(it, R.drawable.selector_green_day)
                if (new != null && view != null) view.j(new)
            }
        }

        /**
         * Always true, so every day gets the selector.
         */
        override fun shouldDecorate(day: CalendarDay?): Boolean {
            return true
        }
    }

    // Marks the given dates with a dot.
    inner class BookableDatesDecorator(private val dates: Collection<CalendarDay>) : DayDecorator {

        override fun decorate(view: c) {
            val dot = DotSpan(9f, ContextCompat.getColor(context, R.color.orange))
            view.a(dot)
        }

        override fun shouldDecorate(day: CalendarDay): Boolean {
            // Matching uses CalendarDay equality, so duplicate dates change nothing and an empty
            // collection marks no day.
            return dates.contains(day)
        }
    }
}
