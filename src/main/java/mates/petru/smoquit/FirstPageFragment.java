/*
 * Shows the opening slide page, with an image that calls MainActivity.openPlayStore and a language
 * spinner kept in step with MainActivity.instance. After the layout is inflated, onViewCreated
 * selects the spinner row matching the activity's current code. It then installs a listener that
 * maps the chosen row back to a code and asks the activity to switch only when the code differs.
 * Both switches share one row-to-code order, so a new language must get the same index in each.
 */
package mates.petru.smoquit;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

public class FirstPageFragment extends Fragment {
    ImageButton pageOneImage = null;
    Spinner languageSpinner = null;
    /**
     * Holds the code last picked in the spinner; it starts as en and is overwritten on every
     * selection callback.
     */
    String languageCode = "en"; //default to English
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pageOneImage = requireView().findViewById(R.id.page1img);
        pageOneImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.openPlayStore();
            }
        });
        Log.e("smoq", "view created frag 0   --->");
        languageSpinner = requireView().findViewById(R.id.language);
        // An unknown code falls through default into the en case, so the first row is shown;
        // animate is false so the initial selection jumps without animation.
        switch (MainActivity.instance.languageCode) {
            default:
            case "en":
                languageSpinner.setSelection(0, false);
                break;
            case "ro":
                languageSpinner.setSelection(1, false);
                break;
            case "fr":
                languageSpinner.setSelection(2, false);
                break;
            case "de":
                languageSpinner.setSelection(3, false);
                break;
            case "egy":
                languageSpinner.setSelection(4, false);
                break;
            case "ru":
                languageSpinner.setSelection(5, false);
                break;
            case "es":
                languageSpinner.setSelection(6, false);
                break;
            case "uk":
                languageSpinner.setSelection(7, false);
                break;
        }
        // The listener is attached only after the initial setSelection call above.
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int p, long id) {
                // Switches on the row id rather than the position p; an id outside 0 to 7 maps to
                // en. Example: id 3 gives de.
                switch ((int)id) {
                    default:
                    case 0:
                        languageCode = "en";
                        break;
                    case 1:
                        languageCode = "ro";
                        break;
                    case 2:
                        languageCode = "fr";
                        break;
                    case 3:
                        languageCode = "de";
                        break;
                    case 4:
                        languageCode = "egy";
                        break;
                    case 5:
                        languageCode = "ru";
                        break;
                    case 6:
                        languageCode = "es";
                        break;
                    case 7:
                        languageCode = "uk";
                        break;
                }
                Log.e("smoq","language change from " + MainActivity.instance.languageCode + " to " + languageCode);
                // Skips setLang when the picked code already matches the activity's, as when the
                // spinner reports the row it was just set to; otherwise setLang gets the new code
                // with both flags true.
                if(!languageCode.equals(MainActivity.instance.languageCode)) {
                    MainActivity.instance.setLang(languageCode, true, true);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        Log.e("smoq", "view created frag 0   <---");
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("smoq", "ccreating view frag 0 -->");
        super.onCreateView(inflater, container, savedInstanceState);
        View ret;
        Log.e("smoq", "ccreating view frag 0 <--");
        ret = inflater.inflate(R.layout.fragment_screen_slide_page1, container, false);
        // Logs true when inflation returned null.
        Log.e("smoq", "ccreating view frag 0    ret =" + Boolean.toString(ret == null));
        return ret;
    }
}
