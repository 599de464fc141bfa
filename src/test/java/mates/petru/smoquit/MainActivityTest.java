package mates.petru.smoquit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("0", MainActivity.firstCountText.getText().toString());
        assertEquals("cigarettes", MainActivity.firstCountLabel.getText().toString());
        assertEquals("0 seconds", MainActivity.secondCountText.getText().toString());
        assertEquals(activity.getString(R.string.lfvc), MainActivity.secondCountLabel.getText().toString());
        assertNotNull(MainActivity.cigaretteImage.getDrawable());
        assertEquals(View.VISIBLE, MainActivity.viewPager.getVisibility());
    }
}
