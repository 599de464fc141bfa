/*
 * Shows the home screen by inflating its layout; false leaves attaching the view to the container
 * to the fragment manager.
 */
package mates.petru.smoquit.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import mates.petru.smoquit.R;

public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }
}
