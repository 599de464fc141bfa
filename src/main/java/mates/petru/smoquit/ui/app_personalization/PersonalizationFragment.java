/*
 * Builds the personalization screen: inflates its layout, picks a dark or light gradient
 * background from MainActivity.dark_mode, and embeds a SettingsFragment in the personalization
 * container through this fragment's child fragment manager.
 */
package mates.petru.smoquit.ui.app_personalization;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import mates.petru.smoquit.MainActivity;
import mates.petru.smoquit.R;
import mates.petru.smoquit.SettingsFragment;

public class PersonalizationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_personalization, container, false);
        if (MainActivity.dark_mode)
            root.findViewById(R.id.main_pers_cl).setBackgroundResource(R.drawable.bkgrad_darkmode);
        else root.findViewById(R.id.main_pers_cl).setBackgroundResource(R.drawable.bkgrad);
        try {
            // The child manager ties the settings fragment to this fragment's lifecycle, and
            // replace rather than add keeps a single settings instance in the container when the
            // view is rebuilt.
            FragmentTransaction transaction =  getChildFragmentManager().beginTransaction();
            transaction.replace( R.id.personalization, new SettingsFragment() );
            transaction.commit();
        } catch (Exception ex) {
            // A failed transaction is only logged; the screen still appears, just without the
            // settings.
            ex.printStackTrace();
        }
        return root;
    }

}
