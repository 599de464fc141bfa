package mates.petru.smoquit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts MainActivity as the launcher does and drives it as a user would. MainActivity keeps
 * its state in statics, which outlive one test in the same class loader, so each test starts
 * from the state a fresh process has, and the activity's timers stop with the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;

    @Before
    public void freshProcess() throws Exception {
        setStatic("cur_st", -1);
        setStatic("last_cur_st", -1);
        setStatic("last_last_cur_st", 65535);
        setStatic("progress_ticks", 0);
        setStatic("ash_visible_count", 0);
    }

    @After
    public void stopTimers() throws Exception {
        for (String timer : new String[]{"counters_timer", "sensor_timer", "draw_timer", "state_timer"}) {
            Object t = getStatic(timer);
            if (t != null) {
                ((Timer) t).cancel();
            }
        }
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Starts after a first cigarette was lit at quitMoment, with smoked cigarettes and stains stored. */
    MainActivity startQuit(long quitMoment, int smoked, String... stains) {
        activityPrefs(RuntimeEnvironment.getApplication()).edit().putLong(MainActivity.nv_date_time_stopped_smoking, quitMoment)
                .putInt(MainActivity.nv_smoked_cigarettes, smoked)
                .putStringSet(MainActivity.nv_garbage, new HashSet<>(Arrays.asList(stains))).commit();
        return start();
    }

    /** The activity's own preferences, as MainActivity.getPreferences gives them. */
    static SharedPreferences activityPrefs(Context context) {
        return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** Lets one 600 ms state tick of the activity's timer reach the main looper and run. */
    static void tick() throws InterruptedException {
        Thread.sleep(620);
        ShadowLooper.idleMainLooper();
    }

    /** Lets the 1 s timers tick: the counters refresh, the game grows its crops and counts the money. */
    static void secondTick() throws InterruptedException {
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the next state tick that burns the cigarette, and runs it alone. */
    static void burnTick() throws Exception {
        Object before = getStatic("progress_ticks");
        long end = System.currentTimeMillis() + 2000;
        while (before.equals(getStatic("progress_ticks"))) {
            assertTrue("no burning tick came", System.currentTimeMillis() < end);
            // fake time keeps step with real time, so frames (and their traversals) come too
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    static void touch(View view, int action) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0);
        view.dispatchTouchEvent(event);
    }

    /** A quick tap, then a tick so the state tick has seen the change before the next tap. */
    static void tap(View view) throws InterruptedException {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        tick();
    }

    static void setStatic(String name, Object value) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object getStatic(String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static String frame(int id) {
        return Integer.toString(id);
    }
}
