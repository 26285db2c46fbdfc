/*
 * A dialog fragment around the platform date picker that reports only the chosen month, as a Date
 * delivered through a fragment result.
 */
package ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Month picker: sets the fragment result under the request key with the first day of the picked
 * month as a Date at KEY_DATE.
 */
public class DatePickerDialogs extends DialogFragment {
    public static final String KEY_DATE = "com.lorsanor.uilibrary.date";

    public static DatePickerDialogs newInstance(Date date, String title, String requestKey) {
        DatePickerDialogs dialog = new DatePickerDialogs();
        Bundle args = new Bundle();
        // A null date opens the picker on the current date.
        args.putSerializable(KEY_DATE, date != null ? date : new Date());
        args.putString("title", title);
        args.putString("requestKey", requestKey);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar cal = Calendar.getInstance();
        // Read back from the arguments so the start date survives recreation; the picker opens on
        // that date's year, month and day.
        cal.setTime((Date) requireArguments().getSerializable(KEY_DATE));
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), (view, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            // clear zeroes every field, so the result has no time of day; picking day 17 of a
            // month yields day 1 of that month at 00:00 local time.
            picked.clear();
            // month is zero-based in both DatePickerDialog and Calendar, so it passes through
            // unchanged.
            picked.set(year, month, 1);
            Bundle result = new Bundle();
            result.putSerializable(KEY_DATE, picked.getTime());
            getParentFragmentManager().setFragmentResult(requireArguments().getString("requestKey"), result);
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(requireArguments().getString("title"));
        return dialog;
    }
}
