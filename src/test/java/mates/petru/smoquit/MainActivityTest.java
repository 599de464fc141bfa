/*
 * Drives the main screen: the cigarette from pack to lit to burnt, ash flicking and puffs,
 * throwing and clearing behind confirm dialogs, the two counters and their units, stain drift on
 * tilt, and the static unit and money helpers. Timing relies on AppTest's tick helpers against the
 * activity's timers. Cigarette state is read from the statics cur_st and progress_ticks and from
 * the cigarette image's content description, which holds the id of the frame shown. Quit moment,
 * count and stains come from the activity's preferences; units, pack cost and currency come from
 * the default ones.
 */
package mates.petru.smoquit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

public class MainActivityTest extends AppTest {
    /**
     * Frame ids in the content description are checked as offsets from this value: the first
     * burning frame lies within 5 of it, and tick 639 shows it plus 639.
     */
    static final int BURNING = 2131230845;

    Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** From the pack to a burning cigarette: tap for the cigarette, tap again to light it. */
    MainActivity startBurning() throws Exception {
        MainActivity activity = start();
        // The first tap takes a cigarette from the pack and the second lights it, each followed by
        // a state tick.
        tap(MainActivity.cigaretteContainer);
        tap(MainActivity.cigaretteContainer);
        return activity;
    }

    void answer(int button) {
        // The confirm dialog must still be showing before its button is clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
    }

    @Test
    public void startShowsTheMainScreen() throws Exception {
        MainActivity activity = start();
        // A fresh start shows zero counts, the first-light prompt and the help pager over the
        // screen.
        tick();
        assertEquals("0", MainActivity.firstCountText.getText().toString());
        assertEquals("cigarettes", MainActivity.firstCountLabel.getText().toString());
        assertEquals("0 seconds", MainActivity.secondCountText.getText().toString());
        assertEquals(activity.getString(R.string.lfvc), MainActivity.secondCountLabel.getText().toString());
        assertTrue(MainActivity.cigaretteImage.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, MainActivity.viewPager.getVisibility());
    }

    @Test
    public void smokingACigaretteToTheEndCountsItAndLeavesAStain() throws Exception {
        MainActivity activity = start();
        tap(MainActivity.cigaretteContainer);
        // One tap shows the unlit cigarette frame.
        assertEquals(frame(R.drawable.cigarette_nolit), MainActivity.cigaretteImage.getContentDescription());
        long before = System.currentTimeMillis();
        tap(MainActivity.cigaretteContainer);
        // Lighting stores the moment it happened as the quit moment.
        assertTrue(activityPrefs(activity).getLong(MainActivity.nv_date_time_stopped_smoking, -2) >= before);
        int shown = Integer.parseInt(MainActivity.cigaretteImage.getContentDescription().toString());
        burnTick();
        assertEquals(frame(shown + 1), MainActivity.cigaretteImage.getContentDescription());
        // The first burning frame lies within 5 of BURNING, depending on how many burn ticks ran
        // before it was read.
        assertTrue(shown >= BURNING && shown < BURNING + 5);

        setStatic("progress_ticks", 639);
        burnTick();
        // Tick 639 shows the last frame, counts one cigarette and stores one stain as two numbers
        // and a digit from 0 to 4; it also adds the stain's view to rootContainer.
        assertEquals(frame(BURNING + 639), MainActivity.cigaretteImage.getContentDescription());
        assertEquals(1, activityPrefs(activity).getInt(MainActivity.nv_smoked_cigarettes, 0));
        assertEquals(1, activityPrefs(activity).getStringSet(MainActivity.nv_garbage, null).size());
        assertTrue(activityPrefs(activity).getStringSet(MainActivity.nv_garbage, null).iterator().next().matches("\\d+ \\d+ [0-4]"));
        assertEquals(1, MainActivity.rootContainer.getChildCount());
        secondTick();
        // After one second the counter reads 1 with the singular label.
        assertEquals("1", MainActivity.firstCountText.getText().toString());
        assertEquals("cigarette", MainActivity.firstCountLabel.getText().toString());
    }

    @Test
    public void leavingWithBackStopsTheTicks() throws Exception {
        MainActivity activity = startBurning();
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Finishing alone does not end the lifecycle here, so the controller destroys the
        // activity, after which progress_ticks stays the same over a full second.
        controller.pause().stop().destroy();
        int ticks = (int) getStatic("progress_ticks");
        secondTick();
        assertEquals(ticks, (int) getStatic("progress_ticks"));
    }

    @Test
    public void flickingDropsTheUncoveredAshPieces() throws Exception {
        startBurning();
        setStatic("progress_ticks", 100);
        tick();
        touch(MainActivity.cigaretteContainer, MotionEvent.ACTION_DOWN);
        touch(MainActivity.cigaretteContainer, MotionEvent.ACTION_UP);
        // stops 35, 48, 80 and 90 are passed at tick 101
        assertEquals(4, MainActivity.ashContainer.getChildCount());
        // The ash image's frame offset follows the total number of pieces dropped so far: 4 here.
        assertEquals(frame(R.drawable.underlayer_ash_0000 + 4), MainActivity.ashImage.getContentDescription());

        setStatic("progress_ticks", 150);
        // The smoke button also flicks: 3 more pieces make the offset 4 + 3 = 7.
        MainActivity.smokeButton.performClick();
        // 105, 123 and 136 are new; the four earlier pieces fell already
        assertEquals(3, MainActivity.ashContainer.getChildCount());
        assertEquals(frame(R.drawable.underlayer_ash_0000 + 7), MainActivity.ashImage.getContentDescription());
    }

    @Test
    public void holdingTheCigaretteTakesAPuff() throws Exception {
        MainActivity activity = startBurning();
        // animation frames come only as the test lets time pass, as on a device
        ShadowChoreographer.setPaused(true);
        touch(MainActivity.cigaretteContainer, MotionEvent.ACTION_DOWN);
        // Holding for eight 50 ms steps, 400 ms, moves cur_st to 2.
        for (int i = 0; i < 8; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(2, (int) getStatic("cur_st"));
        Thread.sleep(320);
        touch(MainActivity.cigaretteContainer, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper();
        int before = (int) getStatic("progress_ticks");
        burnTick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(activity.getString(R.string.inhale), MainActivity.supportText.getText().toString());
        // After the puff, each burn tick moves progress_ticks by 3 instead of 1, giving +3 and
        // then +6, and the support text shows the inhale prompt.
        assertEquals(before + 3, (int) getStatic("progress_ticks"));
        burnTick();
        assertEquals(before + 6, (int) getStatic("progress_ticks"));
    }

    @Test
    public void throwingAsksAndYesFinishesTheCigarette() throws Exception {
        MainActivity activity = start();
        tap(MainActivity.cigaretteContainer);
        // With the cigarette taken but not lit, throwing asks nothing.
        MainActivity.throwButton.performClick();
        assertNull(ShadowDialog.getLatestDialog());

        tap(MainActivity.cigaretteContainer);
        MainActivity.throwButton.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        tick();
        assertEquals(0, activityPrefs(activity).getInt(MainActivity.nv_smoked_cigarettes, 0));
        // No keeps the lit cigarette, state 1, uncounted.
        assertEquals(1, (int) getStatic("cur_st"));

        MainActivity.throwButton.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        tick();
        assertEquals(1, activityPrefs(activity).getInt(MainActivity.nv_smoked_cigarettes, 0));
        // Yes counts the cigarette and returns to state -1, the empty hand.
        assertEquals(-1, (int) getStatic("cur_st"));
    }

    @Test
    public void clearingResetsCountStainsAndQuitMoment() throws Exception {
        MainActivity activity = startQuit(1000L, 3, "20 30 1", "40 50 2");
        // Each stored stain gets its own view.
        assertEquals(2, MainActivity.rootContainer.getChildCount());
        MainActivity.clearButton.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        tick();
        assertEquals(0, activityPrefs(activity).getInt(MainActivity.nv_smoked_cigarettes, 3));
        // Clearing stores -1 as the quit moment, the value startQuit(-1L) uses for none.
        assertEquals(-1L, activityPrefs(activity).getLong(MainActivity.nv_date_time_stopped_smoking, 0));
        assertTrue(activityPrefs(activity).getStringSet(MainActivity.nv_garbage, null).isEmpty());
        assertEquals(0, MainActivity.rootContainer.getChildCount());
    }

    @Test
    public void countersShowTheChosenUnits() {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("units1", "svg")
                .putString("pack_cost", "6.0").putString("currency", "EUR").putString("units2", "pks").commit();
        MainActivity activity = startQuit(System.currentTimeMillis() - (3 * 24 + 12) * 3600 * 1000L, 30);
        // 30 cigarettes at 6.0 a pack of 20 save 30 / 20 × 6 = 9 EUR.
        assertEquals("9", MainActivity.firstCountText.getText().toString());
        assertEquals("EUR saved", MainActivity.firstCountLabel.getText().toString());
        assertEquals(60, MainActivity.firstProgressBar.getProgress());
        assertEquals("1", MainActivity.secondCountText.getText().toString());
        assertEquals(activity.getString(R.string.packofcig), MainActivity.secondCountLabel.getText().toString());
        assertEquals(20, MainActivity.secondProgressBar.getProgress());
    }

    @Test
    public void moneyCounterWithoutPackCostAsksForTheSettings() {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("units1", "svg").commit();
        MainActivity activity = startQuit(-1L, 30);
        // With no pack cost set, the money counter shows "---" and asks for the currency.
        assertEquals("---", MainActivity.firstCountText.getText().toString());
        assertEquals(activity.getString(R.string.configcurrency), MainActivity.firstCountLabel.getText().toString());
    }

    @Test
    public void timeCounterShowsTheLeadingUnitOverTheNext() {
        startQuit(System.currentTimeMillis() - (3 * 24 + 12) * 3600 * 1000L - 5000, 0);
        assertEquals("3 days", MainActivity.secondCountText.getText().toString());
        assertEquals("12 hours", MainActivity.secondCountLabel.getText().toString());
        // The value 3.5 days over a step of 5 days gives 3.5 / 5 = 70 %, matching
        // getElapsedUnitValue and getUnitStep below.
        assertEquals(70, MainActivity.secondProgressBar.getProgress());
    }

    @Test
    public void tiltMovesTheStainsSideways() throws Exception {
        SensorManager sensorManager = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered before the start so the activity finds it when it
        // subscribes.
        shadowOf(sensorManager).addSensor(accelerometer);
        startQuit(1000L, 1, "150 200 0");
        // a rotation rebuilds the stains; the old ones no longer drift
        controller.recreate();
        assertEquals(1, MainActivity.ashParticles.size());
        View stain = MainActivity.rootContainer.getChildAt(0);
        int left = ((RelativeLayout.LayoutParams) stain.getLayoutParams()).leftMargin;
        // A positive x reading moves the stain left, so after 500 ms of drift its left margin is
        // smaller.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{5f, 0f, 0f}).build());
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue(((RelativeLayout.LayoutParams) stain.getLayoutParams()).leftMargin < left);
    }

    @Test
    public void bannerLoadsThroughTheAdStandIn() {
        start();
        assertEquals("Ad", MainActivity.mAdView.getText().toString());
    }

    @Test
    public void cigaretteBandsEndAtTheTopOfTheCountsBand() {
        // The result is the band end above the count: 23 gives 50, a count equal to an end moves
        // on (39999 gives 40000, 40000 gives 1000000), -1 gives 0 and NaN gives 100.
        assertEquals(0, MainActivity.getCigaretteScale(-1));
        assertEquals(5, MainActivity.getCigaretteScale(0));
        assertEquals(50, MainActivity.getCigaretteScale(23));
        assertEquals(80, MainActivity.getCigaretteScale(50));
        assertEquals(40000, MainActivity.getCigaretteScale(39999));
        assertEquals(1000000, MainActivity.getCigaretteScale(40000));
        assertEquals(100, MainActivity.getCigaretteScale(Float.NaN));
    }

    @Test
    public void unitStepsAndElapsedValuesFollowTheLeadingUnit() {
        // The first argument picks the unit: unit 2 with 3 days 12 hours gives step 5, 30 days
        // gives 31, and unit 0 or 6 gives -1.
        assertEquals(5, MainActivity.getUnitStep(2, 0, 0, 3, 12, 0, 0));
        assertEquals(31, MainActivity.getUnitStep(2, 0, 0, 30, 0, 0, 0));
        assertEquals(60, MainActivity.getUnitStep(5, 0, 0, 0, 0, 0, 59));
        assertEquals(-1, MainActivity.getUnitStep(0, 60, 0, 0, 0, 0, 0));
        assertEquals(-1, MainActivity.getUnitStep(6, 0, 0, 0, 0, 0, 0));
        assertEquals(1 + 15f / 31, MainActivity.getElapsedUnitValue(1, 0, 1, 15, 0, 0, 0), 1e-6);
        assertEquals(3.5f, MainActivity.getElapsedUnitValue(2, 0, 0, 3, 12, 0, 0), 1e-6);
        // Units outside the range give 0 for -1 and 100 for 7.
        assertEquals(0f, MainActivity.getElapsedUnitValue(-1, 1, 1, 1, 1, 1, 1), 0);
        assertEquals(100f, MainActivity.getElapsedUnitValue(7, 1, 1, 1, 1, 1, 1), 0);
        // the leading non-zero part picks the unit
        assertEquals(5, MainActivity.getCurrentStep(0, 0, 3, 0, 5, 0));
        assertEquals(20, MainActivity.getCurrentStep(0, 0, 0, 0, 10, 30));
        // All parts zero gives -1.
        assertEquals(-1, MainActivity.getCurrentStep(0, 0, 0, 0, 0, 0));
    }

    @Test
    public void moneySavedWithoutAPackCostIsNegative() throws Exception {
        // No activity runs here, so prefs is set by hand before the static helper reads it.
        MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(context());
        setStatic("smoked_cigs", 30);
        // Without a usable pack cost, the result is minus the packs smoked: 30 / 20 = 1.5, given
        // as -1.5; a non-numeric cost counts the same.
        assertEquals(-1.5f, MainActivity.getMoneySaved().first, 1e-6);
        assertEquals("(configure your currency)", MainActivity.getMoneySaved().second);
        MainActivity.prefs.edit().putString("pack_cost", "abc").putString("currency", "EUR").commit();
        assertEquals(-1.5f, MainActivity.getMoneySaved().first, 1e-6);
        MainActivity.prefs.edit().putString("pack_cost", "6.0").commit();
        // With 6.0 a pack, 30 cigarettes give 9.
        assertEquals(9f, MainActivity.getMoneySaved().first, 1e-6);
        assertEquals("EUR", MainActivity.getMoneySaved().second);
    }
}
