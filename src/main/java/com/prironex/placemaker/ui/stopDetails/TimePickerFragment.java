/*
 * Shows a system TimePickerDialog preset to the current hour and minute, in the device's 12- or
 * 24-hour style. The time the user sets is forwarded to the listener registered with setListener.
 */
package com.prironex.placemaker.ui.stopDetails;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * A time picker dialog that opens at the current time and hands the picked hour and minute to
 * its listener.
 */
public class TimePickerFragment extends DialogFragment {
    private static final String TAG = "TimePickerFragment";
    private TimeSelectedListener mListener;

    public interface TimeSelectedListener {
        void timeSelected(int hourOfDay, int minute);
    }

    /**
     * Public no-argument constructor, so the fragment manager can create the fragment. The
     * listener is not part of the fragment's state and is set separately.
     */
    public TimePickerFragment() {
    }

    public void setListener(TimeSelectedListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Log.d(TAG, "time set " + hourOfDay + ":" + minute);
                // Reached only when the user confirms a time, since cancelling does not call
                // onTimeSet. The listener must already be set, because it is called without a
                // check.
                mListener.timeSelected(hourOfDay, minute);
            }
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }
}
