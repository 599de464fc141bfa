/*
 * Supplies the second slide page by inflating fragment_screen_slide_page2 without attaching it to
 * the container.
 */
package mates.petru.smoquit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SecondPageFragment extends Fragment {
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_screen_slide_page2, container, false);
    }

    /**
     * The empty body attaches no listeners to this page's views and skips the superclass hook.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //no buttons
    }
}
