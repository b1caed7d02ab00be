// Stand-in for MaterialCalendarView 2.x's DayViewDecorator (com.prolificinteractive.materialcalendarview):
// decorate(facade) is called for each shown day for which shouldDecorate(day) is true.
// Own code, written from the app's decorators; not the library's source. Java without nullability
// annotations, so Kotlin overrides may declare the parameters nullable or not.
package com.prolificinteractive.materialcalendarview;

public interface DayViewDecorator {

    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
