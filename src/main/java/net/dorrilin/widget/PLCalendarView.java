package net.dorrilin.widget;

import android.content.Context;
import android.util.AttributeSet;

import org.holoeverywhere.widget.CalendarView;

/**
 * HoloEverywhere's CalendarView with a listener that is handed this class. Dates, the min and max
 * dates and getDate are CalendarView's, in milliseconds.
 */
public class PLCalendarView extends CalendarView {

    /**
     * Called when the user selects a day.
     */
    public interface OnDateChangeListener {
        /**
         * @param month 0-indexed, as in java.util.Calendar (January is 0)
         */
        public void onSelectedDayChange(PLCalendarView view, int year, int month, int dayOfMonth);
    }

    public PLCalendarView(Context context) {
        super(context);
    }

    public PLCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDateChangeListener(final OnDateChangeListener listener) {
        super.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                listener.onSelectedDayChange(PLCalendarView.this, year, month, dayOfMonth);
            }
        });
    }
}
