/*
 * Runs a virtual smoking screen that counts smoked cigarettes and the time since quitting. The
 * cigarette's state lives in cur_st: -1 shows the pack, 0 an unlit cigarette, 1 a burning one and
 * 2 a puff. Taps on the cigarette and the buttons change that state, and stateRunnable advances it
 * on the UI thread every 600 ms. Finishing a cigarette increments the count, saves it in the
 * activity's preferences, drops a stain view that drifts with the accelerometer tilt and can
 * schedule a reminder alarm. onCreate starts four java.util.Timer threads (counters, sensor, draw
 * and state), which share static fields with the UI thread. Those fields persist across activity
 * recreation, so each new onCreate rebinds the views and restarts the timers.
 */
package mates.petru.smoquit;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;

import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity
{
	/**
	 * Set to the activity at the start of onCreate; the static helpers openPlayStore and
	 * finishCigarette use it for intents, the alarm service and stain ImageViews.
	 */
	public static Context appContext;
	/**
	 * Reassigned in onCreate, onStart, onRestart and onResume; onDestroy compares it with this to
	 * decide whether this instance still owns the static timers.
	 */
	public static MainActivity instance;
	/**
	 * Runs updateCounters on the calling thread, which is the counters_timer thread except for the
	 * first call at the end of onCreate; the setters it reaches post their view changes to the UI
	 * thread.
	 */
	private void runCountersUpdate()
	{
		countersRunnable.run();
	}

	/**
	 * Called from sensor_timer every sensor_period_ms (50 ms), and only when an accelerometer was
	 * found, so stain drift runs on that timer thread.
	 */
	private void runSensorUpdate()
	{
		ashDriftRunnable.run();
	}

	/**
	 * Invoked from the puff CountDownTimer's onFinish, which runs on the main thread because the
	 * timer is created in onCreate.
	 */
	private void runPuffUpdate(){puffRunnable.run();}

	/**
	 * The draw timer thread cannot touch smokeImage itself, so each 200 ms tick is posted to the
	 * UI thread.
	 */
	private void runDrawUpdate()
	{
		runOnUiThread(smokeFrameRunnable);
	}

	/**
	 * Static view references are rebound to the new layout on every onCreate, so they always point
	 * at the views of the most recently created activity.
	 */
	static DrawerLayout drawerLayout;
	static ImageButton throwButton;
	static ImageButton clearButton;
	static ImageButton smokeButton;
	static ImageButton helpToggleButton;
	static ImageButton drawerButton;
	static CheckBox consentCheckBox;
	static Button finishButton;
	static TextFitTextView firstCountText;
	static TextFitTextView secondCountText;
	static RelativeLayout rootContainer;
	static ImageView cigaretteImage;
	static ImageView cigaretteBackground;
	static ImageView ashImage;
	static ImageView smokeImage;
	static ImageView burnImage;
	/**
	 * Holds the stain views with their current sideways speed; it is a synchronized list because
	 * the sensor timer thread iterates it while the UI thread adds to it in addStain and
	 * restoreStains and clears it in restoreStains.
	 */
	static List<ViewScale> ashParticles = Collections.synchronizedList(new ArrayList<ViewScale>());

	/**
	 * Rounds a count up to the next threshold of a fixed scale, used as the 100 % mark of a
	 * progress circle; for example 37 gives 50, so the circle shows 37*100/50 = 74 %, and exactly
	 * 5 already moves on to 10.
	 */
	public static int getCigaretteScale(float unitCount)
	{
		// Negative counts give 0; every non-negative value falls into one of the half-open bands
		// below, and 40000 or more maps to 1000000.
		if (0 > unitCount)
			return 0;
		else if (0 <= unitCount && unitCount < 5)
			return 5;
		else if (5 <= unitCount && unitCount < 10)
			return 10;
		else if (10 <= unitCount && unitCount < 20)
			return 20;
		else if (20 <= unitCount && unitCount < 50)
			return 50;
		else if (50 <= unitCount && unitCount < 80)
			return 80;
		else if (80 <= unitCount && unitCount < 100)
			return 100;
		else if (100 <= unitCount && unitCount < 150)
			return 150;
		else if (150 <= unitCount && unitCount < 200)
			return 200;
		else if (200 <= unitCount && unitCount < 300)
			return 300;
		else if (300 <= unitCount && unitCount < 500)
			return 500;
		else if (500 <= unitCount && unitCount < 1000)
			return 1000;
		else if (1000 <= unitCount && unitCount < 2000)
			return 2000;
		else if (2000 <= unitCount && unitCount < 5000)
			return 5000;
		else if (5000 <= unitCount && unitCount < 10000)
			return 10000;
		else if (10000 <= unitCount && unitCount < 40000)
			return 40000;
		else if (40000 <= unitCount)
			return 1000000;

		// Reached only when unitCount is NaN, since every comparison above is then false.
		return 100;
	}

	// upper bound of the progress step for the given time unit
	public static int getUnitStep(int unit, float years, float months, float days, float hours, float minutes, float seconds)
	{
		// Units are the indexes produced by toTimeParts (0 years, 1 months, 2 days, 3 hours, 4
		// minutes, 5 seconds); the result is the upper end of the band holding the value, e.g. 7
		// hours gives 8, and -1 comes back for unit -1, negative values or 60 years and more.
		if(unit==0)
		{
			if (0 <= years && years < 2)
				return 2;
			else if (2 <= years && years < 3)
				return 3;
			else if (3 <= years && years < 5)
				return 5;
			else if (5 <= years && years < 10)
				return 10;
			else if (10 <= years && years < 20)
				return 20;
			else if (20 <= years && years < 60)
				return 60;
		}
		else if(unit==1)
		{
			if (0 <= months && months < 2)
				return 2;
			else if (2 <= months && months < 3)
				return 3;
			else if (3 <= months && months < 5)
				return 5;
			else if (5 <= months && months < 8)
				return 8;
			else if (8 <= months && months < 10)
				return 10;
			else if (10 <= months && months < 12)
				return 12;
		}
		else if(unit==2)
		{
			if (0 <= days && days < 2)
				return 2;
			else if (2 <= days && days < 3)
				return 3;
			else if (3 <= days && days < 5)
				return 5;
			else if (5 <= days && days < 8)
				return 8;
			else if (8 <= days && days < 10)
				return 10;
			else if (10 <= days && days < 12)
				return 12;
			else if (12 <= days && days < 20)
				return 20;
			else if (20 <= days && days < 31)
				return 31;
		}
		else if(unit==3)
		{
			if (0 <= hours && hours < 2)
				return 2;
			else if (2 <= hours && hours < 3)
				return 3;
			else if (3 <= hours && hours < 5)
				return 5;
			else if (5 <= hours && hours < 8)
				return 8;
			else if (8 <= hours && hours < 10)
				return 10;
			else if (10 <= hours && hours < 12)
				return 12;
			else if (12 <= hours && hours < 16)
				return 16;
			else if (16 <= hours && hours < 24)
				return 24;
		}
		else if(unit==4)
		{
			if (0 <= minutes && minutes < 10)
				return 10;
			else if (10 <= minutes && minutes < 20)
				return 20;
			else if (20 <= minutes && minutes < 30)
				return 30;
			else if (30 <= minutes && minutes < 45)
				return 45;
			else if (45 <= minutes && minutes < 60)
				return 60;
		}
		else if(unit==5)
		{
			if (0 <= seconds && seconds < 60)
				return 60;
		}
		return -1;
	}

	/**
	 * Gives the leading unit as a fraction that includes the next smaller unit, e.g. unit 2 with 3
	 * days and 12 hours gives 3 + 12/24 = 3.5; a month is counted as 31 days here.
	 */
	public static float getElapsedUnitValue(int unit, float years, float months, float days, float hours, float minutes, float seconds)
	{
		switch (unit)
		{
			// Unit -1 means every time part was zero, so no time has elapsed.
			case -1:
			{
				return 0.0f;
			}
			case 0:
			{
				return years + months / 12;
			}
			case 1:
			{
				return months + days / 31;
			}
			case 2:
			{
				return days + hours / 24;
			}
			case 3:
			{
				return hours + minutes / 60;
			}
			case 4:
			{
				return minutes + seconds / 60;
			}
			case 5:
			{
				return seconds;
			}
		}

		// Any unit outside -1..5 falls through to 100.
		return 100.0f;
	}

	/**
	 * Measures the time since quit_moment_ms and keeps only the leading unit, filled with its
	 * fractional value; the result is {unit, years, months, days, hours, minutes, seconds}, one
	 * slot shorter than the toTimeParts array.
	 */
	public static float[] getTimeSinceQuit()
	{
		// Formatting the raw millisecond difference as a date splits it into calendar parts
		// counted from 1970-01-01; onCreate sets the default time zone to UTC, so a zero
		// difference formats as 1970:01:01:00:00:00.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
		Date now = new Date();
		// With no quit moment stored (-1 or -2) the difference is zero, which ends as unit -1 with
		// all parts 0.
		Date apart = quit_moment_ms > 0 ? new Date(quit_moment_ms) : now;
		long difference = now.getTime() - apart.getTime();
		String diff_string = sdf.format(new Date(difference));
		String[] diff_arr = diff_string.split(":");
		// Worked case: 90061000 ms formats as 1970:01:02:01:01:01, giving 0 years, 0 months, 1
		// day, 1 hour, 1 minute and 1 second after the offsets are removed.
		int years = (Integer.parseInt(diff_arr[0])-1970);
		int months = (Integer.parseInt(diff_arr[1])-1);
		int days = (Integer.parseInt(diff_arr[2])-1);
		int hours = Integer.parseInt(diff_arr[3]);
		int minutes = Integer.parseInt(diff_arr[4]);
		int seconds = Integer.parseInt(diff_arr[5]);
		// toTimeParts locates the leading non-zero unit; its array holds the six parts at indexes
		// 2..7, which is why those slots are passed on.
		float to_return[]=toTimeParts(years,months,days,hours,minutes,seconds);
		int unit = (int)to_return[0];
		float elapsed_unit_value = MainActivity.getElapsedUnitValue(unit,to_return[2],to_return[3],to_return[4],to_return[5],to_return[6],to_return[7]);
		// Only the slot of the leading unit is kept, e.g. 1 day 6 hours gives {2, 0, 0, 1.25, 0,
		// 0, 0}.
		if(unit==0)
		{
			to_return = new float[]{unit,elapsed_unit_value,0,0,0,0,0};
		}
		else if(unit==1)
		{
			to_return = new float[]{unit,0,elapsed_unit_value,0,0,0,0};
		}
		else if(unit==2)
		{
			to_return = new float[]{unit,0,0,elapsed_unit_value,0,0,0};
		}
		else if(unit==3)
		{
			to_return = new float[]{unit,0,0,0,elapsed_unit_value,0,0};
		}
		else if(unit==4)
		{
			to_return = new float[]{unit,0,0,0,0,elapsed_unit_value,0};
		}
		else if(unit==5)
		{
			to_return = new float[]{unit,0,0,0,0,0,elapsed_unit_value};
		}
		else
		{
			// Unit -1: the elapsed value is 0, so this returns {-1, 0, 0, 0, 0, 0, 0}.
			return new float[]{unit,elapsed_unit_value,0,0,0,0,0};
		}
		return to_return;
	}

	/**
	 * Finds the leading non-zero unit of the given parts and returns the top of its progress band
	 * from getUnitStep.
	 */
	public static int getCurrentStep(float years, float months, float days, float hours, float minutes, float seconds)
	{
		float to_return[]=toTimeParts(years,months,days,hours,minutes,seconds);
		int unit = (int)to_return[0];
		return MainActivity.getUnitStep(unit,to_return[2],to_return[3],to_return[4],to_return[5],to_return[6],to_return[7]);
	}

	public static int getCigarettesPerPack()
	{
		return cigarettesPerPack;
	}

	/**
	 * While a cigarette is lit (state 1 or 2) the burnt share counts as a fraction, e.g. 3 smoked
	 * plus progress 320 of 640 gives 3.5.
	 */
	public static float getSmokedCount()
	{
		if (cur_st>0)
		{
			return smoked_cigs+(float)progress_ticks/max_progress;
		}
		return smoked_cigs;
	}

	/**
	 * Reads the default preferences, so prefs must already be assigned in onCreate; a pack cost
	 * that does not parse leaves cost at -1 and yields a negative amount.
	 */
	public static Pair<Float, String> getMoneySaved()
	{
		String packCost = prefs.getString("pack_cost", "(configure pack cost)");
		String currency = prefs.getString("currency", "(configure your currency)");
		float cost = -1.0f;
		try
		{
			cost = Float.parseFloat(packCost);
		}
		catch (Exception e)
		{
		}
		// Converts cigarettes to packs and multiplies by the pack price, e.g. 40 cigarettes, 20
		// per pack at 8.0 gives 16.0, paired with the currency text.
		return new Pair<Float, String>(smoked_cigs * cost / cigarettesPerPack, currency);
	}

	/**
	 * Callers can run on timer threads, so adding the view is posted to the UI thread.
	 */
	private void addViewOnUi(final RelativeLayout relativeLayout, final View view)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				relativeLayout.addView(view);
			}
		});
	}

	abstract class MessageRunnable implements Runnable
	{
		public String text;
		public MessageRunnable(String text)
		{
			this.text=text;
		}
	}

	/**
	 * Carries a text and its target TextView so setTextSafe can post the update from a background
	 * thread.
	 */
	private class TextUpdateRunnable implements Runnable
	{
		MainActivity context;
		String text;
		TextView view;

		TextUpdateRunnable(MainActivity context, String text, TextView view)
		{
			this.context=context;
			this.text=text;
			this.view=view;
		}

		@Override
		public void run()
		{
			view.setText(text);
		}
	}

	/**
	 * Number of state ticks the current puff still lasts; puffRunnable sets it to burnDuration_ms
	 * / state_period_ms and stateRunnable counts it down in state 2.
	 */
	private static int puff_times;
	/**
	 * State machine: taps move -1 to 0 and 0 to 1, a long press moves 1 to 2, the puff ending
	 * returns to 1, and finishCigarette or a confirmed reset returns to -1.
	 */
	private static int cur_st = -1;
	/**
	 * State seen at the end of the previous stateRunnable tick; the touch handler acts on a tap
	 * only when it equals cur_st, so a state change has been processed by one tick before the next
	 * tap counts.
	 */
	private static int last_cur_st = -1;
	/**
	 * Previous state seen by smokeFrameRunnable, used to detect entering or leaving the burning
	 * states; the starting value 65535 is listed among the stop cases so the first frame hides the
	 * smoke.
	 */
	private static int last_last_cur_st = 65535;
	/**
	 * Burn progress in ticks: +1 per state tick while burning and +3 per tick during a puff;
	 * without puffs a cigarette lasts 640 ticks of 600 ms, i.e. 384 s.
	 */
	private static int progress_ticks;
	/**
	 * progress_ticks reaching this value ends the cigarette; the burn frame offset and the last
	 * ash stop top out at 639.
	 */
	private static int max_progress = 640;
	private static int smoked_cigs;
	private static Timer counters_timer;
	private static Timer sensor_timer;
	private static Timer draw_timer;
	private static Timer state_timer;
	/**
	 * Timer periods in ms for stain drift, smoke frames and the burn state machine.
	 */
	private static int sensor_period_ms = 50;
	private static int draw_period_ms = 200;
	private static int state_period_ms = 600;
	/**
	 * Builders recreated by buildDialogs; their buttons only write throw_answer or
	 * paranoia_answer, which stateRunnable reads and resets on its next tick.
	 */
	static AlertDialog.Builder throw_alert_builder;
	static AlertDialog.Builder paranoia_alert_builder;
	static String throw_answer="";
	/**
	 * Base duration for puff timing: a puff lasts this times a random factor of 2.5 to 3.6, and
	 * the inhale message shows for twice this value.
	 */
	private static int animationDuration_ms = 2400;
	private static int burnDuration_ms;
	static String paranoia_answer="";
	private static int cigarettesPerPack = 20;
	/**
	 * Set by setLang when a reload is asked for and consumed by recreateIfRequested.
	 */
	static boolean recreated;
	/**
	 * Persisted stain descriptions in the form "left top style"; being a set, two identical
	 * strings are stored once.
	 */
	static Set<String> cigaretteSpots;
	/**
	 * Latest accelerometer x value in portrait orientation, 0 in landscape; it drives the stain
	 * drift.
	 */
	private static float tiltValue;
	private static SensorEventListener sensorListener;
	private static Sensor tiltSensor;
	private static SensorManager sensorManager;
	static AlphaAnimation animation;

	/**
	 * Moment of quitting in epoch ms: -2 when nothing was stored yet, -1 after a reset, otherwise
	 * the time the first cigarette was lit or the install time.
	 */
	private static long quit_moment_ms;
	public static SharedPreferences prefs;
	static boolean timersStarted;
	static String lastCigaretteStyle = "";
	/**
	 * Time of the last ACTION_DOWN on the cigarette; a release more than timeout (300 ms) later is
	 * not treated as a tap.
	 */
	private static long touch_down_time;
	private static long timeout = 300L;
	private static float overshoot_strength = 400f;

	static ViewPager viewPager;
	private static AppBarConfiguration appBarConfiguration;
	static RelativeLayout firstCountContainer;
	static TextView firstCountLabel;
	static RelativeLayout secondCountContainer;
	static TextView secondCountLabel;
	static ProgressBar firstProgressBar;
	static ProgressBar secondProgressBar;
	static PagerAdapter pagerAdapter;
	static AdView mAdView;
	static InterstitialAd interAd;
	static TextView supportText;
	static Switch darkModeSwitch;
	static Switch switchNotification;
	public static boolean dark_mode;
	/**
	 * Progress values last used to place the burn and smoke images, so their layout is recomputed
	 * only when progress_ticks changes.
	 */
	private static int lastStep;
	private static int lastProgress;
	public static int alarmRequestCode;
	/**
	 * Number of ash pieces already dropped from the current cigarette; it indexes ashImages and
	 * offsets the underlayer_ash drawable id.
	 */
	private static int ash_visible_count;
	/**
	 * Cycles from 0 to 110 while the cigarette is lit.
	 */
	private static int anim_cursor;
	/**
	 * Cigarette count last drawn into the pack bitmap; -1 forces a redraw.
	 */
	private static int lastIconStep = -1;
	public static NotificationCompat.Builder notificationBuilder;
	static ConsentForm consentForm;
	/**
	 * 0 when the consent location check reports the EEA or unknown and no consent is stored, 1
	 * otherwise or after the consent form was closed.
	 */
	public static int consentStatus;
	/**
	 * Reminder settings, loaded from the activity preferences in onCreate; alarm_minutes defaults
	 * to 60.
	 */
	private static boolean alarm_enabled;
	private static int alarm_minutes;

	public String languageCode = "";
	/**
	 * Iterator over the stain set, kept as a field across restoreStains calls; restoreStains
	 * creates it on first use.
	 */
	Iterator<String> garbageIterator = null;
	/**
	 * Advances through ashParticles in steps of 100 and wraps to 0 at the end of the list.
	 */
	private int ash_index_seek = 0;

	/**
	 * Keys in the activity-private preferences from getPreferences, separate from the default
	 * preferences held in prefs.
	 */
	public static final String nv_garbage="smoquit_nv_garbage";
	public static final String nv_alert="smoquit_nv_alert";
	public static final String nv_alert_value="smoquit_nv_alert_value";
	public static final String nv_lang="smoquit_nv_lang";
	public static final String nv_consent="smoquit_nv_consent";
	public static final String nv_smoked_cigarettes="smoquit_nv_smoked_cigarettes";
	public static final String nv_date_time_stopped_smoking="smoquit_nv_date_time_stopped_smoking";
	public static final String nv_darkmode="smoquit_nv_darkmode";

	/**
	 * The help pager reuses these fragment instances for its six pages.
	 */
	final Fragment firstPageFragment = new FirstPageFragment();
	final Fragment secondPageFragment = new SecondPageFragment();
	final Fragment thirdPageFragment = new ThirdPageFragment();
	final Fragment fourthPageFragment = new FourthPageFragment();
	final Fragment fifthPageFragment = new FifthPageFragment();
	final Fragment sixthPageFragment = new SixthPageFragment();

	public static RelativeLayout cigaretteContainer;
	public static RelativeLayout ashContainer;

	// burn progress ticks at which a piece of ash falls off
	static final int[] ash_stops =
			{35,48,80
					,90,105,123,136
					,164
					,175,185
					,205
					,236
					,278
					,310,350,367
					,382
					,411
					,421
					,445
					,530
					,553,580,603,625,626
					,639};

	/**
	 * One ImageView per ash stop, created in onCreate with the matching ash_piece drawable and
	 * added to ashContainer when its piece falls.
	 */
	final ImageView[] ashImages = new ImageView[MainActivity.ash_stops.length];

	/**
	 * Serves the six fixed help pages; BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the
	 * visible page in the resumed state.
	 */
	private class HelpPagerAdapter extends FragmentPagerAdapter
	{
		public HelpPagerAdapter(FragmentManager fm)
		{
			super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
			Log.e("smoq","creted fragment");
		}

		@Override
		public Fragment getItem(int position)
		{
			Log.e("smoq","fragment pos = " + Integer.toString(position));
			switch (position)
			{
				case 0:
					return firstPageFragment;
				case 1:
					return secondPageFragment;
				case 2:
					return thirdPageFragment;
				case 3:
					return fourthPageFragment;
				case 4:
					return fifthPageFragment;
				case 5:
					return sixthPageFragment;
			}
			// Positions outside 0..5 fall back to the first page.
			return firstPageFragment;
		}

		@Override
		public int getCount()
		{
			return 6;
		}
	}

	/**
	 * Returns a value from 0 to intUpto - 1, or 0 when intUpto is zero or negative, for which
	 * Random.nextInt would throw.
	 */
	public int randomInt(int intUpto)
	{
		Random rn =new Random();
		int answer = 0;
		if(intUpto > 0)
		{
			answer = rn.nextInt(intUpto);
		}
		return answer;
	}

	public int getAlertMins()
	{
		return alarm_minutes;
	}

	/**
	 * Stores the reminder delay in minutes, e.g. 1 hour and 30 minutes gives 90; commit writes
	 * synchronously.
	 */
	public void setAlertMins(int hoursWheel,int minutesWheel)
	{
		alarm_minutes = hoursWheel*60+minutesWheel;
		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
		editor.putInt(nv_alert_value, alarm_minutes);
		editor.commit();
	}

	/**
	 * Applies the saved language again once creation is complete and greets the user with a random
	 * motivation message.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);

		setLang(getPreferences(Context.MODE_PRIVATE).getString(nv_lang,"en"),false,false);

		showRandomMotivation();
	}

	/**
	 * Prepares a fresh cigarette: no ash pieces dropped, the base ash frame shown, and the ash and
	 * style layers visible.
	 */
	public void resetAsh()
	{
		ash_visible_count = 0;
		setImageResourceSafe(ashImage, R.drawable.underlayer_ash_0000,R.drawable.underlayer_ash_0000);
		setAshVisible(View.VISIBLE);
	}

	/**
	 * Changes visibility directly, so it must be called on the UI thread; callers are
	 * stateRunnable, the touch handler and an animation listener.
	 */
	public void setAshVisible(final int visibility)
	{

		ashImage.setVisibility(visibility);
		cigaretteBackground.setVisibility(visibility);

		if(visibility==View.VISIBLE)
		{
			// Only showing the layers resets the cigarette image; hiding leaves the pack bitmap
			// that state -1 draws.
			setImageResourceSafe(cigaretteImage,R.drawable.cigarette_nolit,R.drawable.cigarette_nolit);
		}

	}

	/**
	 * Builds the entrance of a new stain and starts it on the UI thread; all three parts run
	 * together for 800 ms.
	 */
	public void createBounceAnimation(RelativeLayout relativeLayout, ImageView ashView, int left, int top)
	{
		long duration = 800;

		// Four full turns (1440 degrees) unwinding to 0 about the stain's centre.
		RotateAnimation  rotateAnimation = new RotateAnimation(
				1440f, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(new DecelerateInterpolator());
		rotateAnimation.setDuration(duration);

		// Slides in from 3000 px to the right, slowing down.
		TranslateAnimation inAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 3000,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0);
		inAnimation.setInterpolator(new DecelerateInterpolator());
		inAnimation.setDuration(duration);

		// Drops from 1000 px above with a bounce at the end.
		TranslateAnimation outAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, -1000,
				Animation.ABSOLUTE, 0);
		outAnimation.setInterpolator(new BounceInterpolator());
		outAnimation.setDuration(duration);

		final AnimationSet bounceAnimation = new AnimationSet(false);
		bounceAnimation.addAnimation(rotateAnimation);
		bounceAnimation.addAnimation(inAnimation);
		bounceAnimation.addAnimation(outAnimation);
		bounceAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation){}
			@Override
			public void onAnimationEnd(Animation animation)
			{
			}
			@Override
			public void onAnimationRepeat(Animation animation){}

		});
		startImageSet(ashView, bounceAnimation);
	}
	/**
	 * Starts a puff: the container and smoke rock slightly about a random pivot near the lit end
	 * while state 2 lasts.
	 */
	private Runnable puffRunnable = new Runnable ()
	{
		@Override
		public void run ()
		{
			// Pivot in the 307 x 168 units of the cigarette art: x from 225 to 274 and y from 25
			// to 34 after subtracting 25, turned into fractions of the view.
			int x = 250+randomInt(50);
			int y = 50+randomInt(10);

			x -= 25;
			y -= 25;
			float cx=(float)x/307;
			float cy=(float)y/168;

			// Factor from 2.5 to 3.6, so a puff lasts 6000 to 8640 ms and puff_times is 10 to 14
			// state ticks.
			float faktor = 2.5f+(float)randomInt(12)/10f;
			burnDuration_ms = (int)(animationDuration_ms*faktor);
			// Setting state 2 here lets the next state tick see puff_times at its starting value
			// and start the inhale effects.
			cur_st = 2;

			puff_times=burnDuration_ms/state_period_ms;

			float rax = 0.1f;
			float tx = 0.5f;
			float ty = -0.1f;
			RotateAnimation firstAnimation = new RotateAnimation(0, rax,
					Animation.RELATIVE_TO_SELF, cx,
					Animation.RELATIVE_TO_SELF, cy);
			firstAnimation.setDuration((int)(animationDuration_ms*faktor));
			firstAnimation.setInterpolator(new OvershootInterpolator(1300f));

			TranslateAnimation secondAnimation = new TranslateAnimation(
					Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, tx,
					Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, ty);

			// The sliding part starts 600 ms late and lasts 1200 ms less, so it ends together with
			// the rotation.
			secondAnimation.setDuration((int)(animationDuration_ms*faktor)-animationDuration_ms/4-animationDuration_ms/4);
			secondAnimation.setStartOffset(animationDuration_ms/4);
			secondAnimation.setInterpolator(new OvershootInterpolator(1300f));

			final AnimationSet firstSecondAnimation = new AnimationSet(false);
			firstSecondAnimation.addAnimation(firstAnimation);
			firstSecondAnimation.addAnimation(secondAnimation);

			float ax = 0.1f;
			RotateAnimation animation_back = new RotateAnimation(0, -ax,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
			animation_back.setDuration((int)(faktor*animationDuration_ms));
			animation_back.setInterpolator(new OvershootInterpolator(1300f));
			final AnimationSet firstanim = new AnimationSet(false);
			firstanim.addAnimation(animation_back);
			startImageSet(smokeImage, firstanim);
			startLayoutAnimation(cigaretteContainer, firstSecondAnimation);

			// When the rotation ends the state returns to burning; stateRunnable also does this
			// once puff_times runs out.
			firstAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{

				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					cur_st = 1;
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}
			});
		}
	};

	/**
	 * Runs on the sensor timer thread every 50 ms.
	 */
	private Runnable ashDriftRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			moveAshParticles();
		}
	};

	/**
	 * Runs on the counters timer thread every second.
	 */
	private Runnable countersRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			updateCounters();
		}
	};

	/**
	 * Main burn state machine, posted to the UI thread every 600 ms by the state timer; besides
	 * the per-state work it consumes the dialog answers and ends a fully burnt cigarette.
	 */
	private Runnable stateRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// progress_ticks can exceed 639 by up to 2 during a puff before finishCigarette resets
			// it, so the frame offset is capped at 639.
			int cur_progr = progress_ticks;
			if (cur_progr>639)
			{
				cur_progr = 639;
			}

			// Both placements are skipped internally when progress has not changed since the last
			// tick.
			updateSmokePosition();
			updateBurnPosition();
			switch (cur_st)
			{
				// Pack view: once the throw animation has ended, redraw the pack when the number
				// left in it changed.
				case(-1):
				{
					if (cigaretteContainer.getAnimation() == null ||
							cigaretteContainer.getAnimation().hasEnded())
					{
						// Rounds the smoked count up; in state -1 it equals smoked_cigs, e.g. 3
						// stays 3 because 3.9999 truncates to 3.
						int newCigs = (int)(getSmokedCount()+0.9999f);
						int cigarettesPerPack = getCigarettesPerPack();
						// Cigarettes left in the current pack, e.g. 23 smoked at 20 per pack
						// leaves 20 - 3 = 17, and a multiple of 20 shows a full pack of 20.
						int nrCiggsInPack = cigarettesPerPack-newCigs%cigarettesPerPack;
						// Building the pack bitmap decodes several resources, so it is only done
						// when the count changes.
						if(nrCiggsInPack!=lastIconStep)
						{
							setBitmapImage(cigaretteImage,buildPackBitmap(nrCiggsInPack,false),buildPackBitmap(nrCiggsInPack,false));
							lastIconStep = nrCiggsInPack;
						}
						setAshVisible(View.INVISIBLE);
					}
					break;
				}
				// Unlit cigarette: after any running container animation has ended, show the unlit
				// image, start progress at 0 and restore the ash layers.
				case(0):
				{
					if (cigaretteContainer.getAnimation() == null ||
							cigaretteContainer.getAnimation().hasEnded())
					{
						setImageResourceSafe(cigaretteImage,R.drawable.cigarette_nolit,R.drawable.cigarette_nolit);
						progress_ticks = 0;
						resetAsh();
					}
					break;
				}
				// Burning: show the frame for the current progress and advance one tick.
				case(1):
				{
					// the burning cigarette frames are consecutive drawables starting at this id
					setImageResourceSafe(cigaretteImage,R.drawable.cigarette_burning_000+cur_progr, R.drawable.cigarette_burning_000+cur_progr);
					progress_ticks++;
					break;
				}

				// Puff: burns three times faster, e.g. 12 puff ticks advance progress by 36.
				case(2):
				{
					setImageResourceSafe(cigaretteImage,R.drawable.cigarette_burning_000 + cur_progr, R.drawable.cigarette_burning_000 + cur_progr);

					Log.i("Pavel_exception", ("TimerBurnMethod"));

					progress_ticks+=3;

					Log.i("Pavel_exception", "timeRed = "+Integer.toString(puff_times));
					// True only on the first tick of a puff, since puffRunnable has just set
					// puff_times to this quotient; the progress circles flash, the inhale text
					// shows for 4800 ms and the glow fades in.
					if(puff_times==burnDuration_ms/state_period_ms)
					{
						playProgressTransition(firstCountContainer, overshoot_strength);
						playProgressTransition(secondCountContainer, overshoot_strength);
						showMessage(getString(R.string.inhale),animationDuration_ms*2);
						startImageAnimation(burnImage,animation);
					}
					puff_times--;

					// When the puff ticks run out the cigarette goes back to normal burning and
					// the glow animation is cancelled.
					if ( puff_times <= 0)
					{
						cur_st = 1;
						cancelImageAnimation(burnImage, animation);
					}
					break;
				}
			}

			// Throw confirmed: show the loaded interstitial, whose dismiss or failed-show callback
			// finishes the cigarette; without one, finish right away.
			if (throw_answer =="Yes")
			{
				throw_answer = "";

					if (interAd != null)
					{
						if (!MainActivity.this.isFinishing() && !isDestroyed())
						{
							interAd.show(MainActivity.this);
						}

					}
					else {
						MainActivity.cigaretteContainer.clearAnimation();
						finishCigarette();
						Log.d("TAG", "The interstitial ad was not loaded yet");
					}

			}
			else if (throw_answer == "No")
			{
				throw_answer = "";

			}
			// Reset confirmed: zero the count, remove all stains and mark the quit moment as -1 so
			// the next lighting stores a new one, then save all three.
			if(paranoia_answer=="Yes")
			{
				paranoia_answer = "";

				smoked_cigs = 0;
				cur_st = -1;
				cigaretteSpots.clear();
				restoreStains(cigaretteSpots);
				quit_moment_ms = -1;

				SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
				editor.putInt(nv_smoked_cigarettes, smoked_cigs);
				editor.putStringSet(nv_garbage, cigaretteSpots);
				editor.putLong(nv_date_time_stopped_smoking, quit_moment_ms);
				editor.commit();
			}
			// A fully burnt cigarette ends as if thrown away.
			if (progress_ticks >= max_progress)
			{
				finishCigarette();
			}

			// Recorded after all state changes so the touch handler can tell whether this tick saw
			// the current state.
			last_cur_st = cur_st;
		}
	};
	/**
	 * Posted every 200 ms; fades the smoke in over 7 s when burning starts and hides it when
	 * burning stops, comparing with the state of the previous run.
	 */
	private Runnable smokeFrameRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Both burning states keep the smoke; only the transition from any other state starts
			// the fade-in.
			if (cur_st==1||cur_st==2)
			{
				if (last_last_cur_st!=1&&last_last_cur_st!=2)
				{
					AlphaAnimation animation1 = new AlphaAnimation(0.0f,1.0f);
					animation1.setDuration(7000);
					animation1.setInterpolator(new LinearInterpolator());
					animation1.setAnimationListener(new Animation.AnimationListener(){
						@Override public void onAnimationEnd(Animation animation) {
						}
						@Override public void onAnimationRepeat(Animation animation) { }

						@Override
						public void onAnimationStart(Animation animation)
						{
							setSmokeVisible(true);
						}
					});
					startImageAnimation(smokeImage, animation1);
				}
				anim_cursor++;

				if (anim_cursor>110)
				{
					anim_cursor = 0;
				}
			}
			else
			{

				// Only the first frame after leaving the burning states (or the very first frame)
				// hides the smoke; the cast relies on onCreate having set the smoke_animation
				// drawable.
				if (last_last_cur_st == 1 ||last_last_cur_st == 0 || last_last_cur_st == 2||last_last_cur_st==65535)
				{
				smokeImage.setAlpha(0.0f);
				((AnimationDrawable)smokeImage.getDrawable()).stop();
				}
			}
			last_last_cur_st = cur_st;
		}
	};

	/**
	 * Posts startAnimation to the UI thread so timer threads and other callers can start view
	 * animations.
	 */
	private void startImageAnimation(final ImageView imageView, final Animation animation)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				imageView.startAnimation(animation);
			}
		});
	}

	/**
	 * Cancels the given animation on the UI thread.
	 */
	private void cancelImageAnimation(final ImageView imageView, final Animation animation)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				animation.cancel();
			}
		});
	}

	/**
	 * Same as startImageAnimation for an AnimationSet.
	 */
	private void startImageSet(final ImageView imageView, final AnimationSet animationSet)
	{

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				imageView.startAnimation(animationSet);
			}
		});
	}

	/**
	 * Posts an animation of a whole layout, used for the cigarette and ash containers.
	 */
	private void startLayoutAnimation(final RelativeLayout relativeLayout, final Animation animation)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				relativeLayout.startAnimation(animation);
			}
		});
	}

	/**
	 * Posts a TextView animation, used for the fade-in and fade-out of the support message.
	 */
	private void startTextAnimation(final TextView textView, final Animation animation)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				textView.startAnimation(animation);
			}
		});
	}

	/**
	 * Clears a layout on the UI thread, e.g. the ash pieces after a cigarette ends.
	 */
	private void removeAllViewsOnUi(final RelativeLayout relativeLayout)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				relativeLayout.removeAllViews();
			}
		});
	}

	// flashes both progress circles to the "inhale" drawable and back
	private void playProgressTransition(RelativeLayout container, float strength)
	{
		// Each bar's drawable is the two-layer TransitionDrawable set up in onCreate, so the cast
		// holds; the fade lasts animationDuration_ms (2400 ms).
		final TransitionDrawable firstDrawable = (TransitionDrawable) firstProgressBar.getProgressDrawable();
		if (firstDrawable != null)
		{
			firstDrawable.startTransition(animationDuration_ms);
			// 200 ms after the first fade ends the transition is restarted and reversed, returning
			// the circle to its normal layer.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					firstDrawable.startTransition(animationDuration_ms);
					firstDrawable.reverseTransition(animationDuration_ms);
				}
			}, animationDuration_ms + 200);
		}
		final TransitionDrawable secondDrawable = (TransitionDrawable) secondProgressBar.getProgressDrawable();
		if (secondDrawable != null)
		{
			secondDrawable.startTransition(animationDuration_ms);
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					secondDrawable.startTransition(animationDuration_ms);
					secondDrawable.reverseTransition(animationDuration_ms);
				}
			}, animationDuration_ms + 200);
		}
	}

	/**
	 * Ends the current cigarette; it does nothing unless one is lit (state 1 or 2), so a second
	 * call after the state became -1 has no effect.
	 */
	public void finishCigarette()
	{
		// Leaving the lit states first means the next state tick already draws the pack.
		if (cur_st > 0)
		{
			cur_st = -1;
			progress_ticks=0;

			if (cigaretteContainer.getAnimation()!=null)
			{
				cigaretteContainer.getAnimation().cancel();
			}
			if (burnImage.getAnimation()!=null)
			{
				burnImage.getAnimation().cancel();
			}
			if (smokeImage.getAnimation()!=null)
			{
				smokeImage.getAnimation().cancel();
			}

			// The burnt cigarette counts as one whole cigarette; the fraction from getSmokedCount
			// is dropped with progress reset to 0.
			smoked_cigs++;


			// Throws the cigarette container off screen while the stain is added.
			createSmokeClearAnimation();
			// Stain position keeps a margin of 10 px and room for the stain art: with a root width
			// of 1080, maxVW is 890, so left runs from 10 to 899.
			int vw = rootContainer.getWidth();
			int vh = rootContainer.getHeight();
			int minVW = 10;
			int maxVW = vw-180-10;
			int W = randomInt(maxVW)+minVW;
			int minVH = 10;
			int maxVH = vh-100-10;
			int H = randomInt(maxVH)+minVH;
			// Style 0 to 4 picks one of the stain drawables starting at j000.
			int imageStyle = randomInt(5);
			// Same "left top style" format that restoreStains and addStain parse, e.g. "412 1033
			// 3".
			String newStain = Integer.toString(W)+" "+Integer.toString(H)+" "+Integer.toString(imageStyle);
			cigaretteSpots.add(newStain);
			addStain(newStain);
			removeAllViewsOnUi(ashContainer);
			showRandomMotivation();

			// Count and stains are saved on every finished cigarette so they survive a restart.
			SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
			editor.putInt(nv_smoked_cigarettes, smoked_cigs);
			editor.putStringSet(nv_garbage, cigaretteSpots);
			editor.commit();
			// With reminders on, a one-shot wake-up alarm fires the NotificationPublisher
			// broadcast after the chosen delay, e.g. 90 minutes is 5,400,000 ms later.
			if(alarm_enabled)
			{
				long time_diff = alarm_minutes * 60 * 1000;
				Intent alarmIntent = new Intent(appContext.getApplicationContext(), NotificationPublisher.class);
				alarmIntent.putExtra(NotificationPublisher.NOTIFICATION_ID_KEY, 1);
				alarmIntent.putExtra(NotificationPublisher.NOTIFICATION_EXTRA, notificationBuilder.build());
				// The same request code with FLAG_UPDATE_CURRENT gives the same PendingIntent, so
				// a new alarm replaces any pending one instead of adding another.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						appContext, MainActivity.alarmRequestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
				AlarmManager alarmManager = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time_diff , pendingIntent);
			}
		}
	}

	/**
	 * Composes the pack icon showing how many cigarettes are left: background, midground, the
	 * cigarettes in the chosen style, then the foreground on top.
	 */
	public Bitmap buildPackBitmap(int nrCiggsInPack,boolean userMonetization)
	{
		// inScaled false keeps the art at source pixels so the fixed offsets below line up, and
		// inMutable lets the background bitmap serve as the canvas.
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT )
		{
			options.inScaled = false;
			options.inMutable = true;
		}
		int cigstyle = -1;
		String cigarette_style;
		if(!userMonetization)
		{
			cigarette_style=MainActivity.prefs.getString("cig_style","classic");
		}
		else
		{
			cigarette_style="classic";
		}
		// Unknown style names leave cigstyle at -1, which keeps the classic drawable.
		switch(cigarette_style)
		{
			case "classic":cigstyle=0;break;
			case "white":cigstyle=1;break;
			case "golden":cigstyle=2;break;
			case "red hot":cigstyle=3;break;
			case "cool blue":cigstyle=4;break;
			case "eco":cigstyle=5;break;
		}
		int packBackResID = R.drawable.pack_cig_style000;
		switch(cigstyle)
		{
			case 0:packBackResID=R.drawable.pack_cig_style000;break;
			case 1:packBackResID=R.drawable.pack_cig_style001;break;
			case 2:packBackResID=R.drawable.pack_cig_style002;break;
			case 3:packBackResID=R.drawable.pack_cig_style003;break;
			case 4:packBackResID=R.drawable.pack_cig_style004;break;
			case 5:packBackResID=R.drawable.pack_cig_style005;break;
		}

		// The returned bitmap is the background itself with the other layers drawn onto it.
		Bitmap packBackground = BitmapFactory.decodeResource(getResources(), R.drawable.pack_bkground, options);
		Bitmap packForeground = BitmapFactory.decodeResource(getResources(), R.drawable.pack_foreground, options);
		Bitmap packMidground = BitmapFactory.decodeResource(getResources(), R.drawable.pack_midground, options);
		Bitmap upCigarette = BitmapFactory.decodeResource(getResources(), packBackResID, options);
		Bitmap downCigarette = BitmapFactory.decodeResource(getResources(), packBackResID, options);
		Canvas canvas = new Canvas(packBackground);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawBitmap(packMidground, 0.0f, 0.0f, paint);
		int cigsPerPack=MainActivity.getCigarettesPerPack();
		// Maps 0 or a full multiple of the pack size to a full pack, e.g. 0 or 20 gives 20 and 17
		// stays 17.
		nrCiggsInPack = nrCiggsInPack%cigsPerPack!=0?nrCiggsInPack%cigsPerPack:cigsPerPack;

		// first ten cigarettes in the upper row, the rest in the lower row
		for(int cigIndex=0;cigIndex<cigsPerPack;cigIndex++)
		{
			// Only the first nrCiggsInPack slots are drawn.
			if(cigIndex+1<=nrCiggsInPack)
			{
				// Upper row: each cigarette shifts 13 px right and 3.2 px down, e.g. the fourth
				// sits at (39, 9.6).
				if(cigIndex+1<=10)
				{
					float x = 13f*cigIndex;
					float y = cigIndex * 3.2f;
					canvas.drawBitmap(upCigarette, x, y, paint);
				}
				else
				{
					// Lower row: shifted 24 px left and 4 px down, e.g. the 13th sits at (15,
					// 13.6).
					float x = 13f*(cigIndex-10)-24f;
					float y = (cigIndex-10) * 3.2f+4f;
					canvas.drawBitmap(downCigarette, x, y, paint);
				}
			}
		}
		// The foreground is drawn last so it covers the lower part of the cigarettes.
		canvas.drawBitmap(packForeground, 0.0f, 0.0f, paint);
		return packBackground;
	}

	/**
	 * Shown only while fewer than 25 cigarettes are counted; the selector picks one of three texts
	 * or, for 3, an empty one that showMessage ignores.
	 */
	public void showRandomMotivation()
	{
		int selector = randomInt(4);
		if (smoked_cigs<25)
		{
			String message = "";
			switch (selector)
			{
				case 0: message = getString(R.string.mot1);break;

				case 1: message = getString(R.string.mot2);break;

				case 2: message = getString(R.string.mot3);break;

			}
			showMessage(message, 10000);
		}
	}

	/**
	 * Fades the support text in over 300 ms, keeps it for timeout ms, then fades it out and
	 * removes it from the layout; empty text or 25 and more cigarettes show nothing.
	 */
	private void showMessage(final String message, final int timeout)
	{
		if (smoked_cigs<25&&message.length()>0)
		{
			AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
			animation1.setDuration(300);
			animation1.setInterpolator(new LinearInterpolator());
			animation1.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					supportText.setAlpha(1.0f);
					supportText.setVisibility(View.VISIBLE);
					setTextSafe(supportText,message);
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// The hold starts when the fade-in ends, e.g. a 10000 ms timeout shows the
					// text for about 10.6 s in all.
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
							animation1.setDuration(300);
							animation1.setInterpolator(new LinearInterpolator());
							animation1.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationStart(Animation animation)
								{
								}

								@Override
								public void onAnimationEnd(Animation animation)
								{
									// GONE after the fade-out releases the space the text took.
									supportText.setAlpha(0.0f);
									supportText.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationRepeat(Animation animation)
								{
								}
							});
							startTextAnimation(supportText, animation1);
						}
					}, timeout);
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
			});
			startTextAnimation(supportText, animation1);
		}
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		return NavigationUI.navigateUp(Navigation.findNavController(this,R.id.nav_host_fragment),appBarConfiguration) || super.onSupportNavigateUp();
	}

	/**
	 * Builds the label under the time counter from the next smaller unit, e.g. for 2 days and 5
	 * hours it is called with unit 3 and yields "5 hours"; singular when the value is exactly 1.
	 */
	public String formatElapsedUnit(int unit, int years, int months, int days, int hours, int minutes, int seconds)
	{
		String to_return = "";
		switch (unit)
		{

			// Years are never the smaller unit, and 6 (after seconds) has nothing to show, so both
			// give an empty label.
			case 0:
			{
			break;
			}
			case 1:
			{
				to_return = Integer.toString(months) +
						" " +
						(months==1?getString(R.string.month):getString(R.string.months));
				break;
			}
			case 2:
			{
				to_return = Integer.toString(days) +
						" " +
						(days==1?getString(R.string.day):getString(R.string.days));
				break;
			}
			case 3:
			{
				to_return = Integer.toString(hours) +
						" " +
						(hours==1?getString(R.string.hour):getString(R.string.hours));
				break;
			}
			case 4:
			{
				to_return = Integer.toString(minutes) +
						" " +
						(minutes==1?getString(R.string.minute):getString(R.string.minutes));
				break;
			}
			case 5:
			{
				to_return = Integer.toString(seconds) +
						" " +
						(seconds==1?getString(R.string.second):getString(R.string.seconds));
				break;
			}
			case 6:
			{
				break;
			}


			// Any other unit, e.g. -1, shows "---".
			default:to_return = "---";
			}
		return to_return;
	}


	/**
	 * Builds the main time value from the leading unit, e.g. unit 2 with 2 days gives "2 days".
	 */
	public String formatElapsedText(int unit,int years, int months, int days, int hours, int minutes, int seconds)
	{
		String to_return="";
		switch (unit)
		{
			case 0:
			{
				to_return = Integer.toString(years) +
						" " +
						(years==1?getString(R.string.year):getString(R.string.years));
				break;
			}
			case 1:
			{
				to_return = Integer.toString(months) +
						" " +
						(months==1?getString(R.string.month):getString(R.string.months));
				break;
			}
			case 2:
			{
				to_return = Integer.toString(days) +
						" " +
						(days==1?getString(R.string.day):getString(R.string.days));
				break;
			}
			case 3:
			{
				to_return = Integer.toString(hours) +
						" " +
						(hours==1?getString(R.string.hour):getString(R.string.hours));
				break;
			}
			case 4:
			{
				to_return = Integer.toString(minutes) +
						" " +
						(minutes==1?getString(R.string.minute):getString(R.string.minutes));
				break;
			}
			case 5:
			{
				to_return = Integer.toString(seconds) +
						" " +
						(seconds==1?getString(R.string.second):getString(R.string.seconds));
				break;
			}


			// Unit -1, when every part is zero, shows "0 seconds".
			default:to_return = "0 " +getString(R.string.seconds);
		}
		return to_return;
	}

	// returns {first non-zero unit, next unit to show, years, months, days, hours, minutes, seconds}
	private static float[] toTimeParts(float years, float months, float days, float hours, float minutes, float seconds)
	{
		// Scans from years down to seconds for the first part above zero; if none is found primo
		// becomes -1.
		float[] times=new float[]{years,months,days,hours,minutes,seconds};
		int primo = 0;
		int secundo;
		while (true)
		{
			secundo = -1;
			if (primo >= 6)
			{
				primo = -1;
				break;
			}
			if(times[primo]>0)
			{
				secundo = primo+1;
				break;
			}
			primo++;
		}
		// The first non-zero part after primo replaces secundo; if none follows, secundo stays
		// primo + 1, e.g. 1 month 0 days 4 hours gives {1, 3, ...} and exactly 2 days gives {2, 3,
		// ...}.
		int next = primo+1;
		for (int i = next;i < 6;i++)
		{
			if(times[i]>0)
			{
				secundo = i;
				break;
			}
		}
		// With every part zero, primo and secundo are both -1, so the next unit becomes 0.
		int other = primo<secundo?secundo:next;
		float to_return[]={primo,other,years,months,days,hours,minutes,seconds};
		return to_return;
	}

	/**
	 * Places the burning-tip glow along the cigarette: in the 307 x 168 art units it moves from x
	 * 43 to 183 and from y 123 to 58 as progress goes from 0 to 639.
	 */
	private void updateBurnPosition()
	{
		if(lastStep!=progress_ticks)
		{
			RelativeLayout.LayoutParams changeRelativePosition = (RelativeLayout.LayoutParams) burnImage.getLayoutParams();
			// Example: progress 320 gives a fraction of about 0.5, so x is about 113 units, or
			// about 226 px on a 614 px wide image before subtracting 80 % of the glow width.
			float burnFraction = progress_ticks/639f;
			int left = (int)((43f+140f*burnFraction)*cigaretteImage.getWidth()/307)-burnImage.getWidth()*8/10;
			int top = (int)((123f-65f*(burnFraction))*cigaretteImage.getHeight()/168)-smokeImage.getHeight();
			changeRelativePosition.leftMargin = left;
			changeRelativePosition.topMargin = top;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				changeRelativePosition.setMarginStart(left);
			}
			setLayoutParamsOnUi(burnImage, changeRelativePosition);
		}
		lastStep = progress_ticks;
	}
	/**
	 * Same mapping for the smoke image, running from x 40 to 183 and placed 20 px higher, so the
	 * smoke rises above the glow.
	 */
	private void updateSmokePosition()
	{
		if(lastProgress!=progress_ticks)
		{
			RelativeLayout.LayoutParams changeRelativePosition = (RelativeLayout.LayoutParams) smokeImage.getLayoutParams();
			float burnFraction = progress_ticks/639f;
			int left = (int)((40.0f+143*burnFraction)*cigaretteImage.getWidth()/307)-smokeImage.getWidth()*8/10;
			int top = (int)((123.0f-65f*(burnFraction))*cigaretteImage.getHeight()/168)-smokeImage.getHeight()-20;
			changeRelativePosition.leftMargin = left;
			changeRelativePosition.topMargin = top;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				changeRelativePosition.setMarginStart(left);
			}
			setLayoutParamsOnUi(smokeImage, changeRelativePosition);
		}
		lastProgress = progress_ticks;
	}

	/**
	 * Runs every 50 ms on the sensor timer thread and updates each stain's speed from the current
	 * tilt before moving it.
	 */
	private void moveAshParticles()
	{
		if(ashParticles!=null)
		{
			int start_index = ash_index_seek;
			int fin_index;

			// The seek index wraps to 0 once it has reached the end of the list.
			if(start_index==ashParticles.size())
			{
				ash_index_seek = 0;
			}
			fin_index = ash_index_seek + 100;

			if(fin_index>=ashParticles.size())
			{
				fin_index = ashParticles.size();
			}

			// The UI thread adds and clears stains while this loop runs.
			synchronized (ashParticles)
			{
				for (int i = 0; i<ashParticles.size();i++)
				{
					ViewScale particle = ashParticles.get(i);
					if(particle!=null)
					{
						// The tilt adds speed and a friction of 3 pulls it back to 0: with tilt 2
						// from rest the speed goes 0, -3, -6, -9; with tilt 1 or less it stays 0.
						particle.scale -= MainActivity.tiltValue * 3;
						if(particle.scale>3)
						{
							particle.scale-=3;
						}
						else if(particle.scale<-3)
						{
							particle.scale+=3;
						}
						else
						{
							particle.scale=0;
						}
						// Writes back the particle object returned by moveAshParticle, which is
						// the same instance with possibly zeroed speed.
						ashParticles.set(i, moveAshParticle(particle));
					}
				}
			}
			ash_index_seek = fin_index;
		}
	}

	/**
	 * Moves one stain sideways by its speed, scaled so that stains lower on the screen move more,
	 * and stops it at edge limits that narrow towards the top.
	 */
	private ViewScale moveAshParticle(ViewScale particle)
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)particle.image.getLayoutParams();
		// Example: root height 1800 with the stain at top 1700 gives 10/110, so speed -30 moves
		// about -2.7 px; at top 100 the same speed moves only about -0.18 px.
		float move = (float)(particle.scale*(10.0/(rootContainer.getMeasuredHeight()+10-params.topMargin)));
		// stains near the top are kept further away from the side edges
		float sideLimit = (rootContainer.getWidth()/2.0f)*(rootContainer.getHeight()-params.topMargin)/(rootContainer.getHeight()*4);

		// Moves of 0.1 px or less are skipped, so slow stains do not request a new layout every
		// tick.
		if (move>0.1f||move<-0.1f)
		{
			if(params.leftMargin+move>sideLimit
					&&
					params.leftMargin+particle.image.getWidth()+move<rootContainer.getWidth()-sideLimit)
			{

				params.leftMargin = (int)(params.leftMargin + move);
			}
			else
			{
				// Hitting a limit stops the stain and places it 1 px inside the limit.
				particle.scale=0;
				if(params.leftMargin+move<=sideLimit)
				{
					params.leftMargin = (int)sideLimit+1;
				}
				if(params.leftMargin+particle.image.getWidth()+move>=rootContainer.getWidth()-sideLimit)
				{
					params.leftMargin = (int)(rootContainer.getWidth()-sideLimit-particle.image.getWidth())-1;
				}
			}
			setLayoutParamsOnUi(particle.image, params);
		}

		return particle;
	}

	/**
	 * Reads the current text on the calling thread and posts an update only when it differs,
	 * keeping repeated timer ticks from flooding the UI thread.
	 */
	private void setTextSafe(final TextView view, final String text)
	{
		if(!text.equals(view.getText()))
		{
			runOnUiThread(new TextUpdateRunnable(this,text,view));
		}
	}

	/**
	 * stateRunnable touches views directly, so every state tick is posted to the UI thread.
	 */
	private void postStateUpdate()
	{
		runOnUiThread(stateRunnable);
	}

	/**
	 * Refreshes both counters from the default preferences (units1 defaults to cigarettes, units2
	 * to time) and swaps the style background when the cigarette style changes.
	 */
	private void updateCounters()
	{
		// Valid unit codes are "cig", "pks", "svg" and "tim"; any other value goes to the fallback
		// in updateUnitDisplay.
		String countUnit1 = prefs.getString("units1", "cig");
		String countUnit2 = prefs.getString("units2", "tim");
		updateUnitDisplay(countUnit1, firstCountText, firstCountLabel,firstProgressBar);
		updateUnitDisplay(countUnit2, secondCountText, secondCountLabel,secondProgressBar);
		String cigarette_style = MainActivity.prefs.getString("cig_style","classic");
		// setImageResourceSafe skips the image change when the same drawable is already shown.
		if(lastCigaretteStyle!=cigarette_style)
		{
			int cigstyle = -1;
			switch(cigarette_style)
			{
				case "classic":cigstyle=0;break;
				case "white":cigstyle=1;break;
				case "golden":cigstyle=2;break;
				case "red hot":cigstyle=3;break;
				case "cool blue":cigstyle=4;break;
				case "eco":cigstyle=5;break;
			}
			int styleResID = R.drawable.style000;
			switch(cigstyle)
			{
				case 0:styleResID=R.drawable.style000;break;
				case 1:styleResID=R.drawable.style001;break;
				case 2:styleResID=R.drawable.style002;break;
				case 3:styleResID=R.drawable.style003;break;
				case 4:styleResID=R.drawable.style004;break;
				case 5:styleResID=R.drawable.style005;break;
			}

			setImageResourceSafe(cigaretteBackground, styleResID, styleResID);
		}
		lastCigaretteStyle = cigarette_style;
	}

	/**
	 * Fills one counter circle: value text, label and progress, each with the rounding scale of
	 * getCigaretteScale or getUnitStep.
	 */
	private void updateUnitDisplay(String unitString,TextView valueText,TextView labelText,ProgressBar progressBar)
	{
		String actual_string;
		// Cigarettes: progress includes the burnt part, e.g. 3.5 smoked against a scale of 5 shows
		// 70 %.
		if (unitString.equals("cig"))
		{
			setTextSafe(labelText, smoked_cigs == 1 ? getString(R.string.cigarette) : getString(R.string.cigarettes));
			setTextSafe(valueText, Integer.toString(smoked_cigs));

			int unit_multiple = getCigaretteScale(getSmokedCount());
			setProgressSafe(progressBar, (int) (getSmokedCount() * 100 / unit_multiple));
		}
		else if (unitString.equals("pks"))
		{
			// Whole packs only, by integer division: 45 cigarettes at 20 per pack is 2 packs,
			// scale 5, so 40 %.
			setTextSafe(labelText,getString(smoked_cigs/cigarettesPerPack == 1 ? R.string.packofcig : R.string.packsofcigs));
			int unit_multiple = getCigaretteScale(smoked_cigs/cigarettesPerPack);
			setProgressSafe(progressBar,smoked_cigs/cigarettesPerPack*100/unit_multiple);
			actual_string = Integer.toString(smoked_cigs/cigarettesPerPack);

			setTextSafe(valueText, actual_string);
		}

		else if (unitString.equals("svg"))
		{
			String currency = MainActivity.prefs.getString("currency", "(configure your currency)");
			String packCost = MainActivity.prefs.getString("pack_cost", "(configure pack cost)");
			// The default placeholder strings contain "(configure", which marks an unset currency
			// or price.
			setTextSafe(labelText,currency.contains("(configure") ? getString(R.string.configcurrency) : currency+" "+getString(R.string.saved));
			if (packCost.contains("(configure"))
			{
				setTextSafe(valueText,"---");
			}
			else
			{
				float cost = -1;
				try
				{
					cost = Float.parseFloat(packCost);

				}
				catch(Exception e)
				{

				}
				// A cost that does not parse or is not positive shows "---".
				if (cost>0)
				{
					NumberFormat nf = NumberFormat.getNumberInstance();
					nf.setMaximumFractionDigits(4);
					// The cost cancels out, so progress equals smoked*100/scale: 30 cigarettes at
					// 6.0 per pack of 20 shows 9 saved and 30 against 50 gives 60 %.
					float unit_multiple = getCigaretteScale(smoked_cigs)*cost;
					setProgressSafe(progressBar,(int)(smoked_cigs*cost/cigarettesPerPack*100/(unit_multiple/cigarettesPerPack)));
					actual_string = nf.format((smoked_cigs*cost/cigarettesPerPack));
					setTextSafe(valueText, actual_string);
				}
				else
				{
					setTextSafe(valueText,"---");
				}
			}

		}
		else if (unitString.equals("tim"))
		{

			// Time since quitting, split the same way as getTimeSinceQuit; without a stored quit
			// moment it shows 0 seconds and an empty circle.
			if(quit_moment_ms>0)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
				Date apart= new Date(quit_moment_ms);
				Date now = new Date();
				// Relies on the UTC default time zone set in onCreate so the formatted difference
				// starts at 1970-01-01 00:00:00.
				long difference = now.getTime()-apart.getTime();
				String diff_string = sdf.format(new Date(difference));
				String[] diff_arr = diff_string.split(":");
				int years = (Integer.parseInt(diff_arr[0])-1970);
				int months = (Integer.parseInt(diff_arr[1])-1);
				int days = (Integer.parseInt(diff_arr[2])-1);
				int hours = Integer.parseInt(diff_arr[3]);
				int minutes = Integer.parseInt(diff_arr[4]);
				int seconds = Integer.parseInt(diff_arr[5]);
				float to_return[]=toTimeParts(years,months,days,hours,minutes,seconds);
				int unit = (int)to_return[0];
				int nextUnit = (int)to_return[1];
				int unit_step = MainActivity.getUnitStep(unit,to_return[2],to_return[3],to_return[4],to_return[5],to_return[6],to_return[7]);
				float elapsed_unit_value = MainActivity.getElapsedUnitValue(unit,to_return[2],to_return[3],to_return[4],to_return[5],to_return[6],to_return[7]);
				// Leading unit against the top of its band, e.g. 3.5 days against a step of 5
				// gives 70 %.
				int progress = (int) ((elapsed_unit_value*100)/unit_step);
				setProgressSafe(progressBar,progress);
				setTextSafe(valueText,formatElapsedText(unit,years,months,days,hours,minutes,seconds));
				// The label uses the next unit from toTimeParts, so the display reads like "2
				// days" over "5 hours".
				setTextSafe(labelText,formatElapsedUnit(nextUnit,years,months,days,hours,minutes,seconds));
			}
			else
			{
				setTextSafe(valueText, "0 "+getString(R.string.seconds));
				setTextSafe(labelText,getString(R.string.lfvc));
				setProgressSafe(progressBar,0);

			}
		}
		else
		{
			// Unknown unit codes show the cigarette count and store "cigarettes" under units1 in
			// the activity-private preferences.
			setTextSafe(labelText, smoked_cigs == 1 ? getString(R.string.cigarette) : getString(R.string.cigarettes));
			setTextSafe(valueText, Integer.toString(smoked_cigs));

			SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
			editor.putString("units1", "cigarettes");
			editor.commit();
		}
	}

	/**
	 * Reads the current progress on the calling thread and posts setProgress only when the value
	 * changes; a null bar is ignored.
	 */
	private void setProgressSafe(final ProgressBar progressBar, final int progress)
	{
		if(progressBar!=null)
			if(progressBar.getProgress()!=progress)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						progressBar.setProgress(progress);
					}
				});
			}
	}

	/**
	 * Works on the view directly and so must run on the UI thread; showing also starts the frame
	 * animation, hiding only sets the alpha.
	 */
	private void setSmokeVisible(boolean wantImageVisible)
	{
		if(wantImageVisible)
		{
			smokeImage.setAlpha(1.0f);
			((AnimationDrawable)smokeImage.getDrawable()).start();
		}
		else
		{
			smokeImage.setAlpha(0.0f);
		}
	}

	/**
	 * Opens the app's store page through the market scheme and falls back to the web store page
	 * when no app handles that scheme.
	 */
	public static void openPlayStore()
	{
			Uri marketUri = Uri.parse("market://details?id=" + appContext.getPackageName());
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			try
			{
				appContext.startActivity(marketIntent);
			}
			catch (ActivityNotFoundException e1)
			{
				appContext.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + appContext.getPackageName())));
			}
	}

	// the content description caches the current resource id to skip redundant updates
	private void setImageResourceSafe(final ImageView imageView, final int setID, final int otherID)
	{
		// The resource id is compared as text with the content description, so the image is only
		// replaced when a different id is requested; setID is used from API 18, otherID below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			String setString = Integer.toString(setID);
			CharSequence description = imageView.getContentDescription();
			if(description==null || !setString.equals(description))
			{

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						imageView.setImageResource(setID);
						imageView.setContentDescription(Integer.toString(setID));
					}
				});
			}
		}
		else
		{
			if(imageView.getContentDescription() == null || imageView.getContentDescription() != Integer.toString(otherID))
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						imageView.setImageResource(otherID);
						imageView.setContentDescription(Integer.toString(otherID));
					}
				});
			}
		}
	}

	/**
	 * Applies stain drawables j000 + style to each view in one UI-thread pass; both lists must
	 * have the same length and matching order.
	 */
	private void setStyleImages(final List<ImageView> lst_image_view, final List<Integer> lst_style)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					for (int i =0;i<lst_image_view.size();i++)
					{
						// Stain styles are offsets from j000, e.g. style 3 gives j000 + 3.
						Integer styleID = R.drawable.j000 + lst_style.get(i);
						String discString = Integer.toString(styleID);
						if(!discString.equals(lst_image_view.get(i).getContentDescription()))
						{
							lst_image_view.get(i).setImageResource(styleID);
							lst_image_view.get(i).setContentDescription(Integer.toString(styleID));
						}
					}
				}
			});
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					for (int i =0;i<lst_image_view.size();i++)
					{
						Integer styleID = R.drawable.j000 + lst_style.get(i);
						if(lst_image_view.get(i).getContentDescription() != Integer.toString(styleID))
						{
							lst_image_view.get(i).setImageResource(styleID);
							lst_image_view.get(i).setContentDescription(Integer.toString(styleID));
						}
					}
				}
			});
		}
	}

	/**
	 * Sets the bitmap directly, so it must run on the UI thread; its caller is stateRunnable,
	 * which runs there.
	 */
	private void setBitmapImage(ImageView imageView, final Bitmap bitmap , final Bitmap otherBitmap)
	{
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * Applies the layout parameters of many views in one UI-thread post; index i of each list
	 * belongs together.
	 */
	private void setLayoutParamsList(final List<ImageView> lst_image_view, final List<RelativeLayout.LayoutParams> lst_lp)
	{

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				for (int i =0;i<lst_image_view.size();i++)
				{
					lst_image_view.get(i).setLayoutParams(lst_lp.get(i));
				}
			}
		});

	}

	/**
	 * Posts a layout change for one view to the UI thread.
	 */
	private void setLayoutParamsOnUi(final ImageView view, final RelativeLayout.LayoutParams lp)
	{
		runOnUiThread(new Runnable()
		{
	    	@Override
    		public void run()
    		{
		    	view.setLayoutParams(lp);
    		}
		});
	}

	/**
	 * Switches the app language by setting the default Locale and updating the base context's
	 * resource configuration; saveIt stores the code under nv_lang and reload recreates the
	 * activity.
	 */
	public void setLang(String lang,boolean saveIt,boolean reload)
	{
		languageCode = lang;
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			config.setLocale(locale);
		}
		// updateConfiguration affects strings loaded after this call, which is why onCreate calls
		// this method before inflating the layout.
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

		if (saveIt)
		{
			SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
			editor.putString(nv_lang,lang);
			editor.commit();
		}

		if (reload)
		{
			recreated = true;
			recreateIfRequested();
		}
	}

	/**
	 * Back first closes the help pager, then the drawer, and only then leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		if(viewPager.getVisibility()==View.VISIBLE)
		{
			viewPager.setVisibility(View.GONE);
		}
		else if(drawerLayout.isDrawerOpen(Gravity.LEFT))
		{
			drawerLayout.closeDrawer(Gravity.LEFT);
		}
		else
		{
			super.onBackPressed();
		}
	}
	/**
	 * Recreates the activity once per request, clearing the flag first.
	 */
	private void recreateIfRequested()
	{
		if (recreated)
		{
			recreated = false;
			recreate();
		}
	}

	private void createNotificationChannel()
	{
		// NotificationChannel exists only on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The channel uses NotificationPublisher's constants for its id and name; it must
			// exist before notifications are posted on API 26 and later.
			String channelName = NotificationPublisher.NOTIFICATION_EXTRA;
			NotificationChannel channel = new NotificationChannel(NotificationPublisher.CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("smoquit_channel");
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Sets up statics, language, theme, notifications, sensors, ads, consent, views and saved
	 * state, then installs the input handlers and finally starts the four timers.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned first, because later steps and the static helpers use appContext and instance.
		appContext = this;
		instance = this;
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		// The language is applied before super.onCreate and setContentView so the inflated views
		// use its strings.
		setLang(preferences.getString(nv_lang, "en"),false,false);

		super.onCreate(savedInstanceState);
		recreated = false;
		dark_mode = preferences.getBoolean(nv_darkmode, false);
		// The theme has to be set before setContentView to take effect.
		setTheme(dark_mode ? R.style.AppThemeDark : R.style.AppTheme);
		setContentView(R.layout.activity_main);
		drawerLayout = findViewById(R.id.drawer_layout);

		NavigationView navigationView = findViewById(R.id.nav_view);
		appBarConfiguration = new AppBarConfiguration.Builder(
				R.id.nav_home)
				.setOpenableLayout(drawerLayout)
				.build();

		NavController navController = Navigation.findNavController(this,R.id.nav_host_fragment);
		NavigationUI.setupActionBarWithNavController(this,navController,appBarConfiguration);
		NavigationUI.setupWithNavController(navigationView,navController);


		// Both drawer items carry an action view holding a switch with the same id, so each switch
		// is looked up inside its own action view.
		Menu m = navigationView.getMenu();
		MenuItem menuItem = m.findItem(R.id.nav_alert);
		View view = menuItem.getActionView();
		switchNotification = view.findViewById(R.id.switch_reminder);
		MenuItem menuItemD = m.findItem(R.id.nav_darkmode);
		View viewD = menuItemD.getActionView();
		darkModeSwitch = viewD.findViewById(R.id.switch_reminder);

		{
			// The reminder notification is built once and kept in notificationBuilder;
			// finishCigarette builds the Notification from it for each alarm.
			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			createNotificationChannel();

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext, NotificationPublisher.CHANNEL_ID)
					.setSmallIcon(R.drawable.my_icon_small)
					.setContentTitle(getString(R.string.notificationtitle))
					.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			mBuilder.setAutoCancel(true);
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(getString(R.string.notificationmessage));

			mBuilder.setStyle(bigTextStyle);
			mBuilder.setSound(alarmSound);

			Random generator = new Random();
			// Random request code from 0 to 39998 for the content intent, which reopens
			// MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
			int alarmIntentRandom = generator.nextInt(39999);
			Intent notificationIntent = new Intent(appContext.getApplicationContext(), MainActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			PendingIntent pendingIntent = PendingIntent.getActivity(appContext,
					alarmIntentRandom, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			mBuilder.setContentIntent(pendingIntent);
			notificationBuilder = mBuilder;
		}
		NotificationManagerCompat.from(appContext);

		// The tilt listener is only created when an accelerometer exists; onResume registers it
		// and onPause unregisters it.
		sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		if (MainActivity.sensorManager != null) {
			tiltSensor = MainActivity.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		} else {
			tiltSensor = null;
		}
		if (tiltSensor != null) {
			sensorListener = new SensorEventListener() {
				@Override
				public void onSensorChanged(SensorEvent event) {
					// values[0] is the acceleration along the screen's x axis in m/s²; landscape
					// orientation disables the drift.
					tiltValue = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? event.values[0] : 0;
				}
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}
			};
		}

		// Ad requests are limited to G-rated content and tagged for child-directed treatment
		// before the SDK is initialised and muted.
		RequestConfiguration.Builder requestConfiguration
				= new RequestConfiguration.Builder()
				.setMaxAdContentRating("G");
		requestConfiguration.setTagForChildDirectedTreatment(1);
		MobileAds.setRequestConfiguration(requestConfiguration.build());


		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override public void onInitializationComplete(InitializationStatus ib) {}
		});
		MobileAds.setAppMuted(true);

		AdRequest adRequest = new AdRequest.Builder().build();

		// Loads an interstitial that the throw confirmation shows; its callbacks finish the
		// cigarette when it is dismissed or cannot be shown.
		InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new InterstitialAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						super.onAdFailedToLoad(loadAdError);
						// A null interAd makes stateRunnable finish the cigarette directly on a
						// confirmed throw.
						interAd = null;
					}

					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						super.onAdLoaded(interstitialAd);
						interAd = interstitialAd;

						interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdDismissedFullScreenContent() {
								super.onAdDismissedFullScreenContent();
								cigaretteContainer.clearAnimation();
								finishCigarette();
							}

							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								super.onAdFailedToShowFullScreenContent(adError);
								cigaretteContainer.clearAnimation();
								finishCigarette();
							}

							@Override
							public void onAdImpression() {
								super.onAdImpression();
							}

							@Override
							public void onAdShowedFullScreenContent() {
								super.onAdShowedFullScreenContent();
							}
						});

						interAd.setImmersiveMode(true);
					}
				});
		// The banner uses the same request object as the interstitial.
		mAdView = findViewById(R.id.adView);
		mAdView.loadAd(adRequest);
		String[] publisherIDS = {"pub-XXXXXXXXXXXXXXXX"};
		final ConsentInformation consentInformation = ConsentInformation.getInstance(appContext);
		// Starts at 0 for users in the EEA or at an unknown location and 1 elsewhere; a saved
		// consent replaces 0 later in onCreate.
		if (ConsentInformation.getInstance(appContext).isRequestLocationInEeaOrUnknown())
		{
			consentStatus = 0;
		}
		else
		{
			consentStatus = 1;
		}
		// When the location needs consent, a form offering personalised, non-personalised and
		// ad-free options is built and loaded; closing it stores consent status 1.
		consentInformation.requestConsentInfoUpdate(publisherIDS, new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus)
			{
				if(ConsentInformation.getInstance(appContext).isRequestLocationInEeaOrUnknown())
				{
					URL privacyUrl = null;
					try {
						privacyUrl = new URL("https://privacy-policy.example/smoquit");
					} catch (Exception e) {
						e.printStackTrace();
					}
					ConsentForm.Builder an_consent_builder = new ConsentForm.Builder(appContext, privacyUrl);
					an_consent_builder.withListener(new ConsentFormListener()
					{
						@Override
						public void onConsentFormClosed(ConsentStatus theConsentStatus ,Boolean userPrefersAdFree)
						{
							MainActivity.consentStatus = 1;
							SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
							editor.putInt(nv_consent, MainActivity.consentStatus);
							editor.commit();
						}

						@Override
						public void onConsentFormError(String aString)
						{
						}

						@Override
						public void onConsentFormLoaded()
						{
						}

						@Override
						public void onConsentFormOpened()
						{
						}
					});
					an_consent_builder.withPersonalizedAdsOption();

					an_consent_builder.withNonPersonalizedAdsOption();
					an_consent_builder.withAdFreeOption();
					consentForm = an_consent_builder.build();
					consentForm.load();
				}

			}

			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription)
			{
			}
		});

		// Creates the throw and reset dialog builders and clears their answers.
		buildDialogs(this);

		// Burn glow for puffs: the alpha animation starts after 600 ms and lasts 1800 ms with a
		// strong overshoot, while its listener shows the glow at start and hides it at the end.
		animation = new AlphaAnimation(0.0f , 0.1f );
		animation.setDuration(animationDuration_ms - animationDuration_ms/4);
		animation.setStartOffset(animationDuration_ms/4);
		animation.setInterpolator(new OvershootInterpolator(overshoot_strength));
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {burnImage.setAlpha(1.0f);}
			@Override
			public void onAnimationEnd(Animation animation){burnImage.setAlpha(0.0f);}
			@Override
			public void onAnimationRepeat(Animation animation){}
		});
		// One view per ash stop, each with its own ash_piece drawable at consecutive ids.
		for (int ashIndex = 0; ashIndex < ashImages.length;ashIndex++)
		{
			ashImages[ashIndex] = new ImageView(this);
			// falling ash piece drawables are consecutive resource ids
			setImageResourceSafe(ashImages[ashIndex], R.drawable.ash_piece_00+ashIndex,R.drawable.ash_piece_00+ashIndex);
		}

		// The screen stays on while the activity is visible so a lit cigarette can be watched
		// burning.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				rootContainer = findViewById(R.id.rootContainer);
				ashContainer = findViewById(R.id.ashContainer);
				cigaretteContainer = findViewById(R.id.cigaretteContainer);


				firstProgressBar = findViewById(R.id.circle_progress_bar1);

				// Each progress circle gets a two-layer drawable, normal and inhale, which
				// playProgressTransition fades between.
				TransitionDrawable firstProgressDrawable = new TransitionDrawable(new Drawable[]{MainActivity.this.getResources().getDrawable(R.drawable.circle_progress_foreground)
						,MainActivity.this.getResources().getDrawable(R.drawable.circle_progress_foreground_inhale)});
				firstProgressBar.setProgressDrawable(firstProgressDrawable);
				firstCountContainer = findViewById(R.id.countContainer1);
				firstCountText = findViewById(R.id.textView2);

				firstCountText.setFitTextToBox(Boolean.TRUE);
				firstCountLabel = findViewById(R.id.textView);
				secondProgressBar = findViewById(R.id.circle_progress_bar2);
				TransitionDrawable secondProgressDrawable = new TransitionDrawable(new Drawable[]{MainActivity.this.getResources().getDrawable(R.drawable.circle_progress_foreground)
						,MainActivity.this.getResources().getDrawable(R.drawable.circle_progress_foreground_inhale)});
				secondProgressBar.setProgressDrawable(secondProgressDrawable);
				secondCountContainer = findViewById(R.id.countContainer2);
				secondCountText = findViewById(R.id.textView4);
				secondCountText.setFitTextToBox(Boolean.TRUE);
				secondCountLabel = findViewById(R.id.textView5);

				// Clearing the support text starts it empty; showMessage fills it later.
				supportText = findViewById(R.id.textViewSupport);
				setTextSafe(supportText,"");

				cigaretteImage = findViewById(R.id.imageView_cig);
				cigaretteBackground = findViewById(R.id.imageView_cig_background);
				ashImage = findViewById(R.id.imageView_cig_ash);
				smokeImage = findViewById(R.id.imageView_cig_smoke);
				burnImage = findViewById(R.id.imageView_cig_burn);

				clearButton = findViewById(R.id.button2);
				smokeButton = findViewById(R.id.button3);
				helpToggleButton = findViewById(R.id.button4);
				throwButton = findViewById(R.id.button5);
				drawerButton = findViewById(R.id.button6);


					// The help pager gets the six-page adapter and a zoom-out page transformer.
					viewPager = findViewById(R.id.pager);
				pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());

				viewPager.setAdapter(pagerAdapter);
				viewPager.setCurrentItem(0);
				viewPager.setPageTransformer(true, new ZoomOutPageTransformer());




		// Saved count, stains and quit moment are loaded from the activity-private preferences.
		cigaretteSpots = new HashSet<String>();

		SharedPreferences savedPreferences = getPreferences(Context.MODE_PRIVATE);

		// Only a 0 from the location check is replaced by the saved consent status.
		if(consentStatus==0){consentStatus = savedPreferences.getInt(nv_consent, 0);}

		smoked_cigs = savedPreferences.getInt(nv_smoked_cigarettes, 0);
		cigaretteSpots = savedPreferences.getStringSet(nv_garbage, new HashSet<String>());
		// -2 is the default for a missing key and marks a first start.
		quit_moment_ms = savedPreferences.getLong(nv_date_time_stopped_smoking, -2);

		// Reminders are off and set to 60 minutes unless saved otherwise; the switch saves every
		// change at once.
		alarm_enabled = savedPreferences.getBoolean(nv_alert, false);
		alarm_minutes = savedPreferences.getInt(nv_alert_value, 60);
		switchNotification.setChecked(alarm_enabled);
		// Toggling only stores the flag; finishCigarette reads it when the next cigarette ends.
		switchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				alarm_enabled = b;
				SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
				editor.putBoolean(nv_alert, alarm_enabled);
				editor.commit();
			}
		});
		// Dark mode tints all five buttons white and uses the dark background for the support
		// text.
		if(MainActivity.dark_mode)
		{
			clearButton.setColorFilter(Color.argb(255, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
			smokeButton.setColorFilter(Color.argb(255, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
			helpToggleButton.setColorFilter(Color.argb(255, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
			throwButton.setColorFilter(Color.argb(255, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
			drawerButton.setColorFilter(Color.argb(255, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
			supportText.setBackgroundResource(R.drawable.viewbox_inhale_darkmode);
		}
		darkModeSwitch.setChecked(MainActivity.dark_mode);
		// Changing the theme needs a recreated activity, so the choice is saved first and then the
		// activity restarts.
		darkModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				dark_mode = b;
				SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
				editor.putBoolean(nv_darkmode, dark_mode);
				editor.commit();
				MainActivity.this.recreate();
			}
		});
		// UTC as default time zone makes the formatted time differences start at 1970-01-01
		// 00:00:00 with no zone offset.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
				// -2 means the quit moment was never stored: first start
				if (quit_moment_ms == -2)
				{
					// A first start opens the help pager; with cigarettes counted but no quit
					// moment, the install time is used as the moment of quitting.
					viewPager.setVisibility(View.VISIBLE);
					if (smoked_cigs>0)
					{
						long installTime = 0;
						try
						{
							installTime = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
						}
						catch (Exception e)
						{
						}
						// If the package info cannot be read the quit moment becomes 0, which the
						// time counter treats as not set.
						quit_moment_ms = installTime;
					}
				}
				// Rebuilds the stain views from the saved set.
				restoreStains(cigaretteSpots);


				// cur_st is static and survives recreation, so a cigarette that was out keeps its
				// ash frame and a pack view hides the ash layers.
				if (cur_st>=0)
				{
					setImageResourceSafe(ashImage, ash_visible_count+R.drawable.underlayer_ash_0000, R.drawable.underlayer_ash_0000);
					setAshVisible(View.VISIBLE);
				}
				else if(cur_st==-1)
				{
					setAshVisible(View.INVISIBLE);
				}
		// A press held for 300 ms lets this timer fire runPuffUpdate; a shorter press cancels it
		// on release.
		int puffTickInterval = 100;
		final CountDownTimer puffDownTimer = new CountDownTimer(300, puffTickInterval) {

			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				runPuffUpdate();
			}
		};

		Log.i("Pavel_exception", "installing touch listener to cigarrete");

		// Taps and long presses on the cigarette drive the state machine together with
		// stateRunnable.
		cigaretteContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				// On press the time is recorded, and a lit cigarette arms the puff timer.
				if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				{
					Log.i("Pavel_exception", "ACtion down, with cigarette_state = " + cur_st);
					touch_down_time = System.currentTimeMillis();
					if(cur_st == 1)
					{
						puffDownTimer.start();
					}

				}
				// On release, a tap only counts when stateRunnable has seen the current state and
				// the press lasted at most 300 ms; e.g. a 200 ms tap on a burning cigarette
				// cancels the puff timer and flicks the ash.
				if(motionEvent.getAction() == MotionEvent.ACTION_UP)
				{
					Log.i("Pavel_exception", "ACtion up, with cigarette_state = " + cur_st);
					if(last_cur_st==cur_st)
					{
						if (System.currentTimeMillis()-touch_down_time <= timeout) {
							switch (cur_st) {
								// Pack view: take out a cigarette and show it unlit with its ash
								// layers.
								case -1:
									cur_st = 0;
									Log.i("Pavel_exception", "cig_rl = " + cigaretteContainer);
									cigaretteContainer.clearAnimation();
									setAshVisible(View.VISIBLE);
									break;

								// Unlit: light it once no animation is running, and store the quit
								// moment on the first lighting after a start or reset.
								case 0:
									if (cigaretteContainer.getAnimation() == null ||
											cigaretteContainer.getAnimation().hasEnded()) {
										cur_st = 1;
										showMessage("",10000);

										if (quit_moment_ms < 0) {
											quit_moment_ms = new Date().getTime();
											SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
											editor.putLong(nv_date_time_stopped_smoking, quit_moment_ms);
											editor.commit();
										}

									}
									break;
								// Burning: a short tap flicks off the ash burnt so far with the
								// gentle fixed parameters.
								case 1:
									if (puffDownTimer != null) {
										puffDownTimer.cancel();
									}
									startAshAnimation(0);
									break;
								default:
									break;
							}
						}
					}
				}
				// All touch events are consumed, so the release reaches this listener after the
				// press.
				return true;
			}
		});

		// Rebuilds the dialogs (clearing both answers) and asks before resetting all counters.
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Context context = MainActivity.appContext;
				if (context != null) {
					buildDialogs(context);
					Dialog dialog = MainActivity.paranoia_alert_builder.create();
					if (!MainActivity.this.isFinishing() && !isDestroyed()) {
						dialog.show();
					}
				}
			}
		});



		// While burning, this button flicks the ash with stronger random parameters.
		smokeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{

				if (!MainActivity.this.isFinishing() && !isDestroyed())
				{
					if (cur_st == 1)
					{
						startAshAnimation(1);
					}
				}
			}
		});

		// Toggles the help pager and always opens it on its first page.
		helpToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				viewPager.setVisibility(viewPager.getVisibility()==View.GONE ? View.VISIBLE : View.GONE);
				if(viewPager.getVisibility()==View.VISIBLE)
				{
					viewPager.setCurrentItem(0);
					Log.e("smoq", "click help button "+Integer.toString( viewPager.getCurrentItem()));
				}
			}
		});

		// Throwing away only applies to a lit cigarette; the confirmed answer is handled by
		// stateRunnable.
		throwButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (cur_st>0)
				{
					Context context = MainActivity.appContext;
					if (context != null) {
						buildDialogs(context);
						Dialog dialog = MainActivity.throw_alert_builder.create();
						if (!MainActivity.this.isFinishing() && !isDestroyed()) {
							dialog.show();
						}
					}
				}
			}
		});

		// Opening the drawer also triggers the up navigation of the nav controller.
		drawerButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(drawerLayout.isDrawerOpen(Gravity.LEFT))
				{
					drawerLayout.closeDrawer(Gravity.LEFT);
				}
				else
				{
					drawerLayout.openDrawer(Gravity.LEFT);
					MainActivity.this.onSupportNavigateUp();
				}
			}
		});

		// prefs must be set before the timers start, because updateCounters and buildPackBitmap
		// read it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Resetting both caches makes the first ticks draw the pack icon and the style background
		// on the new views.
		lastIconStep = -1;
		lastCigaretteStyle = "";
		// The smoke drawable is set before the draw timer starts, since smokeFrameRunnable casts
		// it to AnimationDrawable.
		smokeImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.smoke_animation));
		if(cur_st>0)
		{
			setSmokeVisible(true);
		}
		else
		{
			setSmokeVisible(false);
		}
		// On recreation the static timers of the earlier instance are still running and are
		// cancelled before new ones are made.
		if (MainActivity.timersStarted)
		{

			counters_timer.cancel();
			sensor_timer.cancel();
			draw_timer.cancel();
			state_timer.cancel();
		}
		else
		{
			MainActivity.timersStarted = true;
		}

		// Counters refresh every second, starting after 7 ms.
		counters_timer = new Timer();
		counters_timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{

				runCountersUpdate();

			}
		}, 7, 1000);

		// The sensor timer only runs when an accelerometer exists, but is created either way so
		// cancel calls always find one.
		sensor_timer = new Timer();
		if(tiltSensor!=null)
		{
			sensor_timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					runSensorUpdate();

				}
			}, 0, sensor_period_ms);
		}

		// Smoke frames every 200 ms and the state machine every 600 ms, each on its own timer
		// thread and each posting its work to the UI thread.
		draw_timer = new Timer();
		draw_timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				runDrawUpdate();
			}
		}, 0, draw_period_ms);
		state_timer = new Timer();
		state_timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				postStateUpdate();
			}
		}, 3, state_period_ms);

		// Fills the counters right away instead of waiting for the first timer tick.
		runCountersUpdate();
		Log.i("pavel", "onCreate finished");

	}

	/**
	 * Returning false shows no options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return false;
	}

	/**
	 * Keeps instance pointing at the activity that is visible.
	 */
	@Override
	public void onStart()
	{
		instance = this;
		super.onStart();
	}



	@Override
	protected void onRestart()
	{
		instance = this;
		super.onRestart();
	}

	/**
	 * Listening starts with the activity in the foreground and stops in onPause.
	 */
	@Override
	protected void onResume()
	{
		instance = this;
		super.onResume();
		if (sensorManager != null) {
			MainActivity.sensorManager.registerListener(MainActivity.sensorListener, MainActivity.tiltSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}


	/**
	 * Builds both confirmation dialogs; the buttons only record "Yes" or "No", and cancelling
	 * leaves the answer empty so stateRunnable does nothing.
	 */
	private void buildDialogs(Context context)
	{
		throw_answer = "";
		throw_alert_builder = new AlertDialog.Builder(context);
		throw_alert_builder.setCancelable(true);
		throw_alert_builder.setTitle(context.getString(R.string.throwtitle));
		throw_alert_builder.setMessage(context.getString(R.string.throwtext));
		throw_alert_builder.setPositiveButton(context.getString(R.string.throwYes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				throw_answer = "Yes";
			}
		});
		throw_alert_builder.setNegativeButton(context.getText(R.string.throwNo), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				throw_answer = "No";
			}
		});
		paranoia_answer = "";
		paranoia_alert_builder = new AlertDialog.Builder(context);
		paranoia_alert_builder.setCancelable(true);
		paranoia_alert_builder.setTitle(context.getString(R.string.clearMessage));
		paranoia_alert_builder.setMessage(getString(R.string.clearText));
		paranoia_alert_builder.setPositiveButton(getString(R.string.clearYes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				paranoia_answer = "Yes";
			}
		});
		paranoia_alert_builder.setNegativeButton(getString(R.string.clearNo), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				paranoia_answer = "No";
			}
		});

	}

	/**
	 * Stops tilt updates while the activity is not in the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if (sensorManager != null) {
			MainActivity.sensorManager.unregisterListener(MainActivity.sensorListener);
		}
	}

	@Override
	protected void onDestroy()
	{
		// A newer instance has already replaced the static timers, so only the owner cancels them.
		if (instance == this)
		{
			counters_timer.cancel();
			sensor_timer.cancel();
			draw_timer.cancel();
			state_timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Flicks ash off the burning cigarette: pieces whose stops lie below the current progress fall
	 * away, the cigarette wobbles and the ash container flies off; count above 0 picks random,
	 * stronger motion, 0 the gentle fixed one.
	 */
	public void startAshAnimation(int count)
	{
		long animation_duration_ms = 100L;
		long translate_duration = 500;
		float cx;
		float cy;
		float rax;
		float tx;
		float ty = -0.3f;
		float bounceFactor;
		float ashSpread;
		long sync_translate_delay;
		// Random pivot at 50 to 140 by 40 to 76 art units, tilt of 0.1 to 0.19 degrees, sideways
		// move of -0.6 to -1.8 px, overshoot 300 to 2100 and delay 0 to 120 ms.
		if (count > 0)
		{
			cx = (randomInt(10)*10 - 100 + 150f)/307f;
			cy = (randomInt(10)*4 - 40 + 80f)/168f;

			rax = randomInt(10)/100f + 0.1f;
			tx = 0.0f -(randomInt(7)+3)/5f;

			bounceFactor = randomInt(10)*200f + 300f;
			sync_translate_delay = randomInt(13)*10;
			ashSpread = 60f;
		}
		else
		{
			// Tap case: fixed pivot near the lit end at 250 by 50 art units, 300 overshoot and a
			// 100 ms delay.
			ashSpread = 40f;
			bounceFactor = 300f;
			tx = -0.1f;
			rax = -0.1f;
			cx = 250f/307;
			cy = 50f/168;
			sync_translate_delay = animation_duration_ms;
		}
		RotateAnimation firstAnimation = new RotateAnimation(0, rax,
				Animation.RELATIVE_TO_SELF, cx,
				Animation.RELATIVE_TO_SELF, cy);
		firstAnimation.setDuration(animation_duration_ms);

		TranslateAnimation secondAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, tx,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, ty);

		secondAnimation.setDuration(animation_duration_ms);
		secondAnimation.setStartOffset(sync_translate_delay);

		// With a shared interpolator both parts use the same overshoot set below.
		AnimationSet firstSecondAnimation = new AnimationSet(true);
		firstSecondAnimation.addAnimation(firstAnimation);
		firstSecondAnimation.addAnimation(secondAnimation);


		firstSecondAnimation.setInterpolator(new OvershootInterpolator(bounceFactor));

		// number of ash pieces already burnt at the current progress
		int i = 0;
		// Counts the stops already passed, e.g. progress 100 passes 35, 48, 80 and 90, so i is 4.
		while (ash_stops[i]<progress_ticks && i < ash_stops.length)
		{
			i++;
		}
		if (i>ash_stops.length)
		{
			i=ash_stops.length;
		}

		// Pieces still in the container from an earlier flick are removed before the new ones are
		// added.
		removeAllViewsOnUi(ashContainer);
		// Only pieces not dropped before are added, from ash_visible_count up to i - 1, each
		// placed at the container's origin.
		for(int j = ash_visible_count; j < i;j++)
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = 0;
			lp.topMargin = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				lp.setMarginStart(0);
			}
			lp.alignWithParent = true;
			setLayoutParamsOnUi(ashImages[j],lp);
			addViewOnUi(ashContainer,ashImages[j]);

			// Slides each piece left by 1 to 10 times ashSpread, e.g. -400 to -40 px for a spread
			// of 40.
			float shift = randomInt(10)*ashSpread-10.0f*ashSpread;

			TranslateAnimation ashAnimation = new TranslateAnimation(
					Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, shift,
					Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0);
			ashAnimation.setDuration(translate_duration);
			ashAnimation.setInterpolator(new LinearInterpolator());
			startImageAnimation(ashImages[j], ashAnimation);
		}

		// The ash underlayer frame matches the number of pieces now gone.
		setImageResourceSafe(ashImage, R.drawable.underlayer_ash_0000+i, R.drawable.underlayer_ash_0000+i);
		startLayoutAnimation(cigaretteContainer, firstSecondAnimation);
		// Durations passed: 100 ms for the first move and rotation, 500 ms for the drift.
		startLayoutAnimation(ashContainer,createFlyAwayAnimation(tx,ty,bounceFactor,animation_duration_ms,sync_translate_delay,translate_duration,animation_duration_ms,rax,cx,cy));
		// Remembering i keeps the same pieces from falling again on the next flick.
		ash_visible_count = i;

	}

	/**
	 * Builds the ash fly-away: a wobble like the cigarette's, a small push, a sideways drift and a
	 * 4000 px accelerating fall, then clears the ash container.
	 */
	public AnimationSet createFlyAwayAnimation(float tx, float ty, float bounceFactor, long translate_duration, long sync_translate_delay, long translate2_duration, long rotate_duration,float rax,float cx,float cy)
	{

		TranslateAnimation firstAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, tx,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, ty);
		firstAnimation.setInterpolator(new OvershootInterpolator(bounceFactor));
		firstAnimation.setDuration(translate_duration);
		firstAnimation.setStartOffset(sync_translate_delay);

		// The drift scales with the overshoot, e.g. tx -0.1 and 300 gives -6 px over the drift
		// duration.
		TranslateAnimation secondAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, tx*bounceFactor/5f,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0);
		secondAnimation.setInterpolator(new LinearInterpolator());
		secondAnimation.setDuration(translate2_duration);
		secondAnimation.setStartOffset(rotate_duration/4);

		// The fall lasts twice the drift duration, e.g. 1000 ms in the tap case, all starting
		// after a quarter of the rotate duration.
		TranslateAnimation thirdAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 4000);
		thirdAnimation.setInterpolator(new AccelerateInterpolator());
		thirdAnimation.setDuration(translate2_duration*2);
		thirdAnimation.setStartOffset(rotate_duration/4);


		RotateAnimation fourthRotateAnimation = new RotateAnimation(0, -720.f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		fourthRotateAnimation.setInterpolator(new AccelerateInterpolator());
		fourthRotateAnimation.setDuration(translate2_duration*2);
		fourthRotateAnimation.setStartOffset(rotate_duration/4);

		// The wobble is cut to the sync delay, so it ends when the push starts.
		RotateAnimation firstAnimation2 = new RotateAnimation(0, rax,
				Animation.RELATIVE_TO_SELF, cx,
				Animation.RELATIVE_TO_SELF, cy);
		firstAnimation2.setInterpolator(new OvershootInterpolator(bounceFactor));
		firstAnimation2.setDuration(1000);
		firstAnimation2.restrictDuration(sync_translate_delay);

		AnimationSet longAnimationSet = new AnimationSet(false);
		longAnimationSet.addAnimation(firstAnimation2);
		longAnimationSet.addAnimation(firstAnimation);
		longAnimationSet.addAnimation(secondAnimation);
		longAnimationSet.addAnimation(thirdAnimation);

		// Once the fall ends any pieces left are removed from the container.
		longAnimationSet.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if(ashContainer.getChildCount()>0)
					removeAllViewsOnUi(ashContainer);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});

		return longAnimationSet;
	}

	/**
	 * Throws the cigarette container up and to the left off screen while spinning it once, in 600
	 * ms.
	 */
	public void createSmokeClearAnimation()
	{
		RotateAnimation rotateAnimation = new RotateAnimation(0, -360.f,
				Animation.RELATIVE_TO_SELF, 0.8f,
				Animation.RELATIVE_TO_SELF, 0.1f);
		rotateAnimation.setInterpolator(new AccelerateInterpolator());
		long translate_duration = 600;
		rotateAnimation.setDuration(translate_duration);


		TranslateAnimation leftAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, -4000,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0);
		leftAnimation.setInterpolator(new AccelerateInterpolator());
		leftAnimation.setDuration(translate_duration);


		TranslateAnimation upAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, -2000);
		upAnimation.setInterpolator(new AccelerateInterpolator());
		upAnimation.setDuration(translate_duration);

		AnimationSet throwAnimation = new AnimationSet(false);
		throwAnimation.addAnimation(rotateAnimation);
		throwAnimation.addAnimation(leftAnimation);
		throwAnimation.addAnimation(upAnimation);


		throwAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation){}
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// If the state is 0 when the throw ends, the unlit cigarette is shown and the ash
				// layers hidden.
				if (cur_st == 0)
				{
					setImageResourceSafe(cigaretteImage,R.drawable.cigarette_nolit,R.drawable.cigarette_nolit);
					setAshVisible(View.INVISIBLE);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation){}

		});
		startLayoutAnimation(cigaretteContainer,throwAnimation);
	}

	/**
	 * Recreates stain views from saved "left top style" strings; views are added at once, their
	 * layout and drawables follow in two batched UI posts.
	 */
	public void restoreStains(Set<String> cigaretteSpots)
	{

		// The views of earlier stains are dropped, so the list holds only the rebuilt ones.
		ashParticles.clear();

		// An empty set clears every child of rootContainer instead.
		if(cigaretteSpots.size()>0)
		{
			final List<ImageView> lst_image_view = new ArrayList<ImageView>();
			final List<RelativeLayout.LayoutParams> lst_image_layoutparams = new ArrayList<RelativeLayout.LayoutParams>();
			final List<Integer> lst_style = new ArrayList<Integer>();

			int i = 0;
			// With no iterator the first pass only creates it and resets i; each later pass adds
			// one stain, up to 1000 per call.
			do
			{
				if (garbageIterator == null)
				{
					garbageIterator = cigaretteSpots.iterator();
				}
				else
				{
					if (garbageIterator.hasNext())
					{
						i++;

						// each stain is stored as "left top style"
						String spot = garbageIterator.next();
						// Example: "412 1033 3" places a stain at left 412, top 1033 with drawable
						// j000 + 3.
						ViewScale stain = new ViewScale(new ImageView(appContext), 0.0f);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						int left = Integer.valueOf(spot.split(" ")[0]);
						int top = Integer.valueOf(spot.split(" ")[1]);
						int style = Integer.valueOf(spot.split(" ")[2]);
						lp.leftMargin = left;
						lp.topMargin = top;
						lp.setMarginStart(left);
						lp.alignWithParent = true;
						lst_image_view.add(stain.image);
						lst_image_layoutparams.add(lp);
						lst_style.add(style);
						try
						{
							// The stain joins ashParticles so it drifts with the tilt.
							addViewOnUi(rootContainer, stain.image);
							ashParticles.add(stain);
						} catch (Exception e)
						{
							e.getMessage();
						}
						continue;
					}
				}
				i = 0;
			}
			while (garbageIterator.hasNext() && i < 1000);
			// Layout and images are applied after all views have been queued.
			setLayoutParamsList(lst_image_view, lst_image_layoutparams);
			setStyleImages(lst_image_view, lst_style);

		}
		else
		{
			removeAllViewsOnUi(rootContainer);
		}
	}


	/**
	 * Adds one new stain from its "left top style" string, registers it for tilt drift and plays
	 * the bounce entrance.
	 */
	public void addStain(String spot)
	{
		ViewScale stain = new ViewScale(new ImageView(appContext),0.0f);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		int left = Integer.valueOf(spot.split(" ")[0]);
		int top = Integer.valueOf(spot.split(" ")[1]);
		int style = Integer.valueOf(spot.split(" ")[2]);
		lp.leftMargin = left;
		lp.topMargin = top;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			lp.setMarginStart(left);
		}
		lp.alignWithParent = true;
	 setLayoutParamsOnUi(stain.image, lp);

		// The style id is an offset from j000, so style 3 shows j000 + 3.
		setImageResourceSafe(stain.image, style+R.drawable.j000, R.drawable.j000);
		try
		{
			addViewOnUi(rootContainer,stain.image);
			ashParticles.add(stain);
		}
		catch(Exception e)
		{
			e.getMessage();
		}

		// The bounce entrance starts from the stain's final place, so left and top are not used by
		// the animation.
		createBounceAnimation(rootContainer, stain.image, left, top);

	}
}
