/*
 * Opens a time picker dialog as soon as the reminder screen's view is created, prefilled with the
 * stored reminder time and themed light or dark by MainActivity.dark_mode. The chosen hour and
 * minute are handed to MainActivity.setAlertMins. The most recently created dialog and dialog
 * fragment are kept in static fields.
 */
package mates.petru.smoquit.ui.reminder;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import mates.petru.smoquit.MainActivity;
import mates.petru.smoquit.R;

public class ReminderFragment extends Fragment {
    static TimePickerDialog timePickerDialog;
    static TimePickerFragment timePickerFragment;

    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the saved reminder time as the default values for the picker
            final int hourDef = MainActivity.instance.getAlertMins()/60;
            // The stored value is a minute count split into hour and minute, e.g. 510 gives 8 and
            // 30.
            final int minsDef = MainActivity.instance.getAlertMins()%60;

            // Create a new instance of TimePickerDialog and return it
            int style = android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
            if(MainActivity.dark_mode)
                style = android.R.style.Theme_Holo_Dialog_NoActionBar;
            // The final true opens the picker in 24-hour mode.
            timePickerDialog = new TimePickerDialog(getContext(), style, this, hourDef, minsDef, true);
            timePickerDialog.setTitle(getContext().getString(R.string.remindertitle));
            return timePickerDialog;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            MainActivity.instance.setAlertMins(hourOfDay, minute);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_reminder, container, false);
        try {
            timePickerFragment  = new ReminderFragment.TimePickerFragment();
            // Shown on every view creation, so returning to this screen reopens the picker; a
            // failure is only logged.
            timePickerFragment.show(getParentFragmentManager(),"timePicker");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return root;
    }

}
