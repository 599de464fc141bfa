/*
 * Supplies the fourth slide page by inflating fragment_screen_slide_page4; attachToRoot is false
 * because the fragment manager adds the returned view to the container itself.
 */
package mates.petru.smoquit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class FourthPageFragment extends Fragment {
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_screen_slide_page4, container, false);
    }
}
