/*
 * Exercises the help pager that MainActivity shows over the main screen at a fresh start, covering
 * how it opens and closes, its page transformer, the store link on the first page, the language
 * spinner and the consent form on page six. A last test covers back handling in
 * ScreenSlidePagerActivity. Pages are switched without animation and the looper is idled, so page
 * callbacks have run before each check. Language and consent are read back from the activity's own
 * preferences, and views are looked up through MainActivity.instance once a language change has
 * recreated the activity.
 */
package mates.petru.smoquit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class HelpPagerTest extends AppTest {
    /**
     * Codes in spinner order, each index matching the first-light label expected in that language.
     */
    static final String[] CODES = {"en", "ro", "fr", "de", "egy", "ru", "es", "uk"};
    static final String[] FIRST_LIGHT = {"light your first virtual cigarette", "aprindeți prima țigară virtuală",
            "allumez votre première cigarette virtuelle", "zünde deine erste virtuelle Zigarette an",
            "ولّع أول سيجارة افتراضية", "зажгите первую виртуальную сигарету", "enciende tu primer cigarrillo virtual",
            "запаліть першу віртуальну сигарету"};

    static void page(int index) {
        // False jumps to the page without a smooth scroll, so no scroll animation has to finish.
        MainActivity.viewPager.setCurrentItem(index, false);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void helpButtonBackAndFinishCloseThePager() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, MainActivity.viewPager.getVisibility());
        page(1);
        // the next page is drawn shrunk and faded by the zoom-out transformer
        View third = MainActivity.viewPager.getChildAt(2);
        assertEquals(0.85f, third.getScaleX(), 1e-3);
        assertEquals(0.5f, third.getAlpha(), 1e-3);
        MainActivity.helpToggleButton.performClick();
        assertEquals(View.GONE, MainActivity.viewPager.getVisibility());
        MainActivity.helpToggleButton.performClick();
        assertEquals(View.VISIBLE, MainActivity.viewPager.getVisibility());
        // Reopening the pager starts again at page 0.
        assertEquals(0, MainActivity.viewPager.getCurrentItem());
        // Back hides an open pager instead of leaving the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, MainActivity.viewPager.getVisibility());

        MainActivity.helpToggleButton.performClick();
        page(5);
        // The finish button on the last page, index 5, hides the pager.
        MainActivity.finishButton.performClick();
        assertEquals(View.GONE, MainActivity.viewPager.getVisibility());
    }

    @Test
    public void storeImageOpensTheStoreAppElseItsWebPage() {
        MainActivity activity = start();
        activity.findViewById(R.id.page1img).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store app's URI is tried first.
        assertEquals(Uri.parse("market://details?id=mates.petru.smoquit"), market.getData());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=mates.petru.smoquit"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A browser is registered for the web URL only, and with activity checks on, an intent
        // nothing resolves makes startActivity throw, so the click falls back to the web page.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.page1img).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void pickingALanguageRecreatesTheScreenInItAndTheNextStartKeepsIt() {
        start();
        for (int position = 0; position < CODES.length; position++) {
            ((Spinner) MainActivity.instance.findViewById(R.id.language)).setSelection(position);
            ShadowLooper.idleMainLooper();
            assertEquals(CODES[position], AppTest.activityPrefs(MainActivity.instance).getString(MainActivity.nv_lang, "en"));
            assertEquals(CODES[position], MainActivity.instance.languageCode);
            assertEquals(FIRST_LIGHT[position], MainActivity.secondCountLabel.getText().toString());
            assertEquals(position, ((Spinner) MainActivity.instance.findViewById(R.id.language)).getSelectedItemPosition());
        }
        // A new start keeps the last language picked, index 7.
        start();
        assertEquals(FIRST_LIGHT[7], MainActivity.secondCountLabel.getText().toString());
        assertEquals(8, ((Spinner) MainActivity.instance.findViewById(R.id.language)).getCount());
    }

    @Test
    public void unknownStoredLanguageSelectsEnglish() {
        // A stored code not in the list leaves the spinner at position 0.
        AppTest.activityPrefs(RuntimeEnvironment.getApplication()).edit().putString(MainActivity.nv_lang, "xx").commit();
        start();
        assertEquals(0, ((Spinner) MainActivity.instance.findViewById(R.id.language)).getSelectedItemPosition());
    }

    @Test
    public void consentFormShowsOnPageSixUntilConsentIsStored() {
        MainActivity activity = start();
        page(4);
        // Arriving at page index 5 from page index 4 shows the consent checkbox and opens the
        // consent form while no consent is stored.
        page(5);
        assertEquals(View.VISIBLE, MainActivity.consentCheckBox.getVisibility());
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // Item 1 of the form stores consent value 1.
        shadowOf(form).clickOnItem(1);
        assertEquals(1, AppTest.activityPrefs(activity).getInt(MainActivity.nv_consent, 0));
        // Clicking the checkbox opens the form again as a new dialog.
        MainActivity.consentCheckBox.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != form);

        start();
        page(4);
        page(5);
        // Once consent is stored, a new start hides the checkbox on that page.
        assertEquals(View.GONE, MainActivity.consentCheckBox.getVisibility());
    }

    @Test
    public void backLeavesTheSlidePagerActivityFromTheFirstPage() {
        ScreenSlidePagerActivity activity = Robolectric.buildActivity(ScreenSlidePagerActivity.class).setup().get();
        // Back on the first page finishes that activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
