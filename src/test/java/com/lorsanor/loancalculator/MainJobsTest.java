package com.lorsanor.loancalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.lorsanor.uilibrary.CustomTabStrip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import org.robolectric.util.ReflectionHelpers;

import app.format.LoanFormatUtils;
import mortgage.LoanStore;
import util.AdManager;

/** The main screen's jobs, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    /** Drops the store singleton, as a process restart does. */
    static void resetStore() {
        // The private static field is cleared by reflection, so the next getInstance builds the
        // store afresh.
        ReflectionHelpers.setStaticField(LoanStore.class, "instance", null);
    }

    /** Drops what a process restart drops: the store singleton and the app's static state. */
    static void resetApp() {
        resetStore();
        ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
        // Statics outlive a test in the same process, so each test clears the purchase flag and
        // the current loan.
        LoanCalculatorApp.adsRemoved = false;
        LoanCalculatorApp.currentLoan = null;
    }

    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Running posted main-looper work lets views and fragments settle before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        resetApp();
    }

    @Test
    public void leavingInputWithAnInvalidAmountIsRefused() {
        MainActivity activity = start(new Intent());
        EditText amount = activity.findViewById(R.id.main_amount_input);
        amount.setText("5");
        CustomTabStrip tabs = activity.findViewById(R.id.tabs);
        // The tab click is refused while the amount is invalid: the pager stays on page 0 and the
        // field shows an error.
        tabs.getChildAt(1).performClick();
        idle();
        ViewPager2 pager = activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(amount.getError());

        // A direct page change is refused the same way.
        pager.setCurrentItem(2);
        idle();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void drawerSwitchesModeAndTheModeIsRemembered() {
        MainActivity activity = start(new Intent());
        NavigationView nav = activity.findViewById(R.id.main_nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.navMortgage));
        // A mode switch starts a fresh MainActivity, and the next start is built from that intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        MainActivity mortgage = start(next);
        assertEquals("Mortgage mode", ((Toolbar) mortgage.findViewById(R.id.main_toolbar)).getSubtitle().toString());
        assertEquals(View.VISIBLE, mortgage.findViewById(R.id.home_price_input).getVisibility());

        // The mode survives the cleared statics, so it is kept outside them.
        resetApp();
        MainActivity restarted = start(new Intent());
        assertEquals("Mortgage mode", ((Toolbar) restarted.findViewById(R.id.main_toolbar)).getSubtitle().toString());

        nav = restarted.findViewById(R.id.main_nav_view);
        restarted.onNavigationItemSelected(nav.getMenu().findItem(R.id.navLoans));
        MainActivity loans = start(shadowOf(restarted).getNextStartedActivity());
        assertEquals("Loan mode", ((Toolbar) loans.findViewById(R.id.main_toolbar)).getSubtitle().toString());
    }

    @Test
    public void newScenarioRestoresTheDefaultLoan() {
        MainActivity activity = start(new Intent());
        EditText amount = activity.findViewById(R.id.main_amount_input);
        amount.setText("12345");
        shadowOf(activity).clickMenuItem(R.id.actionNewScenario);
        idle();
        // A new scenario resets the amount to the 200000 default.
        assertEquals(200000.0, LoanFormatUtils.parseNumber(amount.getText().toString()), 0.001);
        assertEquals(activity.getString(R.string.msg_new_scenario_created), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bannerShowsWhileAdsAreOnAndNoadsPurchaseHidesAds() {
        MainActivity activity = start(new Intent());
        View banner = activity.findViewById(R.id.adMobContainer);
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        NavigationView nav = activity.findViewById(R.id.main_nav_view);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(toolbar.getMenu().findItem(R.id.actionRemoveAds).isVisible());

        // unpaid billing never reports a purchase on its own
        activity.billing.purchase(activity);
        activity.billing.queryPurchases(activity);
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Pushing "noads" into purchaseEvents stands in for a completed purchase and must hide the
        // banner and both remove-ads items.
        LoanCalculatorApp.billingManager.purchaseEvents.setValue("noads");
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(nav.getMenu().findItem(R.id.navRemoveAds).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.actionRemoveAds).isVisible());
    }

    @Test
    public void interstitialOnCountedTabChangesOnlyWithReturnFlag() {
        MainActivity plain = start(new Intent());
        switchTabs(plain, 1, 0, 1, 0, 1, 0);
        // Without the return flag, no number of tab changes requests an interstitial.
        assertEquals(0, AdManager.getInstance().interstitialRequests);

        // the first page's selection at start counts as the first change
        MainActivity returned = start(new Intent().putExtra("return_to_main_act", true));
        switchTabs(returned, 1);
        assertEquals(0, AdManager.getInstance().interstitialRequests);
        switchTabs(returned, 0);
        // The start selection is change one, the switch to 1 is change two, and the switch back to
        // 0 is change three, which makes the single request.
        assertEquals(1, AdManager.getInstance().interstitialRequests);
        switchTabs(returned, 0, 1, 0, 1, 0);
        // Later switches request no more.
        assertEquals(1, AdManager.getInstance().interstitialRequests);
    }

    private static void switchTabs(MainActivity activity, int... tabs) {
        ViewPager2 pager = activity.findViewById(R.id.pager);
        for (int tab : tabs) {
            // false skips the animation, so each change lands before idle runs.
            pager.setCurrentItem(tab, false);
            idle();
        }
    }
}
