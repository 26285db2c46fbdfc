package com.lorsanor.loancalculator;

import android.app.Application;

import finance.loan.LoanSchedule;
import mortgage.LoanStore;
import util.BillingManager;

/**
 * Application state shared by the screens: the loan handed to SaveActivity, the device info, the
 * billing client and whether ads are on.
 */
public class LoanCalculatorApp extends Application {
    /**
     * Process-wide static fields: they are shared by every screen and reset when the process
     * restarts.
     */
    public static LoanSchedule currentLoan;
    public static String deviceInfo;
    public static BillingManager billingManager;
    public static boolean adsRemoved = false;
    public static boolean usePhoneKeypad = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, so billingManager exists by the time a
        // screen needs it.
        billingManager = new BillingManager(this);
    }

    public LoanStore getLoanStore() {
        return LoanStore.getInstance(this);
    }

    // Ads stay on until the "noads" product is purchased
    public static boolean isAdsEnabled() {
        return !adsRemoved;
    }
}
