/*
 * Robolectric tests of the settings screen, of the drawer actions (sharing, help, about, info and
 * privacy), and of the night mode rule in LoanFormatUtils. Each test starts MainActivity directly.
 * It reaches other screens by calling onNavigationItemSelected and building the started activity
 * from its intent. Leaving Settings builds a fresh MainActivity from the intent Settings sends, so
 * changed settings are checked on that new instance. Static state the tests change is reset around
 * every test: the SDK level, AppCompat's default night mode and its delegate list.
 */
package com.lorsanor.loancalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;

import app.format.LoanFormatUtils;

/** Settings, sharing, help, about, info and privacy, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * The application's default SharedPreferences, where the tests read compounding_period after
     * changing it.
     */
    private SharedPreferences prefs;

    @Before
    public void reset() {
        MainJobsTest.resetApp();
        // Activities left by earlier tests in this JVM must not be recreated by a theme change
        ((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
        // Read after the shared reset.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void restoreSdkAndTheme() {
        // Puts SDK_INT back to 35 and the default night mode back to unspecified after every test.
        // The night mode test lowers SDK_INT, and several tests change the mode.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        ReflectionHelpers.setStaticField(AppCompatDelegate.class, "sDefaultNightMode", AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted UI work is done before views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity startMain(Intent intent) {
        // setup() takes the activity to resumed and visible; the intent may carry the extras a
        // previous screen sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    /** Picks a drawer item and returns the intent it starts (null when none). */
    private static Intent drawer(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.main_nav_view);
        // Calls the activity's drawer handler directly rather than tapping the drawer view.
        main.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        idle();
        // Returns null when the item started nothing, as with Info, which shows a dialog instead.
        return shadowOf(main).getNextStartedActivity();
    }

    private SettingsActivity openSettings(MainActivity main) {
        Intent intent = drawer(main, R.id.navSettings);
        // Settings is built from the exact intent the drawer started.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    private static PreferenceFragmentCompat prefsScreen(SettingsActivity settings) {
        // The preference fragment sits in the R.id.settings container.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Leaves Settings with Back and starts MainActivity from the intent Settings sends. */
    private MainActivity backToMain(SettingsActivity settings) {
        // Back in Settings starts MainActivity, and that started intent is used to build the new
        // MainActivity.
        settings.onBackPressed();
        return startMain(shadowOf(settings).getNextStartedActivity());
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String calculatedPayment(MainActivity main) {
        // Calculate runs first, so the view read next holds the newly computed figure.
        shadowOf(main).clickMenuItem(R.id.actionCalculateLoan);
        idle();
        return text(main, 2131362474);
    }

    private static Intent sharedIntent(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT, and that intent must be
        // ACTION_SEND.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void compoundingPeriodChangesNextCalculationAndLinkFollowsFrequency() {
        MainActivity main = startMain(new Intent());
        // Baseline payment under the default compounding setting.
        double monthly = LoanFormatUtils.parseCurrency(calculatedPayment(main));

        SettingsActivity settings = openSettings(main);
        ListPreference period = prefsScreen(settings).findPreference("compounding_period");
        // The default compounding period is "12".
        assertEquals("12", period.getValue());
        // "1" replaces 12 compounding periods a year with one, and takes effect in the
        // MainActivity built on return.
        period.setValue("1");
        MainActivity again = backToMain(settings);
        // Yearly compounding of the same nominal rate costs less per month
        assertTrue(LoanFormatUtils.parseCurrency(calculatedPayment(again)) < monthly);

        settings = openSettings(again);
        ((TwoStatePreference) prefsScreen(settings).findPreference("link_compound")).setChecked(true);
        // Turns on link_compound so payment frequency sets compounding_period.
        MainActivity linked = backToMain(settings);
        // Quarterly payments write "4" into compounding_period.
        selectFrequency(linked, R.string.quarterly);
        assertEquals("4", prefs.getString("compounding_period", null));
        // Bi-weekly payments leave the compounding period as it is
        selectFrequency(linked, R.string.biweekly);
        assertEquals("4", prefs.getString("compounding_period", null));
    }

    private static void selectFrequency(MainActivity main, int label) {
        // Scans the spinner items for the label's text. There is no break, so the last match wins
        // if labels repeat, and the selection stays unchanged if none match.
        Spinner frequency = main.findViewById(2131362406);
        for (int i = 0; i < frequency.getCount(); i++) {
            if (frequency.getItemAtPosition(i).toString().equals(main.getString(label))) {
                frequency.setSelection(i);
            }
        }
        // Idling lets the spinner's selection listener run before the preference is read.
        idle();
    }

    @Test
    public void darkThemeAppliesOnNextStart() {
        MainActivity main = startMain(new Intent());
        SettingsActivity settings = openSettings(main);
        ((ListPreference) prefsScreen(settings).findPreference("app_theme")).setValue("MODE_NIGHT_YES");
        backToMain(settings);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void upAndBackFromSettingsReturnToMain() {
        MainActivity main = startMain(new Intent());
        SettingsActivity settings = openSettings(main);
        // Up from Settings starts MainActivity with from_settings set to true.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(up.getBooleanExtra("from_settings", false));

        settings = openSettings(main);
        // Back starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes Settings.
        settings.onBackPressed();
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsShowsAdContainerOnlyWhileAdsAreOn() {
        MainActivity main = startMain(new Intent());
        assertEquals(View.VISIBLE, openSettings(main).findViewById(R.id.ad_view_container).getVisibility());
        // A second Settings built after setting the static flag hides the container.
        LoanCalculatorApp.adsRemoved = true;
        assertEquals(View.GONE, openSettings(main).findViewById(R.id.ad_view_container).getVisibility());
    }

    @Test
    public void shareLoanSendsTheFiguresTheFormShows() {
        MainActivity main = startMain(new Intent());
        // Calculating first puts the figures on the form that the share text must repeat.
        calculatedPayment(main);
        shadowOf(main).clickMenuItem(R.id.actionShare);
        String body = sharedIntent(shadowOf(main).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT);
        // Each figure in the share text follows ": " and must equal the text of its form view.
        assertTrue(body, body.contains(": " + text(main, 2131362474)));
        assertTrue(body, body.contains(": " + text(main, 2131362480)));
        assertTrue(body, body.contains(": " + text(main, 2131362479)));
        assertTrue(body, body.contains(": " + text(main, 2131362473)));
        // Without extra payments there is no extra payments line.
        assertFalse(body.contains(main.getString(R.string.extra_payments_label)));

        // Opening the extra section and typing 250 must add the extra payment, interest saved and
        // term shortened lines to the next share.
        main.findViewById(2131362392).performClick();
        ((EditText) main.findViewById(2131362427)).setText("250");
        calculatedPayment(main);
        shadowOf(main).clickMenuItem(R.id.actionShare);
        body = sharedIntent(shadowOf(main).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains(main.getString(R.string.label_extra_payment) + ": " + LoanFormatUtils.formatCurrency(250)));
        assertTrue(body, body.contains(main.getString(R.string.interest_saved) + ": " + text(main, 2131362477)));
        assertTrue(body, body.contains(main.getString(R.string.term_shortened) + ": " + text(main, 2131362476)));
    }

    @Test
    public void shareMortgageSendsPriceDownPaymentAndPmiUnderTwentyPercent() {
        MainActivity main = startMain(new Intent().putExtra("mortgage_mode", true).putExtra("nav_calc_mode_select", true));
        shadowOf(main).clickMenuItem(R.id.actionShare);
        String body = sharedIntent(shadowOf(main).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT);
        // In mortgage mode with the form as started, the body has no PMI line.
        assertFalse(body, body.contains(main.getString(R.string.label_pmi) + ":"));

        ((EditText) main.findViewById(2131362048)).setText("10");
        // After 10 is typed, sharing again must add a PMI line.
        shadowOf(main).clickMenuItem(R.id.actionShare);
        body = sharedIntent(shadowOf(main).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT);
        // The price is read back from the form. For a price P, the down payment line must read the
        // currency of P/10 followed by "(10.000%)", three decimals.
        double price = LoanFormatUtils.parseNumber(((EditText) main.findViewById(2131362439)).getText().toString());
        assertTrue(body, body.contains(main.getString(R.string.label_home_price) + ": " + LoanFormatUtils.formatCurrency(price)));
        assertTrue(body, body.contains(main.getString(R.string.label_down_payment) + ": "
                + LoanFormatUtils.formatCurrency(price / 10) + " (10.000%)"));
        // The PMI line repeats the form's PMI field text as it stands.
        assertTrue(body, body.contains(main.getString(R.string.label_pmi) + ": "
                + ((EditText) main.findViewById(2131362437)).getText()));
    }

    @Test
    public void shareAppSendsSubjectAndBody() {
        MainActivity main = startMain(new Intent());
        Intent send = sharedIntent(drawer(main, R.id.navShare));
        // The app share carries the title as subject, and its body begins with the share body
        // text.
        assertEquals(main.getString(R.string.share_app_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.share_app_body)));
    }

    @Test
    public void privacyOpensThePolicyLink() {
        MainActivity main = startMain(new Intent());
        Intent view = drawer(main, R.id.navPrivacy);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Privacy starts ACTION_VIEW whose data equals the privacy_policy_link string.
        assertEquals(main.getString(R.string.privacy_policy_link), view.getDataString());
    }

    @Test
    public void helpAboutAndInfoShowTheirText() {
        MainActivity main = startMain(new Intent());
        // Help's text view shows help_text unchanged.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, drawer(main, R.id.navHelp)).setup().get();
        assertEquals(help.getString(R.string.help_text), ((TextView) help.findViewById(R.id.text_body)).getText().toString());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, drawer(main, R.id.navAbout)).setup().get();
        String aboutText = ((TextView) about.findViewById(R.id.text_body)).getText().toString();
        // About's text starts with the app name followed by a version line.
        assertTrue(aboutText, aboutText.startsWith(about.getString(R.string.app_name) + "\nVersion 1.0"));

        drawer(main, R.id.navInfo);
        // Info starts no activity, so the test looks at the latest dialog instead.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(main.getString(R.string.info_text), ((TextView) info.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void nightModeFollowsStoredThemeAndSdkDefault() {
        // With no stored theme on SDK 35, the mode is follow system.
        LoanFormatUtils.applyNightMode(prefs);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        // commit() writes synchronously, so the next applyNightMode sees the value.
        prefs.edit().putString("app_theme", "MODE_NIGHT_NO").commit();
        LoanFormatUtils.applyNightMode(prefs);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        // Before Android 10 the default is light, and "follow system" becomes battery saver
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // With SDK_INT at 28, removing the stored theme must give the light default.
        prefs.edit().remove("app_theme").commit();
        LoanFormatUtils.applyNightMode(prefs);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        prefs.edit().putString("app_theme", "MODE_NIGHT_FOLLOW_SYSTEM").commit();
        LoanFormatUtils.applyNightMode(prefs);
        assertEquals(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY, AppCompatDelegate.getDefaultNightMode());
    }
}
