/*
 * Dialog preference that picks an hour and minute and stores the next moment that time occurs as
 * epoch milliseconds under its key. Binding the dialog preloads the picker from a stored time only
 * if that time is still in the future. Closing with OK turns the picked time into today's or
 * tomorrow's date. The summary formats the stored moment, or shows nothing once it has passed.
 */
package org.ralnevan.mpr.common.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.ralnevan.mpr.common.R;

/**
 * Preference backed by a TimePicker for selecting the next alarm time
 */
public class NextTimePickerPreference extends DialogPreference {

    /**
     * Assigned in onBindDialogView and read in onDialogClosed, so it relies on the dialog having
     * been bound first.
     */
    private TimePicker picker;

    public NextTimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_time_picker);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        long nextTime = getSharedPreferences().getLong(getKey(), -1);

        picker = (TimePicker) view.findViewById(R.id.timePicker);

        // With no future time stored, the picker keeps its own default instead of showing a stale
        // past time.
        if(nextTime > System.currentTimeMillis()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(nextTime);

            picker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            picker.setCurrentMinute(cal.get(Calendar.MINUTE));
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Example: at 22:30, picking 07:15 gives 07:15 today, which is earlier than now, so one
        // day is added. Picking 23:00 keeps today.
        if(positiveResult) {
            Calendar cal = Calendar.getInstance();
            long nowTime = cal.getTimeInMillis();

            // Figure out if the time will be today or tomorrow.
            cal.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
            cal.set(Calendar.MINUTE, picker.getCurrentMinute());
            // Zeroing seconds means picking the current minute usually lands just before now,
            // which pushes the alarm to the same minute tomorrow.
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // If the time has already passed today, push to tomorrow
            while(nowTime > cal.getTimeInMillis()) {
                cal.add(Calendar.DATE, 1);
            }

            // The value is committed before notifyChanged, so the redraw reads the new time in
            // getSummary.
            getSharedPreferences().edit().putLong(getKey(), cal.getTimeInMillis()).commit();
            notifyChanged();
        }
    }

    @Override
    public CharSequence getSummary() {
        long nextTime = getSharedPreferences().getLong(getKey(), -1);

        Calendar cal = Calendar.getInstance();
        long nowTime = cal.getTimeInMillis();

        String timeStr = null;
        // The default of -1 or a past time leaves timeStr null, so no summary is shown.
        if(nowTime < nextTime) {
            cal.setTimeInMillis(nextTime);

            // Medium date with short time, following the device locale.
            DateFormat format = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            timeStr = format.format(cal.getTime());
        }

        return timeStr;
    }
}
