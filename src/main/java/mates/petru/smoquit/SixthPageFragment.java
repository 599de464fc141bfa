/*
 * Drives the last slide page, which publishes its consent checkbox and finish button through
 * MainActivity's static fields. When consentStatus is 0 the checkbox is shown, and clicking it
 * opens MainActivity.consentForm if one exists; the finish button hides the pager found on
 * MainActivity.instance. onViewCreated runs before onResume, so the checkbox field is set by the
 * time onResume clicks it.
 */
package mates.petru.smoquit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SixthPageFragment extends Fragment {
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_screen_slide_page6, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // performClick runs the click listener, opening the consent form on each resume when that
        // listener was installed, and also toggles the checkbox's checked state.
        if(MainActivity.consentCheckBox != null) {
            MainActivity.consentCheckBox.performClick();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity.consentCheckBox = requireView().findViewById(R.id.page6checkBox);
        MainActivity.finishButton = requireView().findViewById(R.id.finishButton);
        // Visibility and the listener are set only when consentStatus is 0; otherwise the checkbox
        // keeps its layout visibility and gets no listener here.
        if(MainActivity.consentStatus == 0) {
            MainActivity.consentCheckBox.setVisibility(View.VISIBLE);
            MainActivity.consentCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainActivity.consentForm != null) {
                        MainActivity.consentForm.show();
                    }
                }
            });
        }
        MainActivity.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager is looked up from the activity on every click and stored back into the
                // static field before being hidden.
                MainActivity.viewPager = MainActivity.instance.findViewById(R.id.pager);
                MainActivity.viewPager.setVisibility(View.GONE);
            }
        });
    }
}
