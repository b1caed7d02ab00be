/*
 * Shows a bottom sheet where the user picks one date filter and one time filter, starting from the
 * values held in FilterRegistry settings. Picks are kept in two local fields and written back to
 * the registry only when the select button is tapped; the sheet then calls the dismiss listener
 * and closes. Two maps pair each filter value with its TextView, so a click handler finds the
 * value by the clicked view's id and moves the selected background from the old view to the new
 * one. The calendar is used only for CHOOSED, and its selected date drives the day hint. onDismiss
 * must be called before the select button is tapped.
 */
package ua.brilelia.core.listing.filters

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener

import java.util.Calendar
import java.util.Date

import ua.brilelia.R
import unnamed.BaseBottomSheetFragment
import unnamed.DismissFilterListener
import unnamed.FilterRegistry
import ua.brilelia.extension.mills
import ua.brilelia.extension.setVisible
import ua.brilelia.extension.toString
import ua.brilelia.views.WeekView

class DateTimeFiltersFragment : BaseBottomSheetFragment() {

    /**
     * Set only through onDismiss; tapping the select button before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dismissFilterListener: DismissFilterListener

    /**
     * Lazy because requireView() throws until onCreateView has returned a view; the first access,
     * in onViewCreated, binds it to that view.
     */
    private val dateFilters: Map<DateFilter, TextView> by lazy {
        mapOf(
            DateFilter.ANYDAY to requireView().findViewById<TextView>(R.id.anyDateFilter),
            DateFilter.CHOOSED to requireView().findViewById<TextView>(R.id.chooseDateFilter),
            DateFilter.TODAY to requireView().findViewById<TextView>(R.id.todayFilter),
            DateFilter.TOMORROW to requireView().findViewById<TextView>(R.id.tomorrowFilter)
        )
    }

    private val timeFilters: Map<TimeFilter, TextView> by lazy {
        mapOf(
            TimeFilter.ANYTIME to requireView().findViewById<TextView>(R.id.anyTimeFilter),
            TimeFilter.DAY to requireView().findViewById<TextView>(R.id.timeDayFilter),
            TimeFilter.EVENING to requireView().findViewById<TextView>(R.id.timeEveningFilter),
            TimeFilter.MORNING to requireView().findViewById<TextView>(R.id.timeMorningFilter)
        )
    }

    /**
     * Read from the registry once, when the fragment is built; later clicks change only these
     * fields until the select button saves them.
     */
    private var selectedTimeFilter = FilterRegistry.settings().timeFilter
    private var selectedDateFilter = FilterRegistry.settings().dateFilter

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), R.style.bottomSheetTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_datetime_filters, container, false)
    }

    fun onDismiss(dismissFilterListener: DismissFilterListener) {
        this.dismissFilterListener = dismissFilterListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Highlight the currently selected time and date filters
        listOf(
            timeFilters[selectedTimeFilter],
            dateFilters[selectedDateFilter]
        ).map {
            // map is used only for its side effect; a null entry is skipped by the safe call.
            it?.background = ContextCompat.getDrawable(context!!, R.drawable.bg_button_selected)
        }
        requireView().findViewById<TextView>(R.id.timeHint).text = getString(selectedTimeFilter.hint)
        if (selectedDateFilter == DateFilter.CHOOSED) {
            val calendar: Calendar = Calendar.getInstance()
            // Selecting CHOOSED with no calendar date saves null, which stands for today, as in
            // the registry's chosen date.
            calendar.time = Date(FilterRegistry.settings().chosenDateMillis ?: System.currentTimeMillis())
            // Calendar.MONTH counts from 0 but CalendarDay.from takes 1 to 12, so March (2) is
            // passed as 3.
            val day: CalendarDay = CalendarDay.from(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
            )
            // Moves the week view to the saved day, marks it selected and shows the calendar, so a
            // reopened sheet shows the earlier choice.
            requireView().findViewById<WeekView>(R.id.calendarView).currentDate = day
            requireView().findViewById<WeekView>(R.id.calendarView).setDateSelected(day, true)
            requireView().findViewById<WeekView>(R.id.calendarView).setVisible(true)
        }
        setDateFilterHint()

        timeFilters.values.map {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Must run before selectedTimeFilter is reassigned, because it finds the
                    // previously selected view through the old value.
                    timeFilters[selectedTimeFilter]?.background = ContextCompat.getDrawable(context!!, R.drawable.bg_button_unselect)
                    v?.background = ContextCompat.getDrawable(context!!, R.drawable.bg_button_selected)
                    // Matches the clicked view's id against the map to recover its TimeFilter;
                    // every listener is attached to a map value, so the lookup finds an entry.
                    selectedTimeFilter = timeFilters.entries.find { it.value.id == v!!.id }!!.key
                    requireView().findViewById<TextView>(R.id.timeHint).text = getString(selectedTimeFilter.hint)
                }
            })
        }

        dateFilters.values.map {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dateFilters[selectedDateFilter]?.background = ContextCompat.getDrawable(context!!, R.drawable.bg_button_unselect)
                    v?.background = ContextCompat.getDrawable(context!!, R.drawable.bg_button_selected)
                    selectedDateFilter = dateFilters.entries.find { it.value.id == v!!.id }!!.key
                    // The calendar is shown only for CHOOSED; every date click, even a repeat one,
                    // resets the calendar to today, which drops any saved or picked day.
                    requireView().findViewById<WeekView>(R.id.calendarView).setVisible(selectedDateFilter == DateFilter.CHOOSED)
                    requireView().findViewById<WeekView>(R.id.calendarView).clearSelection()
                    requireView().findViewById<WeekView>(R.id.calendarView).selectToday()
                    setDateFilterHint()
                }
            })
        }

        requireView().findViewById<WeekView>(R.id.calendarView).setOnDateChangedListener(object :
            OnDateSelectedListener {
            override fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean) {
                // Keeps the day hint in step with each change to the calendar selection.
                setDateFilterHint()
            }
        })

        requireView().findViewById<Button>(R.id.bottomSelect).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (selectedDateFilter == DateFilter.CHOOSED) {
                    // chosenDateMillis is written only for CHOOSED, so other filters leave the
                    // earlier chosen date in place; with no selected day it stores null.
                    FilterRegistry.settings().chosenDateMillis = requireView().findViewById<WeekView>(R.id.calendarView).selectedDate?.mills()
                }
                FilterRegistry.settings().dateFilter = selectedDateFilter
                FilterRegistry.settings().timeFilter = selectedTimeFilter
                dismissFilterListener.onDismiss()
                // Allows dismissal even after the fragment's state has been saved.
                dismissAllowingStateLoss()
            }
        })
    }

    private fun setDateFilterHint() {
        if (selectedDateFilter == DateFilter.CHOOSED) {
            // Shows the picked day formatted with the "d MMMM" pattern; with no selected day the
            // chain yields null and the hint is cleared.
            requireView().findViewById<TextView>(R.id.dayHint).text = requireView().findViewById<WeekView>(R.id.calendarView).selectedDate?.mills()?.toString("d MMMM")
        } else {
            // For the preset filters the hint is the enum's own string resource.
            requireView().findViewById<TextView>(R.id.dayHint).text = getString(selectedDateFilter.hint)
        }
    }
}
