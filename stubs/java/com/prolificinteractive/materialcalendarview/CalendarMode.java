// Stand-in for MaterialCalendarView 2.x's CalendarMode (com.prolificinteractive.materialcalendarview):
// whether the calendar shows the weeks of currentDate's month or only currentDate's week.
// Own code, written from the app's calls (WEEKS); not the library's source.
package com.prolificinteractive.materialcalendarview;

public enum CalendarMode {
    MONTHS,
    WEEKS
}
