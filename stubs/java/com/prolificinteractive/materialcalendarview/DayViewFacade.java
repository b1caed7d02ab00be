// Stand-in for MaterialCalendarView 2.x's DayViewFacade (com.prolificinteractive.materialcalendarview):
// what a DayViewDecorator may set on one day cell: the selection drawable (the cell's background,
// its selected state following the day's selection) and spans over the day number.
// Own code, written from the app's decorators; not the library's source.
package com.prolificinteractive.materialcalendarview;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class DayViewFacade {

    private Drawable selectionDrawable;
    private final List<Object> spans = new ArrayList<>();

    DayViewFacade() {
    }

    public void setSelectionDrawable(Drawable drawable) {
        selectionDrawable = drawable;
    }

    public void addSpan(Object span) {
        if (span != null) spans.add(span);
    }

    Drawable getSelectionDrawable() {
        return selectionDrawable;
    }

    List<Object> getSpans() {
        return spans;
    }
}
