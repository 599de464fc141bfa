/*
 * Drives the navigation drawer and the screens it opens (pack, personalization, reminder,
 * milestones and game) through a MainActivity started by AppTest. Helpers pick items through the
 * drawer's menu and idle the main looper, read the shown destination from the nav controller, and
 * read back through Robolectric shadows what drawables and bitmaps were built from. Settings and
 * game progress live in the default shared preferences, while quit moment and count live in the
 * activity's own preferences. Each test seeds both before starting the activity. The game helpers
 * reach a view inside one item layout by the pair of layout id and child id, since every item
 * layout repeats the same child ids.
 */
package mates.petru.smoquit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class DrawerScreensTest extends AppTest {
    /**
     * Set from startQuit in each test and replaced after dark mode recreates the activity, because
     * every lookup helper goes through it.
     */
    MainActivity activity;

    /**
     * The default preferences, where the settings screen keeps pack cost, currency, units and
     * style, and where the game keeps its nv_game_ keys.
     */
    static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Picks a drawer item, as a user does. */
    void show(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Navigation finishes in posted work, so the destination and the new screen's views can
        // only be checked after the looper is idled.
        ShadowLooper.idleMainLooper();
    }

    int shownScreen() {
        // The nav controller's destination id equals the drawer item's id, which lets the
        // assertions compare the two directly.
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /** Lets the drawer slide: frames pass, and each is drawn, as a device draws them. */
    void settle() {
        // The decor view must already be laid out: a zero width or height would make createBitmap
        // throw.
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            // DrawerLayout continues its slide while it is drawn, so each 50 ms step is followed
            // by a draw; twenty steps give one simulated second for the drawer to finish opening
            // or closing.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            screen.draw(canvas);
        }
    }

    static int createdFrom(android.graphics.drawable.Drawable drawable) {
        // Robolectric records the resource a drawable was loaded from, so a test can check which
        // image a view shows without comparing pixels.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** What the Pack screen's bitmap was drawn from, one entry a drawn image. */
    String packDrawing() {
        // The shadow bitmap keeps a text description of each image drawn into it, which count then
        // searches for a drawable's name.
        return shadowOf(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.backpack)).getDrawable()).getBitmap()).getDescription();
    }

    static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so pieces minus one is the match count: "a x
        // a" split on "a" gives three pieces and a count of 2. The part is a regex, plain for the
        // names passed here.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void drawerOpensClosesAndItsItemsShowTheirScreens() throws Exception {
        activity = startQuit(1000L, 0);
        // The button toggles the drawer, and each click needs settle() before isDrawerOpen
        // reflects the finished slide.
        MainActivity.drawerButton.performClick();
        settle();
        assertTrue(MainActivity.drawerLayout.isDrawerOpen(Gravity.LEFT));
        MainActivity.drawerButton.performClick();
        settle();
        assertFalse(MainActivity.drawerLayout.isDrawerOpen(Gravity.LEFT));
        MainActivity.drawerButton.performClick();
        settle();
        // Back with the drawer open closes the drawer instead of leaving the activity.
        activity.onBackPressed();
        settle();
        assertFalse(MainActivity.drawerLayout.isDrawerOpen(Gravity.LEFT));

        // Each pair is a drawer item and a view its screen must hold; the reminder item has 0
        // because that screen opens a time picker dialog, as the reminder test shows.
        int[][] screens = {{R.id.nav_pack, R.id.backpack}, {R.id.nav_personalization, R.id.personalization},
                {R.id.nav_alert, 0}, {R.id.nav_milestones, R.id.list2}, {R.id.nav_game, R.id.game_title}};
        for (int[] screen : screens) {
            show(screen[0]);
            assertEquals(screen[0], shownScreen());
            if (screen[1] != 0) {
                assertNotNull(activity.findViewById(screen[1]));
            }
        }
        // Up navigation returns to home from any of the screens above.
        activity.onSupportNavigateUp();
        assertEquals(R.id.nav_home, shownScreen());
        show(R.id.nav_pack);
        // a tap where the cigarette sits stays on the Pack screen that covers it
        int[] at = new int[2];
        // Touch coordinates are in window space, so the cigarette's window position plus 10 px
        // lands on it, and the events go to the decor view so whatever lies on top receives them.
        MainActivity.cigaretteContainer.getLocationInWindow(at);
        View screen = activity.getWindow().getDecorView();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 10, at[1] + 10, 0));
        }
        tick();
        // cur_st stays at the -1 that AppTest resets it to, so the tap reached the Pack screen and
        // not the cigarette under it.
        assertEquals(-1, (int) getStatic("cur_st"));
        show(R.id.nav_home);
        assertEquals(R.id.nav_home, shownScreen());
    }

    @Test
    public void darkModeRecreatesTheActivityDark() {
        activity = startQuit(1000L, 0);
        // Checking the switch stores the flag and recreates the activity; MainActivity.instance
        // then holds the new one, which the rest of the test reads from.
        MainActivity.darkModeSwitch.setChecked(true);
        ShadowLooper.idleMainLooper();
        assertTrue(activityPrefs(activity).getBoolean(MainActivity.nv_darkmode, false));
        assertNotSame(activity, MainActivity.instance);
        activity = MainActivity.instance;
        TypedValue primary = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(0xFF212121, primary.data);
        PorterDuffColorFilter white = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        // The comparison works because PorterDuffColorFilter equality compares color and mode, so
        // a new white filter matches each button's.
        for (ImageView button : new ImageView[]{MainActivity.clearButton, MainActivity.smokeButton,
                MainActivity.helpToggleButton, MainActivity.throwButton, MainActivity.drawerButton}) {
            assertEquals(white, button.getColorFilter());
        }
        assertEquals(R.drawable.viewbox_inhale_darkmode, createdFrom(MainActivity.supportText.getBackground()));
        // The main screen is the cigarette container's parent, and its background has to switch to
        // the dark gradient too.
        View mainScreen = (View) MainActivity.cigaretteContainer.getParent();
        assertEquals(R.drawable.bkgrad_darkmode, createdFrom(mainScreen.getBackground()));
        // Each drawer screen's root, main_pers_cl, takes the dark gradient as well.
        for (int screen : new int[]{R.id.nav_pack, R.id.nav_personalization, R.id.nav_milestones, R.id.nav_game}) {
            show(screen);
            assertEquals(R.drawable.bkgrad_darkmode, createdFrom(activity.findViewById(R.id.main_pers_cl).getBackground()));
        }
        show(R.id.nav_alert);
        // The reminder screen's time picker carries a ContextThemeWrapper, whose theme id shows
        // the Holo dialog theme in dark mode.
        ContextThemeWrapper picker = (ContextThemeWrapper) ShadowDialog.getLatestDialog().getContext();
        assertEquals(android.R.style.Theme_Holo_Dialog_NoActionBar, picker.getThemeResId());
    }

    @Test
    public void reminderSetsTheDelayAndAFinishedCigaretteNotifiesAfterIt() throws Exception {
        activity = startQuit(1000L, 0);
        // Turning the switch on stores nv_alert right away, before the reminder screen is opened.
        MainActivity.switchNotification.setChecked(true);
        assertTrue(activityPrefs(activity).getBoolean(MainActivity.nv_alert, false));
        show(R.id.nav_alert);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // With no delay stored, the picker starts at 1 h 0 min.
        assertEquals(1, shadowOf(picker).getHourOfDay());
        assertEquals(0, shadowOf(picker).getMinute());
        picker.updateTime(1, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delay is stored in minutes: 1 h 30 min gives 1 × 60 + 30 = 90.
        assertEquals(90, activityPrefs(activity).getInt(MainActivity.nv_alert_value, 0));

        // Two taps take and light a cigarette; with progress_ticks at 639 the next burn tick is
        // the last one, which finishes the cigarette and schedules the reminder.
        tap(MainActivity.cigaretteContainer);
        tap(MainActivity.cigaretteContainer);
        setStatic("progress_ticks", 639);
        burnTick();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // The alarm is due 90 minutes after it was set; the 10 s window allows for the time the
        // burn tick and the test took since then.
        assertTrue(ahead <= 90 * 60000L && ahead > 90 * 60000L - 10000);
        // Firing the alarm makes NotificationPublisher post the notification, and idling runs that
        // work before the notification is read.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(NotificationPublisher.CHANNEL_ID, notification.getChannelId());
        assertEquals(activity.getString(R.string.notificationtitle), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.notificationmessage), notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void settingsChangeTheCounterAndTheCigaretteStyle() throws Exception {
        // 20 smoked cigarettes give a whole pack for the money and pack checks below.
        activity = startQuit(1000L, 20);
        show(R.id.nav_personalization);
        // The personalization screen hosts the preference fragment as a child of its own, so the
        // lookup goes host, first child, then that child's fragment in the personalization
        // container.
        Fragment personalization = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getFragments().get(0);
        SettingsFragment preferences = (SettingsFragment) personalization.getChildFragmentManager().findFragmentById(R.id.personalization);
        EditTextPreference packCost = preferences.findPreference("pack_cost");
        packCost.performClick();
        ShadowLooper.idleMainLooper();
        EditText field = ShadowDialog.getLatestDialog().findViewById(android.R.id.edit);
        // The pack cost field takes decimal numbers only; the dialog is then dismissed and the
        // value set directly.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, field.getInputType());
        ShadowDialog.getLatestDialog().dismiss();
        packCost.setText("6.5");
        ((EditTextPreference) preferences.findPreference("currency")).setText("EUR");
        ((ListPreference) preferences.findPreference("units1")).setValue("svg");
        ((ListPreference) preferences.findPreference("cig_style")).setValue("golden");
        // Counters refresh on the 1 s timer, so the new units and style show only after a second
        // tick.
        secondTick();
        // Money saved counts 20 cigarettes to a pack: 20 / 20 × 6.5 = 6.5.
        assertEquals("6.5", MainActivity.firstCountText.getText().toString());
        assertEquals("EUR saved", MainActivity.firstCountLabel.getText().toString());
        // The cigarette background's content description holds the id of its drawable, so the
        // golden style is checked as style002.
        assertEquals(Integer.toString(R.drawable.style002), MainActivity.cigaretteBackground.getContentDescription());
        show(R.id.nav_pack);
        String pack = packDrawing();
        // All 20 cigarettes of the pack are expected in the chosen style.
        assertEquals(20, count(pack, "pack_cig_style002"));
    }

    @Test
    public void packScreenDrawsTheCigarettesLeft() {
        activity = startQuit(1000L, 23);
        show(R.id.nav_pack);
        String pack = packDrawing();
        // With 23 smoked, the drawing is expected to hold 17 cigarettes of the default style.
        assertEquals(17, count(pack, "pack_cig_style000"));
    }

    static boolean reached(ListView list, int row) {
        // Each call builds a fresh row with no convertView and reads its check mark, so no state
        // carries over from an earlier row.
        return ((CheckedTextView) list.getAdapter().getView(row, null, list)).isChecked();
    }

    static String label(ListView list, int row) {
        return ((CheckedTextView) list.getAdapter().getView(row, null, list)).getText().toString();
    }

    @Test
    public void milestonesMarkTheReachedBands() {
        // The quit moment is 3 days and 5 s ago, with 23 smoked.
        activity = startQuit(System.currentTimeMillis() - 3L * 24 * 3600 * 1000 - 5000, 23);
        show(R.id.nav_milestones);
        ListView cigarettes = activity.findViewById(R.id.list);
        ListView times = activity.findViewById(R.id.list2);
        // Row 2 is the 20-cigarette band: 23 passes it, and row 3 is not reached.
        assertEquals("20 cigarettes", label(cigarettes, 2));
        assertTrue(reached(cigarettes, 2));
        assertFalse(reached(cigarettes, 3));
        assertEquals("60 seconds", label(times, 0));
        // Time rows run from 60 seconds at row 0 to 2 days at row 17; 3 days passes row 17 and not
        // row 18.
        assertEquals("2 days", label(times, 17));
        assertTrue(reached(times, 17));
        assertFalse(reached(times, 18));
        assertEquals("1000000 cigarettes", label(cigarettes, 15));
        assertEquals(16, cigarettes.getCount());
        ProgressBar cigaretteBar = activity.findViewById(R.id.progressBar);
        assertEquals(16, cigaretteBar.getMax());
        // The bars fill only after a 600 ms step: 3 reached cigarette rows (0 to 2) and 18 reached
        // time rows (0 to 17).
        assertEquals(0, cigaretteBar.getProgress());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(3, cigaretteBar.getProgress());
        assertEquals(18, ((ProgressBar) activity.findViewById(R.id.progressBar2)).getProgress());
    }

    @Test
    public void aBandEqualToTheCountIsNotYetReached() {
        // 20 smoked with no quit moment, stored as -1: the 20-cigarette band needs more than 20,
        // and no time band is reached.
        activity = startQuit(-1L, 20);
        show(R.id.nav_milestones);
        ListView cigarettes = activity.findViewById(R.id.list);
        assertTrue(reached(cigarettes, 1));
        assertFalse(reached(cigarettes, 2));
        assertFalse(reached(activity.findViewById(R.id.list2), 0));
    }

    View item(int layout, int view) {
        return activity.findViewById(layout).findViewById(view);
    }

    String text(int layout, int view) {
        TextView text = (TextView) item(layout, view);
        // A hidden value reads as "", so the game assertions can check that a value is not shown.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    void tapItem(int layout, int times) {
        for (int i = 0; i < times; i++) {
            // Each click goes to the item's image, and the looper is idled once after all of them.
            item(layout, R.id.game_item_img).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    int stage(int layout) {
        // Stage drawables are checked as offsets from plant_stage_0, so the last stage shows as
        // plant_stage_0 + 5.
        return createdFrom(((ImageView) item(layout, R.id.game_item_img)).getDrawable());
    }

    @Test
    public void gameCraftsTobaccoToPacksAndKeepsItsState() throws Exception {
        settings().edit().putString("pack_cost", "10").putString("currency", "EUR").commit();
        activity = startQuit(1000L, 20);
        show(R.id.nav_game);
        TextView title = activity.findViewById(R.id.game_title);
        // The game's money is the money saved: 20 / 20 × 10 = 10 EUR.
        assertEquals("10 EUR " + activity.getString(R.string.gameMoney), title.getText().toString());
        assertEquals("1", text(R.id.layout_tobacco, R.id.game_item_prevalue));

        // Planting moves the 1 tobacco from the waiting value to the shown value and hides the
        // waiting one.
        tapItem(R.id.layout_tobacco, 1);
        assertEquals("1", text(R.id.layout_tobacco, R.id.game_item_value));
        assertEquals("", text(R.id.layout_tobacco, R.id.game_item_prevalue));
        ProgressBar tobaccoBar = (ProgressBar) item(R.id.layout_tobacco, R.id.circle_progress_item);
        secondTick();
        // One second of growing moves the crop's bar to at least 2.
        assertTrue(tobaccoBar.getProgress() >= 2);
        assertEquals(R.drawable.plant_stage_0, stage(R.id.layout_tobacco));

        // Ten more taps fill the bar to 100 and show the last stage.
        tapItem(R.id.layout_tobacco, 10);
        assertEquals(100, tobaccoBar.getProgress());
        assertEquals(R.drawable.plant_stage_0 + 5, stage(R.id.layout_tobacco));
        secondTick();
        // The paid taps leave 8 of the 10 EUR once the 1 s timer has counted the money.
        assertEquals("8 EUR " + activity.getString(R.string.gameMoney), title.getText().toString());
        // Harvesting the grown crop gives 2 tobacco waiting and 1 leaf for the next item.
        tapItem(R.id.layout_tobacco, 1);
        assertEquals("2", text(R.id.layout_tobacco, R.id.game_item_prevalue));
        assertEquals("1", text(R.id.layout_leaves, R.id.game_item_prevalue));

        // Tapping the leaf item 18 times gives one cigarette waiting.
        tapItem(R.id.layout_leaves, 1 + 16 + 1);
        assertEquals("1", text(R.id.layout_cigarettes, R.id.game_item_prevalue));
        tapItem(R.id.layout_cigarettes, 4);
        assertEquals("", text(R.id.layout_cigarettes, R.id.game_item_prevalue));
        // One cigarette counts as 1 / 20 = 0.05 of a pack.
        assertEquals("0.05", text(R.id.layout_packs, R.id.game_item_prevalue));

        show(R.id.nav_home);
        // Leaving the screen stores the game counts, with waiting packs kept in cigarettes: 1
        // here, shown as 0.05.
        assertEquals(1, settings().getInt("nv_game_prePacks", 0));
        assertEquals(2, settings().getInt("nv_game_preTobacco", 0));
        show(R.id.nav_game);
        // Opening the screen again reads the stored counts back.
        assertEquals("0.05", text(R.id.layout_packs, R.id.game_item_prevalue));
        assertEquals("2", text(R.id.layout_tobacco, R.id.game_item_prevalue));
    }

    @Test
    public void paidTapsNeedMoney() {
        settings().edit().putString("pack_cost", "10").putString("currency", "EUR").commit();
        // With 0 smoked there is no money, so the paid tap is refused.
        activity = startQuit(1000L, 0);
        show(R.id.nav_game);
        tapItem(R.id.layout_tobacco, 2);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        TextView message = activity.findViewById(R.id.main_pers_cl).findViewById(R.id.textViewSupport);
        // The refusal shows in the support text on the screen root, and the crop's bar stays below
        // 10.
        assertTrue(message.getText().toString().startsWith(activity.getString(R.string.gameNotenoughMoney)));
        assertTrue(((ProgressBar) item(R.id.layout_tobacco, R.id.circle_progress_item)).getProgress() < 10);
    }

    @Test
    public void everyTenthPackIsPaidOut() throws Exception {
        // 25 cigarettes waiting is 1.25 packs, and 9 packs are already made.
        settings().edit().putString("pack_cost", "10").putString("currency", "EUR")
                .putInt("nv_game_prePacks", 25).putInt("nv_game_Packs", 9).commit();
        activity = startQuit(1000L, 0);
        show(R.id.nav_game);
        tapItem(R.id.layout_packs, 1);
        // The tenth pack takes 20 of the 25 cigarettes, leaving 5 / 20 = 0.25, and the pack count
        // restarts at 0.
        assertEquals("0", text(R.id.layout_packs, R.id.game_item_value));
        assertEquals("0.25", text(R.id.layout_packs, R.id.game_item_prevalue));
        secondTick();
        // Ten packs pay out 10 × 10 EUR = 100 EUR, counted on the next 1 s tick.
        assertEquals("100 EUR " + activity.getString(R.string.gameMoney),
                ((TextView) activity.findViewById(R.id.game_title)).getText().toString());
    }
}
