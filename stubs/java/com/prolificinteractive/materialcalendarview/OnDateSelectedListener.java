// Stand-in for MaterialCalendarView 2.x's OnDateSelectedListener
// (com.prolificinteractive.materialcalendarview): told when the user taps a day.
// Own code, written from the app's listeners; not the library's source.
package com.prolificinteractive.materialcalendarview;

public interface OnDateSelectedListener {

    void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
}
