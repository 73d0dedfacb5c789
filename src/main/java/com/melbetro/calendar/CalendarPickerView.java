/*
 * Builds its whole layout in code: a header row with previous and next arrows around the month
 * title, a Sunday-first weekday row, and 42 day cells that showMonth redraws from shownMonth,
 * minDate, maxDate and selectedDate. init must come first, because isSelectable is false until it
 * sets the range, so no day can be tapped and withSelectedDate throws. Every stored date is
 * normalised to local midnight, so equals and before compare whole days. A tap on a day or an
 * arrow changes selectedDate or shownMonth and then calls showMonth to redraw.
 */
package com.melbetro.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A month grid that lets the user pick one day from min (inclusive) to max (exclusive), set up with
 * init(min, max).withSelectedDate(day) and read with getSelectedDate(). Days outside the range
 * cannot be picked, and withSelectedDate refuses them.
 */
public class CalendarPickerView extends LinearLayout {
    private final TextView monthTitle;
    /**
     * Six weeks of seven cells covers every month: a 31-day month starting on a Saturday needs 6
     * leading cells plus 31, which is 37 of the 42.
     */
    private final TextView[] dayCells = new TextView[42];
    /**
     * Only the month and year of this calendar matter; showMonth and moveMonth work on clones, so
     * it changes only when a new month is really shown.
     */
    private final Calendar shownMonth = Calendar.getInstance();
    private Date minDate = null;    // midnight of the first day that can be picked
    private Date maxDate = null;    // midnight of the first day that cannot be picked any more
    /**
     * Always a midnight value or null, so it can be matched with equals against the midnight tags
     * of the day cells.
     */
    private Date selectedDate = null;

    public CalendarPickerView(Context context) {
        this(context, null);
    }

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        TextView prev = cell("<");
        monthTitle = cell("");
        TextView next = cell(">");
        prev.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { moveMonth(-1); }
        });
        next.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { moveMonth(1); }
        });
        header.addView(prev, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(monthTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));
        header.addView(next, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(header);

        // getShortWeekdays is indexed by the Calendar constants, with an unused entry at 0, so
        // SUNDAY + d reads indexes 1 to 7 and the header starts on Sunday, as showMonth's grid
        // does.
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        LinearLayout names = new LinearLayout(context);
        for (int d = 0; d < 7; d++) {
            names.addView(cell(weekdays[Calendar.SUNDAY + d]), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(names);

        for (int row = 0; row < 6; row++) {
            LinearLayout week = new LinearLayout(context);
            for (int d = 0; d < 7; d++) {
                final TextView day = cell("");
                day.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        // showMonth stores each cell's midnight date as its tag; the range is
                        // checked again here before the pick is taken.
                        Date date = (Date) v.getTag();
                        if (isSelectable(date)) {
                            selectedDate = date;
                            // Redraws so the highlight moves from the old day to the new one.
                            showMonth();
                        }
                    }
                });
                // Row-major index, the same order in which showMonth walks the cells one day at a
                // time.
                dayCells[row * 7 + d] = day;
                week.addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(week);
        }
    }

    /** Range of days that can be picked: from min's day up to, not including, max's day. */
    public FluentInitializer init(Date min, Date max) {
        // Both ends are required, since they are normalised and compared right away.
        if (min == null || max == null) throw new IllegalArgumentException("min and max must be set");
        minDate = midnight(min);
        maxDate = midnight(max);
        // max is exclusive, so a min and max on the same day would leave nothing to pick and are
        // refused as well.
        if (!minDate.before(maxDate)) throw new IllegalArgumentException("min must be before max");
        // Any earlier pick is dropped, as it may lie outside the new range; withSelectedDate can
        // set a new one.
        selectedDate = null;
        // Opens on the month that holds the first pickable day.
        shownMonth.setTime(minDate);
        showMonth();
        return new FluentInitializer();
    }

    public class FluentInitializer {
        /** Selects the day and shows its month; a day outside the range is refused. */
        public FluentInitializer withSelectedDate(Date selected) {
            // A null day passes through to isSelectable, which rejects it, so null throws as well.
            Date day = selected == null ? null : midnight(selected);
            if (!isSelectable(day)) throw new IllegalArgumentException("selected date must be between min and max: " + selected);
            selectedDate = day;
            // Jumps to the picked day's month, which moveMonth's range rule always allows because
            // the day lies inside the range.
            shownMonth.setTime(day);
            showMonth();
            return this;
        }
    }

    /** The picked day at midnight, or null while none is picked. */
    public Date getSelectedDate() {
        return selectedDate;
    }

    private boolean isSelectable(Date day) {
        // maxDate is set together with minDate in init, so checking minDate covers both; with min
        // 3 March and max 10 March, days 3 to 9 pass and 10 fails.
        return day != null && minDate != null && !day.before(minDate) && day.before(maxDate);
    }

    private void moveMonth(int months) {
        // Works on a clone so shownMonth stays untouched when the move is refused.
        Calendar c = (Calendar) shownMonth.clone();
        c.add(Calendar.MONTH, months);
        // The month is added before the day is set to 1; Calendar clamps a 31 January plus one
        // month to the end of February, so the target month is still right.
        c.set(Calendar.DAY_OF_MONTH, 1);
        Date first = midnight(c.getTime());
        c.add(Calendar.MONTH, 1);
        // Only months holding at least one day of the range can be shown.
        if (minDate == null || !first.before(maxDate) || !c.getTime().after(minDate)) return;
        shownMonth.setTime(first);
        showMonth();
    }

    private void showMonth() {
        Calendar c = (Calendar) shownMonth.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        monthTitle.setText(new SimpleDateFormat("yyyy.MM", Locale.getDefault()).format(c.getTime()));
        // Kept to tell the leading and trailing days of neighbouring months apart from the shown
        // month.
        int month = c.get(Calendar.MONTH);
        // DAY_OF_WEEK minus SUNDAY is 0 to 6, so the grid starts on the Sunday on or before the
        // 1st; a 1st falling on a Wednesday steps back 3 days.
        c.add(Calendar.DATE, -(c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
        for (TextView day : dayCells) {
            // Normalised so the tag compares equal with selectedDate and the range bounds.
            Date date = midnight(c.getTime());
            boolean inMonth = c.get(Calendar.MONTH) == month;
            day.setTag(date);
            day.setText(inMonth ? Integer.toString(c.get(Calendar.DAY_OF_MONTH)) : "");
            // Days of other months stay blank and disabled even when they lie inside the range.
            day.setEnabled(inMonth && isSelectable(date));
            boolean selected = inMonth && date.equals(selectedDate);
            day.setBackgroundColor(selected ? Color.rgb(0x27, 0x45, 0xDC) : Color.TRANSPARENT);
            // Reads the enabled state set two lines above, so the order of these calls matters.
            day.setTextColor(selected ? Color.WHITE : (day.isEnabled() ? Color.BLACK : Color.LTGRAY));
            c.add(Calendar.DATE, 1);
        }
    }

    private TextView cell(String text) {
        TextView t = new TextView(getContext());
        // Turns 8 density-independent pixels into real pixels, for example 16 px at density 2.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        t.setPadding(0, pad, 0, pad);
        t.setGravity(Gravity.CENTER);
        t.setText(text);
        return t;
    }

    /**
     * Works in the default time zone, so a day means the local calendar day.
     */
    private static Date midnight(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
