package com.lorsanor.loancalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.lorsanor.loancalculator.MainJobsTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import app.format.LoanFormatUtils;
import finance.loan.LoanSchedule;
import mortgage.LoanStore;

/** Validation rules and branches of the input tab. */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // Statics are cleared before every start so no loan or mode leaks in from an earlier test.
        MainJobsTest.resetApp();
        start();
    }

    private ActivityController<MainActivity> start() {
        // Built without extras, so the form opens in its default loan mode.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return controller;
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void calculate() {
        shadowOf(activity).clickMenuItem(R.id.actionCalculateLoan);
        idle();
    }

    /**
     * periodsPerYear 4 matches the quarterly entry at spinner position 2.
     */
    private static LoanSchedule loan(double amount, int years, int periodsPerYear) {
        LoanSchedule loan = new LoanSchedule("", "", amount, years, 0, 0, 6, periodsPerYear, new Date(), true);
        loan.buildSchedule(12);
        return loan;
    }

    @Test
    public void inputCorrectedAfterAnErrorIsCalculated() {
        type(R.id.main_amount_input, "5");
        calculate();
        type(R.id.main_amount_input, "150000");
        calculate();
        assertEquals(LoanFormatUtils.formatCurrency(loan(150000, 30, 12).summary.periodicPayment), text(R.id.alternate_amount_view));
        // a failed check leaves later changes live: the frequency change recalculates the new amount
        type(R.id.main_amount_input, "5");
        calculate();
        type(R.id.main_amount_input, "120000");
        ((Spinner) activity.findViewById(R.id.payment_frequency_spinner)).setSelection(2);
        idle();
        assertEquals(LoanFormatUtils.formatCurrency(loan(120000, 30, 4).summary.periodicPayment), text(R.id.alternate_amount_view));
    }

    @Test
    public void termAndRateLimits() {
        // A zero term raises the term_alert dialog, not a field error.
        type(R.id.years_input, "0");
        type(R.id.months_input, "0");
        calculate();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("term_alert"));

        type(R.id.years_input, "30");
        // A rate of 1001 is out of range and sets an error on the field.
        type(R.id.annual_rate_input, "1001");
        calculate();
        assertEquals(activity.getString(R.string.form_error_rate), ((EditText) activity.findViewById(R.id.annual_rate_input)).getError());
    }

    @Test
    public void paymentFrequencyChangeRecalculates() {
        ((Spinner) activity.findViewById(R.id.payment_frequency_spinner)).setSelection(2);
        idle();
        assertTrue(text(R.id.alternate_amount_label).startsWith(activity.getString(R.string.quarterly)));
        assertEquals(LoanFormatUtils.formatCurrency(loan(200000, 30, 4).summary.periodicPayment), text(R.id.alternate_amount_view));
    }

    @Test
    public void refinanceInputLimits() {
        shadowOf(activity).clickMenuItem(R.id.actionSummaryShow);
        idle();
        type(R.id.refinance_rate_input, "101");
        // The refinance rate is checked separately: 101 is refused there.
        activity.findViewById(R.id.refinance_calculate_button).performClick();
        assertEquals(activity.getString(R.string.form_error_rate), ((EditText) activity.findViewById(R.id.refinance_rate_input)).getError());
        type(R.id.refinance_rate_input, "4");
        type(R.id.refinance_years_input, "0");
        activity.findViewById(R.id.refinance_calculate_button).performClick();
        // Zero refinance years is refused too.
        assertEquals(activity.getString(R.string.form_error_refinance_years), ((EditText) activity.findViewById(R.id.refinance_years_input)).getError());
        // the loan form still takes edits after the refinance fields failed
        type(R.id.main_amount_input, "150000");
        calculate();
        assertEquals(LoanFormatUtils.formatCurrency(loan(150000, 30, 12).summary.periodicPayment), text(R.id.alternate_amount_view));
    }

    @Test
    public void editedSavedLoanIsUpdatedOnStop() throws Exception {
        LoanStore store = LoanStore.getInstance(RuntimeEnvironment.getApplication());
        LoanSchedule saved = store.getSelectedLoan();
        saved.setTitle("Home");
        store.addLoan(saved);
        // The titled loan is saved, then the singleton is dropped so the next start reloads it
        // from storage.
        store.save(RuntimeEnvironment.getApplication());
        MainJobsTest.resetStore();
        ActivityController<MainActivity> controller = start();
        type(R.id.main_amount_input, "99999");
        calculate();
        // Stopping writes the edit into the selected saved loan: the title is kept and the list
        // still holds one loan, not a copy.
        controller.pause().stop().destroy();

        MainJobsTest.resetStore();
        start();
        assertEquals(LoanFormatUtils.formatNumberDigits(99999, 2), text(R.id.main_amount_input));
        LoanSchedule selected = LoanStore.getInstance(activity).getSelectedLoan();
        assertEquals("Home", selected.getTitle());
        assertEquals(1, LoanStore.getInstance(activity).getLoans().size());
    }
}
