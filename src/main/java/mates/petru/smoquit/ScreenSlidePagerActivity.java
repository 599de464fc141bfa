package mates.petru.smoquit;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

/**
 * Hosts the pager. Back steps to the previous page before it leaves the activity.
 */
public class ScreenSlidePagerActivity extends FragmentActivity {
    public static ScreenSlidePagerActivity instance;

    ViewPager pager;

    @Override
    public void onBackPressed() {
        // The pager is looked up again here, so Back always uses this activity's current view.
        pager = findViewById(R.id.pager);
        if(pager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Static handle that each newly created instance overwrites.
        instance = this;
        pager = findViewById(R.id.pager);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide);
    }

    @Override
    protected void onDestroy() {
        // The static handle lets go of the destroyed activity, unless a newer one holds it.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

}
