/*
 * Builds four NumberPicker wheels in one horizontal row and turns their values back into a Date.
 * The month wheel's listener calls updateDays, which resizes and relabels the day wheel to the
 * chosen month's length and clamps the selected day. getDate rebuilds a Calendar from the month
 * starting at day 1, then clamps the day again. A hidden minute wheel reads as zero, and seconds
 * and milliseconds are always zero.
 */
package org.fendarel.iroadx.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time wheels for the recording-list date search (Sec2Archive.openDialog): month, day,
 * hour and minute NumberPickers in a row, starting at the current time. The date is taken in the
 * current year. By default the day wheel shows each day with its weekday ("Tue 05");
 * setDisplayDaysOfMonth(true) shows the bare day of the month instead.
 */
public class SingleDateAndTimePicker extends LinearLayout {
    private final NumberPicker _month, _day, _hour, _minute;
    private boolean _displayDaysOfMonth;

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        Calendar now = Calendar.getInstance();
        // Calendar months run 0 to 11, so the wheel shows 1 to 12 and calendarOfMonth subtracts
        // one.
        _month = addWheel(1, 12, now.get(Calendar.MONTH) + 1);
        // getShortMonths has a 13th, empty entry for lunar calendars.
        _month.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols(Locale.getDefault()).getShortMonths(), 12));
        // This first range follows the current month; the updateDays call at the end of the
        // constructor resets it for the month shown.
        _day = addWheel(1, now.getActualMaximum(Calendar.DAY_OF_MONTH), now.get(Calendar.DAY_OF_MONTH));
        _hour = addWheel(0, 23, now.get(Calendar.HOUR_OF_DAY));
        _minute = addWheel(0, 59, now.get(Calendar.MINUTE));
        // Locale.US keeps the digits ASCII whatever the device locale, so 7 shows as "07".
        NumberPicker.Formatter twoDigits = value -> String.format(Locale.US, "%02d", value);
        _hour.setFormatter(twoDigits);
        _minute.setFormatter(twoDigits);
        _month.setOnValueChangedListener((picker, oldValue, newValue) -> updateDays());
        updateDays();
    }

    private NumberPicker addWheel(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        // Blocking descendant focus keeps the wheel's inner text field from taking focus, so
        // values change only by scrolling.
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // Zero width with weight 1 gives each visible wheel an equal share of the row.
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    /** Shows or hides the minutes wheel; a hidden wheel reads as minute 0. */
    public void setDisplayMinutes(boolean display) {
        _minute.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    /** true labels the day wheel with bare days of the month, false with weekday and day. */
    public void setDisplayDaysOfMonth(boolean display) {
        _displayDaysOfMonth = display;
        updateDays();
    }

    /** The selected month, day and hour (and minute when shown) in the current year. */
    public Date getDate() {
        Calendar calendar = calendarOfMonth();
        // The clamp keeps a day past the month's end from rolling into the next month, so day 31
        // with month 2 becomes 28 or 29 in the current year.
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(_day.getValue(), calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        calendar.set(Calendar.HOUR_OF_DAY, _hour.getValue());
        calendar.set(Calendar.MINUTE, _minute.getVisibility() == View.VISIBLE ? _minute.getValue() : 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private Calendar calendarOfMonth() {
        Calendar calendar = Calendar.getInstance();
        // Day 1 is set before the month. Otherwise a current day of 31 would roll a 30-day month
        // into the following one.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, _month.getValue() - 1);
        return calendar;
    }

    /** Fits the day wheel to the selected month's length and relabels it. */
    private void updateDays() {
        Calendar calendar = calendarOfMonth();
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        String[] labels = new String[days];
        // getShortWeekdays is indexed by Calendar.DAY_OF_WEEK (1 to 7) with an empty slot at 0, so
        // the lookup below needs no offset.
        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        for (int i = 0; i < days; i++) {
            calendar.set(Calendar.DAY_OF_MONTH, i + 1);
            String day = String.format(Locale.US, "%02d", i + 1);
            labels[i] = _displayDaysOfMonth ? day : weekdays[calendar.get(Calendar.DAY_OF_WEEK)] + " " + day;
        }
        // The old value is read before the range shrinks, so day 31 moved to a 30-day month lands
        // on 30.
        int value = Math.min(_day.getValue(), days);
        // The labels are cleared first so they never fall short of the wheel's range.
        _day.setDisplayedValues(null);
        _day.setMaxValue(days);
        _day.setDisplayedValues(labels);
        _day.setValue(value);
    }
}
