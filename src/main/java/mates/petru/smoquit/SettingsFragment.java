/*
 * Builds the settings screen from root_preferences, removes the reserved icon space from
 * preferences that already hold stored values, and restricts the pack_cost editor's keyboard by
 * adjusting its EditText each time the edit dialog binds it.
 */
package mates.petru.smoquit;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Map;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
        Map<String, ?> prefs = getPreferenceManager().getSharedPreferences().getAll();
        // Only keys present in the shared preferences are visited, so a preference never saved
        // keeps its icon space; keys with no matching preference are skipped by the null check.
        for(Map.Entry<String, ?> entry : prefs.entrySet()) {
            Preference p = findPreference(entry.getKey());
            if (p != null) {
                p.setIconSpaceReserved(false);
            }
        }
        // the pack cost is entered as a decimal number
        ((EditTextPreference) getPreferenceManager().findPreference("pack_cost")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(EditText text) {
                // Class number plus the decimal flag allows digits and a decimal point but no
                // minus sign.
                text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
        });
    }
}
