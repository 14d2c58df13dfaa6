// Stand-in written for this project: the date-time picker library com.kunzisoft.switchdatetime is not
// served by any registry here. Only what the app calls, built on Android's own DatePicker and TimePicker.
package com.kunzisoft.switchdatetime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SwitchDateTimeDialogFragment extends DialogFragment {

    private String title, positiveLabel, negativeLabel;
    private Date defaultDateTime = new Date(), minimumDateTime, maximumDateTime;
    private boolean is24HoursMode;
    private OnButtonClickListener listener;

    public static SwitchDateTimeDialogFragment newInstance(String title, String positiveLabel, String negativeLabel) {
        SwitchDateTimeDialogFragment fragment = new SwitchDateTimeDialogFragment();
        fragment.title = title;
        fragment.positiveLabel = positiveLabel;
        fragment.negativeLabel = negativeLabel;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(defaultDateTime);
        final DatePicker datePicker = new DatePicker(getActivity());
        if (minimumDateTime != null) datePicker.setMinDate(minimumDateTime.getTime());
        if (maximumDateTime != null) datePicker.setMaxDate(maximumDateTime.getTime());
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        final TimePicker timePicker = new TimePicker(getActivity());
        timePicker.setIs24HourView(is24HoursMode);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(datePicker);
        layout.addView(timePicker);
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(layout);

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener == null) return;
                Date date = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute()).getTime();
                if (which == DialogInterface.BUTTON_POSITIVE) listener.onPositiveButtonClick(date);
                else listener.onNegativeButtonClick(date);
            }
        };
        // Only positive and negative buttons are built here, so onNeutralButtonClick is never
        // called. The library, by contrast, adds a neutral button when the listener is an
        // OnButtonWithNeutralClickListener.
        return new AlertDialog.Builder(getActivity(), getTheme()).setTitle(title).setView(scrollView)
                .setPositiveButton(positiveLabel, onClick).setNegativeButton(negativeLabel, onClick).create();
    }

    public void setDefaultDateTime(Date date) {
        defaultDateTime = date;
    }

    public void setMinimumDateTime(Date date) {
        minimumDateTime = date;
    }

    public void setMaximumDateTime(Date date) {
        maximumDateTime = date;
    }

    public void set24HoursMode(boolean is24HoursMode) {
        this.is24HoursMode = is24HoursMode;
    }

    /** Date and time are shown together here, so there is no view to start at. */
    public void startAtCalendarView() {
    }

    /** Android's TimePicker has no separate AM/PM highlight. */
    public void setHighlightAMPMSelection(boolean highlight) {
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    public interface OnButtonClickListener {
        void onPositiveButtonClick(Date date);

        void onNegativeButtonClick(Date date);
    }

    public interface OnButtonWithNeutralClickListener extends OnButtonClickListener {
        void onNeutralButtonClick(Date date);
    }
}
