/*
 * Hosts a three-page pager (input form, results, amortization table) with a navigation drawer, a
 * per-page options menu, banner and interstitial ads, and a one-off ad-removal purchase. onCreate
 * calls initialize, which restores or saves the loan/mortgage mode and wires the pager, tab strip,
 * drawer and billing observer. When the user leaves the input page, the reloadPending and
 * resultsRefreshPending flags decide whether the form is validated again and the other two
 * fragments are refreshed. currentTab picks which menu onCreateOptionsMenu inflates, and menu
 * actions update the display flags, which are passed to the results fragment in negated form. The
 * fragments are reached only through TabPagerAdapter.getFragment, which returns null for a page
 * that has not been created yet.
 */
package com.lorsanor.loancalculator;

import util.AdManager;
import util.BillingManager;
import app.format.LoanFormatUtils;
import dialog.InfoDialog;
import finance.loan.LoanSchedule;
import mortgage.AmortizedLoan;
import mortgage.LoanStore;
import pager.PageChangeListener;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.lorsanor.uilibrary.CustomTabStrip;

import java.util.Locale;
import java.util.Objects;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * One of three display flags, with primaryMode and compactView; the results fragment receives
     * the negation of each, and the results menu uses them to choose which items are visible.
     */
    boolean fullView = true;
    boolean primaryMode;
    /**
     * Set in initialize from the intent or from the loan store; when true, buildLoanSummary casts
     * the loan to AmortizedLoan.
     */
    boolean mortgageMode = false;

    /**
     * Set only through setDetailsShown; on the results page it decides which breakdown/projected
     * items appear in the menu.
     */
    boolean detailsShown;

    boolean compactView;

    /**
     * True after resetFlags or markRefreshPending; while true, leaving the input page requires a
     * valid form and cleared only after a successful refresh in onPageSelected.
     */
    boolean reloadPending;
    /**
     * Cleared only when the amortization fragment exists and has reloaded, so a reload missed
     * because the page was absent is retried on a later tab change.
     */
    boolean resultsRefreshPending;
    /**
     * Mirrors whether the input page's summary is visible, so the input menu shows only the
     * matching show or hide item.
     */
    boolean summaryVisible = false;
    /**
     * Set in onCreate from the intent; ad counting runs only while it is true, and it is cleared
     * once an interstitial has been shown.
     */
    boolean returnToMainAct = false;

    /**
     * With the default values below, the first interstitial comes on the third counted page
     * change; the threshold then moves to 8, because the step becomes 5.
     */
    int adCounter = 0;
    int adStep = 3;
    int adThreshold = 3;       // tab changes until the next interstitial ad; after each ad the step grows by 2 and is added to the threshold
    /**
     * The page selected last; onPageSelected compares it with the new position to find the
     * direction of the change, and onCreateOptionsMenu uses it to pick the menu.
     */
    int currentTab = 0;

    LoanSchedule currentLoan;
    LoanStore loanStore;
    ViewPager2 viewPager;
    TabPagerAdapter pagerAdapter;
    CustomTabStrip tabStrip;
    DrawerLayout drawerLayout;
    InfoDialog infoDialog;
    AdManager adManager;
    BillingManager billing;
    /**
     * Kept by onCreateOptionsMenu; while it is null, updateAdVisibility does not rebuild the menu,
     * because none has been built yet.
     */
    Menu optionsMenu;

    /**
     * Shows or hides the ad container, the toolbar's remove-ads item (through a menu rebuild) and
     * the drawer's remove-ads item, all from LoanCalculatorApp.isAdsEnabled; it runs on the main
     * thread through scheduleAdUpdate.
     */
    private void updateAdVisibility() {
        View adContainer = findViewById(R.id.adMobContainer);
        if (LoanCalculatorApp.isAdsEnabled()) {
            adContainer.setVisibility(View.VISIBLE);
        } else {
            adContainer.setVisibility(View.GONE);
        }
        if (optionsMenu != null) {
            invalidateOptionsMenu();
        }
        NavigationView nav = findViewById(R.id.main_nav_view);
        nav.getMenu().findItem(R.id.navRemoveAds).setVisible(LoanCalculatorApp.isAdsEnabled());
    }


    // same as onBackPressed
    private void handleBackPress() {
        // Registered as the back callback on API 33 and newer; an open drawer consumes the back
        // press, otherwise the event goes to the back-pressed dispatcher.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Stores the three display flags, rebuilds the menu and pushes the negated flags to the
     * results fragment. For example, actionResultsProjected calls (false, false, false), so
     * updateResults receives (true, true, true).
     */
    private void applyFragmentFlags(boolean primary, boolean compact, boolean full) {
        primaryMode = primary;
        compactView = compact;
        fullView = full;
        invalidateOptionsMenu();                   // refresh the options menu
        // A null fragment means the results page has not been created; the stored flags still
        // reach it on the next refresh in onPageSelected, which passes the same negated values.
        LoanResultFragment loanResultFragment = (LoanResultFragment) pagerAdapter.getFragment(1);
        if (loanResultFragment != null) {
            loanResultFragment.updateResults(!primaryMode, !compactView, !fullView);
        }
    }

    /**
     * Changes only compactView; the results fragment is expanded exactly when the view is not
     * compact.
     */
    private void applyEditFlag(boolean compact) {
        compactView = compact;
        invalidateOptionsMenu();                                        // refresh the options menu
        LoanResultFragment loanResultFragment = (LoanResultFragment) pagerAdapter.getFragment(1);
        if (loanResultFragment != null) {
            loanResultFragment.setExpanded(!compactView);

        }
    }

    /**
     * Counts page changes only while ads are enabled and returnToMainAct is set; reaching the
     * threshold shows an interstitial and stops counting.
     */
    private void tickAdCounter() {
        if (LoanCalculatorApp.isAdsEnabled() && returnToMainAct) {
            adCounter++;
            if (adCounter == adThreshold) {
                // adStep is increased first and the new value is added: step 3 becomes 5 and
                // threshold 3 becomes 8.
                adThreshold += (adStep+=2);
                adManager.showInterstitial();
                returnToMainAct = false;
            }
        }
    }

    /**
     * Returns the activity to a fresh-scenario state: both pending flags are true, so the next
     * move off the input page validates and refreshes everything. initialize later recomputes
     * primaryMode from the selected loan.
     */
    private void resetFlags() {
        reloadPending = true;
        resultsRefreshPending = true;
        primaryMode = true;
        detailsShown = false;
        fullView = true;
        compactView = true;
    }

    /**
     * Builds the plain-text share body in four blocks: loan or mortgage parameters, estimates, an
     * extra-payments block only when extra payments are set, then the signature and privacy-policy
     * line. In mortgage mode the loan must be an AmortizedLoan or the casts throw.
     */
    private String buildLoanSummary(LoanSchedule loan) {
        StringBuilder sb = new StringBuilder();

        if (mortgageMode) {
            // MORTGAGE parameters
            sb.append(getString(R.string.mortgage_summary_title));
            sb.append("\n   ").append(getString(R.string.label_home_price)).append(": ").append(LoanFormatUtils.formatCurrency(((AmortizedLoan) loan).getPrice()));

            // When the fee is a percentage, the amount is price × rate / 100 (price 300000 at 10
            // gives 30000); otherwise the fee rate itself is the amount. getFeePercent follows in
            // parentheses.
            sb.append("\n   ").append(getString(R.string.label_down_payment)).append(": ").append(LoanFormatUtils.formatCurrency((((AmortizedLoan) loan).isPercentFee()) ? (((AmortizedLoan) loan).getPrice() * ((AmortizedLoan) loan).getFeeRate() / 100.0) : (((AmortizedLoan) loan).getFeeRate()))).append(" (" + LoanFormatUtils.formatPercent(((AmortizedLoan) loan).getFeePercent()) + ")");
        } else {
            // LOAN parameters
            sb.append(getString(R.string.loan_summary_title));
        }

        sb.append("\n   ").append(getString(R.string.label_principal)).append(": ").append(LoanFormatUtils.formatCurrency(loan.getCurrentBalance()));

        sb.append( "\n   ").append(getString(R.string.label_payment_frequency)).append(": ").append(LoanFormatUtils.frequencyLabel(this, loan.getPeriodsPerYear(), false));

        sb.append( "\n   ").append(getString(R.string.label_loan_length)).append(": ").append(LoanFormatUtils.describeYearsMonths(this, loan.getTotalTermMonths()));

        // The rate is formatted to 3 digits and given a literal percent sign, unlike the currency
        // fields.
        sb.append( "\n   ").append(getString(R.string.label_interest_rate)).append(": ").append(LoanFormatUtils.formatNumberDigits(loan.getInterestRate(), 3) + "%");

        if (mortgageMode) {
            sb.append("\n   ").append(getString(R.string.label_isurance)).append(": ").append(LoanFormatUtils.formatCurrency(((AmortizedLoan) loan).getTax()));
            sb.append("\n   ").append(getString(R.string.label_mortgage_insurance)).append(": ").append(LoanFormatUtils.formatCurrency(((AmortizedLoan) loan).getInsurance()));
            // The PMI line uses the same under-20-percent test as the refinance figures below, so
            // both appear or vanish together.
            if (((AmortizedLoan) loan).getFeePercent() < 20.0) {
                sb.append("\n   ").append(getString(R.string.label_pmi)).append(": ").append(LoanFormatUtils.formatNumberDigits(((AmortizedLoan) loan).getSurcharge(), 3));
            }
            sb.append("\n   ").append(getString(R.string.label_annual_fee)).append(": ").append(LoanFormatUtils.formatCurrency(((AmortizedLoan) loan).getAnnualFee()));
        }

        sb.append( "\n   ").append(getString(R.string.label_payment_start_date)).append(": ").append(LoanFormatUtils.formatMonthYear(loan.getNextDate()));
        // A blank line separating the parameters from the estimate block.
        sb.append( "\n" );                                                                                                                                                                  // Loan Estimate Information
        sb.append( "\n" ).append(getString(R.string.loan_estimate_label));
        if (mortgageMode) {
            // MORTGAGE LOAN ESTIMATES
            AmortizedLoan mortgage = (AmortizedLoan) loan;

            // The refinance figures are shown only under 20 percent down, with a non-negative
            // cutoffIndex and a refinanceDate. Otherwise the other label is used, with the total payment
            // including escrow.
            if ((mortgage.getFeePercent() < 20.0) &&
                    (mortgage.summary.cutoffIndex >= 0) &&
                    (mortgage.summary.refinanceDate != null)
            ) {
                sb.append( "\n   " ).append(getString(R.string.refi_loan_amount)).append(": ").append(LoanFormatUtils.formatCurrency(mortgage.summary.monthlyExtras));
                sb.append( "\n   " ).append(LoanFormatUtils.frequencyLabel(this, loan.getPeriodsPerYear(), false)).append(" ").append(getString(R.string.pi)).append(" ").append(LoanFormatUtils.formatMonthYear(mortgage.summary.refinanceDate)).append(": ").append(LoanFormatUtils.formatCurrency(mortgage.summary.earlyCost));
                sb.append( "\n   " ).append(LoanFormatUtils.frequencyLabel(this, loan.getPeriodsPerYear(), false)).append(" ").append(getString(R.string.total_payment)).append(" ").append(LoanFormatUtils.formatMonthYear(mortgage.summary.refinanceDate)).append(": ").append(LoanFormatUtils.formatCurrency(mortgage.summary.annualCost));
            } else {
                // This branch covers 20 percent down or more, or a missing cutoff/refinance date;
                // it uses the alternative amount label and reports only the total payment
                // including escrow.
                sb.append( "\n   " ).append(getString(R.string.refi_loan_amount_irrelevant)).append(": ").append(LoanFormatUtils.formatCurrency(mortgage.summary.monthlyExtras));
                sb.append( "\n   " ).append(LoanFormatUtils.frequencyLabel(this, loan.getPeriodsPerYear(), false)).append(" ").append(getString(R.string.total_payment_with_escrow)).append(": ").append(LoanFormatUtils.formatCurrency(mortgage.summary.annualCost));
            }

            sb.append( "\n   " ).append(getString(R.string.label_total_cashflow)).append(": ").append(LoanFormatUtils.formatCurrency(mortgage.summary.totalPayments));
            sb.append( "\n   " ).append(getString(R.string.label_total_interests)).append(": ").append(LoanFormatUtils.formatCurrency(mortgage.summary.totalInterest));
            sb.append( "\n   " ).append(getString(R.string.label_last_payment_date)).append(": ").append(LoanFormatUtils.formatMonthYear(mortgage.summary.lastDate));
        } else {
            // LOAN ESTIMATES
            sb.append("\n   ").append(LoanFormatUtils.frequencyLabel(this, loan.getPeriodsPerYear(), false)).append(" ").append(getString(R.string.payment)).append(": ").append(LoanFormatUtils.formatCurrency(loan.summary.periodicPayment));
            sb.append("\n   ").append(getString(R.string.label_total_cashflow)).append(": ").append(LoanFormatUtils.formatCurrency(loan.summary.totalPayments));
            sb.append("\n   ").append(getString(R.string.label_total_interests)).append(": ").append(LoanFormatUtils.formatCurrency(loan.summary.totalInterest));
            sb.append("\n   ").append(getString(R.string.label_last_payment_date)).append(": ").append(LoanFormatUtils.formatMonthYear(loan.summary.lastDate));
        }

        // An extra frequency of 0 means no extra payments; initialize uses the same test to set
        // primaryMode.
        if ( loan.getExtraFrequency() > 0 ){
            sb.append("\n\n").append(getString(R.string.extra_payments_label));
            sb.append("\n   ").append(getString(R.string.label_frequency_extra_payments)).append(": ").append(LoanFormatUtils.frequencyLabel(this, loan.getExtraFrequency(), false));   // once a year, once a month…
            sb.append("\n   ").append(getString(R.string.label_extra_payment)).append(": ").append(LoanFormatUtils.formatCurrency(loan.getExtraPayment()));
            // The period is appended as a raw number, without formatting.
            sb.append("\n   ").append(getString(R.string.label_not_extra_before_period)).append(": ").append(loan.getExtraPaymentPeriod());
            sb.append("\n   ").append(getString(R.string.interest_saved)).append(": ").append(LoanFormatUtils.formatCurrency(loan.summary.extraTotal));
            sb.append("\n   ").append(getString(R.string.term_shortened)).append(": ").append(LoanFormatUtils.describeYearsMonths(this, loan.summary.extraCount));
        }

        // The "[0]" placeholder in the policy string is replaced with the app name; the drawer's
        // share action builds the same text.
        String appPrivacyPolicy = getString(R.string.lorsanor_privacy_policy)
                .replace("[0]", getString(R.string.app_name));
        sb.append("\n\n").append(getString(R.string.share_signature))
                .append("\n\n").append(appPrivacyPolicy);

        return sb.toString();
    }


    // Return the loan's title, or a default title when it has none
    private String getLoanTitle(LoanSchedule loan) {
        // A null or empty title both fall back to the default title resource.
        return (loan.getTitle() != null && !loan.getTitle().isEmpty())
                ? loan.getTitle()
                : getString(R.string.default_loan_title);
    }

    // Handler on the UI thread
    private Handler mainHandler() {
        // A new Handler is created on each call; posting to the main looper lets callers on any
        // thread defer UI work to the UI thread.
        return new Handler(Looper.getMainLooper());
    }

    // Set up the screen and store or restore the Mortgage/Loan mode
    private void initialize(Intent intent) {
        // Night mode is applied from the default preferences before the layout is inflated, so the
        // first inflation already uses the chosen theme.
        LoanFormatUtils.applyNightMode(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));           // read SharedPreferences

        // Without the nav_calc_mode_select flag this value is replaced below by the stored mode,
        // so the extra only takes effect when a drawer selection sent it.
        mortgageMode = intent.getBooleanExtra("mortgage_mode", false);

        boolean calcModeSelected = intent.getBooleanExtra("nav_calc_mode_select", false);

        loanStore = ((LoanCalculatorApp) getApplication()).getLoanStore();

        // Mortgage/Loan mode
        if (calcModeSelected) {
            // A drawer switch saves the new mode, so later launches without the flag restore it.
            loanStore.setMortgageMode(mortgageMode, getApplicationContext());
        } else {
            // Retrieve last selected calc mode from Data Store
            mortgageMode = loanStore.isMortgageMode();
        }

        // Must come before every findViewById below, which would otherwise return null.
        setContentView(R.layout.activity_main);

        // reset some flags
        resetFlags();

        LoanCalculatorApp.deviceInfo = LoanFormatUtils.getDeviceInfo(this);

        // The ad manager is given the banner container and ad view ids here; loadAds in onResume
        // attaches it and requests ads.
        adManager = AdManager.getInstance().init(this, R.id.adBannerContainer,
                "YOUR_AD_UNIT_ID",
                "YOUR_SECOND_AD_UNIT_ID",
                R.id.adView, null);

        billing = LoanCalculatorApp.billingManager;
        // The product id passed here is the one onProductPurchased checks before removing ads.
        billing.init("noads", "YOUR_GOOGLE_PLAY_LICENSE_KEY");

        // Purchase events are observed with this activity as the lifecycle owner, so they reach
        // onProductPurchased only while the activity is active.
        billing.purchaseEvents.observe(this, this::onProductPurchased);

        // primaryMode starts true when the selected loan has no extra payments, and false when it
        // has some.
        if (LoanStore.getInstance(this).getSelectedLoan().getExtraFrequency() == 0) {
            primaryMode = true;
        } else {
            primaryMode = false;
        }

        viewPager = findViewById(R.id.pager);
        // A limit of 3 covers both other pages from any position, so once created, all three
        // fragments stay around for getFragment to find.
        viewPager.setOffscreenPageLimit(3);
        pagerAdapter = new TabPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        tabStrip = findViewById(R.id.tabs);
        tabStrip.setViewPager(viewPager);

        // Style the CustomTabStrip  
        tabStrip.setIndicatorColor(ContextCompat.getColor(this, R.color.tab_indicator_color));
        tabStrip.setTextColor(Color.LTGRAY); // Light grey for unselected tabs  
        tabStrip.setSelectedTextColor(Color.WHITE); // Solid white for selected tab  
        tabStrip.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_strip_background));
        tabStrip.setDividerColor(Color.LTGRAY); // Light grey divider  

        // Returning false blocks a tab tap; canSwitchTab refuses only when a refresh is pending
        // and the form is invalid.
        tabStrip.setOnTabClickListener(tabIndex -> {
            return canSwitchTab(tabIndex);
        });

        tabStrip.setOnPageChangeListener(new PageChangeListener() {
            @Override
            public void onPageScrollStateChanged(final int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every page selection counts toward the interstitial threshold, whatever
                // direction it goes.
                tickAdCounter();

                // Leaving [input fields] fragment (pos 0) for pos 1 (Results) or pos2 (Amortization)
                if (currentTab == 0 && (position == 1 || position == 2)) {

                    LoanFormatUtils.hideKeyboard(MainActivity.this);

                    if (reloadPending) {
                        LoanFormFragment loanFormFragment = (LoanFormFragment) pagerAdapter.getFragment(0);
                        // A form fragment that does not exist yet is treated as valid, so the
                        // refresh goes ahead.
                        if (loanFormFragment == null || loanFormFragment.verifyInput()) {
                            if (loanFormFragment != null) {
                                loanFormFragment.updateView();
                            }

                            LoanResultFragment loanResultFragment = (LoanResultFragment) pagerAdapter.getFragment(1);
                            if ( loanResultFragment != null ){
                                loanResultFragment.updateResults(!primaryMode, !compactView, !fullView);
                            }

                            // The amortization reload may be skipped here if that page does not
                            // exist; the flag then stays set for the later results-to-amortization
                            // move.
                            if (resultsRefreshPending) {
                                AmortizationFragment amortizationFragment = (AmortizationFragment) pagerAdapter.getFragment(2);
                                if (amortizationFragment != null) {
                                    amortizationFragment.reloadLoan();
                                    resultsRefreshPending = false;
                                }
                            }
                            invalidateOptionsMenu();
                            reloadPending = false;
                        } else {
                            // Invalid input sends the pager back to the input page; position is
                            // reset so currentTab below stays 0.
                            viewPager.setCurrentItem(0);
                            position = 0;
                        }
                    } else {
                        invalidateOptionsMenu();
                    }
                } else if (currentTab == 1 && (position == 2)) {
                    // refresh the amortization table if needed
                    AmortizationFragment amortizationFragment = (AmortizationFragment) pagerAdapter.getFragment(2);
                    if (resultsRefreshPending && amortizationFragment != null) {
                        amortizationFragment.reloadLoan();
                        resultsRefreshPending = false;
                    }

                    // Refresh Menu
                    invalidateOptionsMenu();
                }

                // rebuild the options menu when moving back to an earlier tab
                if (currentTab > position) {
                    invalidateOptionsMenu();
                }
                // save currentTab
                currentTab = position;
            }


            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });

        // Dialog
        infoDialog = new InfoDialog(this, getString(R.string.loan_loan_mode));

        Toolbar toolbar = findViewById(R.id.main_toolbar);

        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);

        // Links the drawer to the toolbar's hamburger icon; syncState sets the icon to the
        // drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open
                , R.string.navigation_drawer_close
        );
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.main_nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The drawer's second item is checked in mortgage mode and the first otherwise; the
        // subtitle shows the same mode.
        if (mortgageMode) {
            navigationView.getMenu().getItem(1).setChecked(true);
            setSubtitle(getString(R.string.mortgage_loan_mode));
        } else {
            navigationView.getMenu().getItem(0).setChecked(true);
            setSubtitle(getString(R.string.loan_loan_mode));
        }

        // "Amortization detail" from the saved loans list opens the amortization page once the
        // pager has created its pages, so the change runs the same path as a tap on the tab
        if (intent.getBooleanExtra("show_amortization", false)) {
            viewPager.post(() -> viewPager.setCurrentItem(2, false));
        }

        // Keeps the soft keyboard hidden when the window first appears, even if an input field has
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Only the "noads" product sets adsRemoved, but every purchase event schedules an
     * ad-visibility refresh.
     */
    private void onProductPurchased(String productId) {
        if (productId.equals("noads"))
            LoanCalculatorApp.adsRemoved = true;

        scheduleAdUpdate();
    }

    /**
     * Blocks a tab tap only when a refresh is pending, the form fragment exists and verifyInput
     * fails; in every other case the switch is allowed.
     */
    private boolean canSwitchTab(int tabIndex) {
        // block leaving the input tab while its values are invalid
        if (reloadPending) {
            LoanFormFragment loanFormFragment = (LoanFormFragment) pagerAdapter.getFragment(0);
            if (loanFormFragment != null && !loanFormFragment.verifyInput()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks both pending flags, so the next move off the input page validates the form and
     * refreshes the results and amortization pages.
     */
    public void markRefreshPending() {
        reloadPending = true;
        resultsRefreshPending = true;
    }

    public void setSummaryVisibility(int visibility){

        // Only VISIBLE counts as shown; INVISIBLE and GONE both show the "show summary" item.
        summaryVisible = (visibility == View.VISIBLE);
        invalidateOptionsMenu();
    }

    public void setColoredTitle(String title) {
        ActionBar ab = getSupportActionBar();
        // Above API 23 the title is wrapped in an orange font tag and parsed as HTML; older
        // versions show plain text. The action bar must already be set, or requireNonNull throws.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Objects.requireNonNull(ab).setTitle(Html.fromHtml("<font color='#FFA500'>" + title + "</font>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            Objects.requireNonNull(ab).setTitle(title);
        }
    }

    public void setSubtitle(String subtitle) {
        ActionBar ab = getSupportActionBar();
        // Throws if called before setSupportActionBar has installed the toolbar.
        Objects.requireNonNull(ab).setSubtitle(subtitle);
    }

    public void setDetailsShown(boolean isShown) {
        detailsShown = isShown;
    }

    // Public method to load ads
    public void loadAds() {
        // Nothing is attached or requested while ads are disabled.
        if (LoanCalculatorApp.isAdsEnabled()){
            adManager.attach(this).loadAds();
        }
    }

    // Call this method whenever billing state changes
    public void scheduleAdUpdate() {
        // Safe to call from a billing callback on any thread, because the UI update is posted to
        // the main looper.
        mainHandler().post(this::updateAdVisibility);
    }


    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        // A mode switch relaunches this activity with CLEAR_TOP and nav_calc_mode_select set, so
        // initialize saves the new mode; choosing the mode already active only closes the drawer.
        if (itemId == R.id.navLoans) {
            if (mortgageMode) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("mortgage_mode", false);
                intent.putExtra("nav_calc_mode_select", true);
                startActivity(intent);
            }
        } else if (itemId == R.id.navMortgage) {
            if (!mortgageMode) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("mortgage_mode", true);
                intent.putExtra("nav_calc_mode_select", true);
                startActivity(intent);
            }
        } else if (itemId == R.id.navComparison) {
            startActivity(new Intent(this, LoanListForCompareActivity.class));
        } else if (itemId == R.id.navSettings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (itemId == R.id.navHelp) {
            startActivity(new Intent(this, HelpActivity.class));
        } else if (itemId == R.id.navAbout) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (itemId == R.id.navShare) {
            String appPrivacyPolicy = getString(R.string.lorsanor_privacy_policy)
                    .replace("[0]", getString(R.string.app_name));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            // Add subject Here
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_title));

            // Add the message with a string
            String shareMessage = getString(R.string.share_app_body) + "\n\n" + appPrivacyPolicy;

            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            // Shows the system chooser with an empty title instead of sending straight to a
            // default app.
            startActivity(Intent.createChooser(shareIntent, ""));
        } else if (itemId == R.id.navInfo) {
            // The dialog is recreated here if missing, before it is shown.
            if (infoDialog == null) {
                infoDialog = new InfoDialog(this, getString(R.string.loan_loan_mode));
            }
            infoDialog.show();
        } else if (itemId == R.id.navRemoveAds) {
            // The purchase flow starts only once billing reports ready; otherwise the tap only
            // closes the drawer.
            if (billing != null && billing.isReady()) {
                billing.purchase(this);
            }
        } else if (itemId == R.id.navPrivacy) {
            Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_link)));
            startActivity(privacyIntent);
        }

        // Every item, handled or not, closes the drawer and reports the selection as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    @Override
    public void onBackPressed() {
        // The back path used before API 33: an open drawer is closed first, and only a closed
        // drawer lets the default back behaviour run.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remember whether we were started with the return flag
        Intent intent = getIntent();
        // Ad counting in tickAdCounter depends on this flag.
        if (intent.getBooleanExtra("return_to_main_act", false)) {
            returnToMainAct = true;
        }

        // From API 33 the system back gesture goes through this callback, which uses the same
        // drawer-first logic.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBackPress);
        }

        initialize(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar.
        switch (currentTab) {
            case 1: // Results
                getMenuInflater().inflate(R.menu.menu_result, menu);

                // Exactly one of the two view toggles is visible: "full view" while compact,
                // "compact view" otherwise.
                menu.findItem(R.id.actionFullView).setVisible(compactView);
                menu.findItem(R.id.actionCompactView).setVisible(!compactView);

                // With details hidden, only one compact item shows: ProjectedCompact when fullView
                // is true, BreakDownCompact otherwise. With details shown, primaryMode true and
                // fullView true, both full items and ProjectedCompact appear.
                if (detailsShown) {
                    menu.findItem(R.id.actionResultsBreakDown).setVisible(primaryMode || !fullView);
                    menu.findItem(R.id.actionResultsProjected).setVisible(primaryMode || fullView);
                    menu.findItem(R.id.actionResultsBreakDownCompact).setVisible(!primaryMode || !fullView);
                    menu.findItem(R.id.actionResultsProjectedCompact).setVisible(!primaryMode || fullView);

                } else {
                    menu.findItem(R.id.actionResultsBreakDown).setVisible(false);
                    menu.findItem(R.id.actionResultsProjected).setVisible(false);
                    menu.findItem(R.id.actionResultsBreakDownCompact).setVisible(!fullView);
                    menu.findItem(R.id.actionResultsProjectedCompact).setVisible(fullView);
                }

                break;
            case 2: // Amortization
                getMenuInflater().inflate(R.menu.menu_amortization, menu);

                break;
            default: // Input
                getMenuInflater().inflate(R.menu.menu_main, menu);

                if (summaryVisible) {
                    menu.findItem(R.id.actionSummaryShow).setVisible(false);
                    menu.findItem(R.id.actionSummaryHide).setVisible(true);
                } else {
                    menu.findItem(R.id.actionSummaryShow).setVisible(true);
                    menu.findItem(R.id.actionSummaryHide).setVisible(false);
                }

                break;
        }
        // All three menus must contain the loan-list and remove-ads items, or findItem returns
        // null and these calls throw.
        menu.findItem(R.id.actionLoanList).setEnabled((LoanStore.getInstance(this)).hasLoans());

        menu.findItem(R.id.actionRemoveAds).setVisible(LoanCalculatorApp.isAdsEnabled());

        // keep the menu so ad state changes can refresh it
        optionsMenu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int itemId = item.getItemId();
        // Calculation stops at the first failed check: verifyInput first, then updateView, then
        // verifyElaborationInput before the summary is expanded, scrolled and the keyboard hidden.
        if (itemId == R.id.actionCalculateLoan) {
            LoanFormFragment loanFormFragment = (LoanFormFragment) pagerAdapter.getFragment(0);

            if (loanFormFragment != null) {
                if (loanFormFragment.verifyInput()) {
                    loanFormFragment.updateView();
                    if (loanFormFragment.verifyElaborationInput()) {
                        loanFormFragment.elaborateOnView();
                        loanFormFragment.scrollToEdge(false);
                        LoanFormatUtils.hideKeyboard(this);
                    }
                }
            }

        } else if (itemId == R.id.actionResultsBreakDownCompact) {
            // The four results actions map to (primary, compact, full): the breakdown items keep
            // the current compactView, while the projected items force compact and full to false.
            applyFragmentFlags(true, compactView, true);

        } else if (itemId == R.id.actionResultsProjectedCompact) {
            applyFragmentFlags(true, false, false);

        } else if (itemId == R.id.actionResultsBreakDown) {
            applyFragmentFlags(false, compactView, true);

        } else if (itemId == R.id.actionResultsProjected) {
            applyFragmentFlags(false, false, false);

        } else if (itemId == R.id.actionFullView) {
            applyEditFlag(false);

        } else if (itemId == R.id.actionCompactView) {  // Main Menu - Results - Edit / Compact
            applyEditFlag(true);

        } else if (itemId == R.id.actionNewScenario) {
            // Start new scenario
            LoanFormFragment loanFormFragment = (LoanFormFragment) pagerAdapter.getFragment(0);
            if (loanFormFragment != null) {
                // The form is reinitialised before resetFlags, so the next move off the input page
                // refreshes the other pages from the new scenario; the toast appears only when the
                // form exists.
                loanFormFragment.initializeUI(true);
                resetFlags();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_new_scenario_created), Toast.LENGTH_SHORT).show();
            }
        } else if (itemId == R.id.actionSaveLoan) {
            // Save Loan
            LoanFormFragment loanFormFragment = (LoanFormFragment) pagerAdapter.getFragment(0);
            if (loanFormFragment != null) {

                // The returned loan is stored globally even when it is null; SaveActivity starts
                // only for a non-null loan.
                LoanSchedule loan = loanFormFragment.saveLoan();

                LoanCalculatorApp.currentLoan = loan;

                if (loan != null) {
                    Log.d("loanCalc", "action_save " + loan.getTermMonths());

                    Intent intent = new Intent(this, SaveActivity.class);
                    intent.putExtra("return_to_main_act", 1);
                    startActivity(intent);
                    Log.d("loanCalc", "action_save start saveActivity");
                }
            }
            // keyboard hide after save
            LoanFormatUtils.hideKeyboard(this);
        } else if (itemId == R.id.actionSaveAsNewLoan) {
            // Save as new Loan
            LoanFormFragment loanFormFragment = (LoanFormFragment) pagerAdapter.getFragment(0);
            if (loanFormFragment != null) {

                // The duplicate replaces the global current loan, and SaveActivity opens only if
                // duplication produced one.
                LoanCalculatorApp.currentLoan = loanFormFragment.duplicateLoan();

                if (LoanCalculatorApp.currentLoan != null) {
                    // Duplicated as new loan
                    Intent intent = new Intent(this, SaveActivity.class);
                    intent.putExtra("return_to_main_act", 1);
                    startActivity(intent);
                }
            }
            // keyboard hide after duplicate
            LoanFormatUtils.hideKeyboard(this);
        } else if (itemId == R.id.actionSummaryShow) {
            LoanFormFragment loanFormFragment = (LoanFormFragment) pagerAdapter.getFragment(0);
            if (loanFormFragment != null) {
                // Only changes the form fragment; the menu items switch once the summary's new
                // visibility reaches setSummaryVisibility.
                loanFormFragment.setElaborateVisibility(View.VISIBLE);
            }

        } else if (itemId == R.id.actionSummaryHide) {
            LoanFormFragment loanFormFragment = (LoanFormFragment) pagerAdapter.getFragment(0);
            if (loanFormFragment != null) {
                loanFormFragment.setElaborateVisibility(View.GONE);
            }

        } else if (itemId == R.id.actionHelp) {
            startActivity(new Intent(this, HelpActivity.class));

        } else if (itemId == R.id.actionLoanList) {
            startActivity(new Intent(this, LoanListActivity.class));

        } else if (itemId == R.id.actionShare) {
            // Share the summary of the current, valid loan
            LoanFormFragment loanFormFragment = (LoanFormFragment) pagerAdapter.getFragment(0);
            if (loanFormFragment != null) {
                if ( loanFormFragment.verifyInput()) {
                    // The shared text is built from the loan returned by updateView, so it
                    // matches the validated inputs.
                    LoanSchedule loan = loanFormFragment.updateView();

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");

                    // The share subject is the loan title, or the default title when it is blank.
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getLoanTitle(loan));

                    String loanSummary = buildLoanSummary(loan);

                    shareIntent.putExtra(Intent.EXTRA_TEXT, loanSummary);
                    startActivity(Intent.createChooser(shareIntent, ""));
                }
            }
        } else if (itemId == R.id.actionInfo) {
            if (infoDialog == null) {
                infoDialog = new InfoDialog(this, getString(R.string.loan_loan_mode));
            }
            infoDialog.show();
        } else if (itemId == R.id.actionRemoveAds) {
            if (billing != null && billing.isReady()) {
                billing.purchase(this);
            }
        }
        // Every item, including those handled above, falls through to the superclass, and its
        // result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks billing for existing purchases on every resume, once it is ready, so a purchase
        // made elsewhere can still remove ads.
        if (billing != null && billing.isReady()) {
            billing.queryPurchases(this);
        }

        // Load ads if not premium
        loadAds();

        // Resume infoDialog
        infoDialog.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        infoDialog.start();
    }

    /**
     * Provides the three fixed pages and their tab titles; getFragment lets the activity reach a
     * page's fragment without keeping references.
     */
    public class TabPagerAdapter extends FragmentStateAdapter implements CustomTabStrip.TitleProvider {
        public TabPagerAdapter(FragmentActivity fm) {
            super(fm);
        }

        @Override
        public Fragment createFragment(int pos) {
            switch (pos) {
                case 1:
                    return LoanResultFragment.newInstance();
                case 2:
                    return AmortizationFragment.newInstance();
                default:
                    return LoanFormFragment.newInstance();
            }
        }

        public Fragment getFragment(int pos) {
            // FragmentStateAdapter tags each fragment "f" plus its item id, which is the position
            // under the default ids, so this lookup returns null until that page has been created.
            return getSupportFragmentManager().findFragmentByTag("f" + pos);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the default locale; any position outside 0–2 gets a null
            // title.
            Locale locale = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.label_input).toUpperCase(locale);
                case 1:
                    return getString(R.string.label_results).toUpperCase(locale);
                case 2:
                    return getString(R.string.label_amortization).toUpperCase(locale);
            }
            return null;
        }

        @Override
        public int getItemCount() {
            // Fixed at three; every position used by the activity and the tab strip (0 input, 1
            // results, 2 amortization) falls in this range.
            return 3;
        }
    }

}
