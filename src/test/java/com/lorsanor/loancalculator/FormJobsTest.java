package com.lorsanor.loancalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lorsanor.loancalculator.MainJobsTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import app.format.LoanFormatUtils;
import finance.loan.LoanSchedule;
import mortgage.AmortizedLoan;

/** The input tab's jobs, each run from the app's start with typed input. */
@RunWith(RobolectricTestRunner.class)
public class FormJobsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void resetApp() {
        MainJobsTest.resetApp();
    }

    private void start(boolean mortgage) {
        Intent intent = new Intent().putExtra("mortgage_mode", mortgage).putExtra("nav_calc_mode_select", true);
        // The controller is kept so the restart test can pause, stop and destroy this activity.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private CharSequence error(int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    private void pickMonth(int dateInputId, int year, int month) {
        activity.findViewById(dateInputId).performClick();
        idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_date");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // Day 17 is picked on purpose: the dialog reports the first of the month, so expected
        // dates use day 1.
        dialog.updateDate(year, month, 17);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static LoanSchedule loan(double amount, int years, double rate) {
        // Expected values come from the same model classes the screen uses, so asserts compare
        // formatted output, not hand-computed numbers.
        LoanSchedule loan = new LoanSchedule("", "", amount, years, 0, 0, rate, 12, new Date(), true);
        loan.buildSchedule(12);
        return loan;
    }

    private static AmortizedLoan mortgage(double price, double downPct, double pmi) {
        // The principal is the price less the down payment: 300000 × (1 − 10/100) = 270000. 3000,
        // 1200 and 100 match the tax, insurance and HOA typed in the mortgage test.
        AmortizedLoan m = new AmortizedLoan("", "", "", "", "", "", price * (1 - downPct / 100), 0, 30, 0, 6,
                new Date(), 0, 0, 1, 12, price, downPct, 3000, 1200, pmi, false, 100, true, true, true, 0);
        m.buildSchedule(12);
        return m;
    }

    private static String money(double value) {
        return LoanFormatUtils.formatCurrency(value);
    }

    @Test
    public void loanModeCalculatesTypedLoan() {
        start(false);
        type(R.id.main_amount_input, "150000");
        type(R.id.years_input, "20");
        type(R.id.annual_rate_input, "5");
        pickMonth(R.id.start_date_input, 2030, 0);
        menu(R.id.actionCalculateLoan);

        // Deprecated Date counts years from 1900 and months from 0, so Date(130, 0, 1) is 1
        // January 2030, matching pickMonth(2030, 0).
        LoanSchedule expected = new LoanSchedule("", "", 150000, 20, 0, 0, 5, 12, new Date(130, 0, 1), true);
        expected.buildSchedule(12);
        assertEquals(money(expected.summary.periodicPayment), text(R.id.alternate_amount_view));
        assertEquals(money(expected.summary.totalPayments), text(R.id.total_payments_view));
        assertEquals(money(expected.summary.totalInterest), text(R.id.total_interest_view));
        assertEquals(LoanFormatUtils.formatMonthYear(expected.summary.lastDate), text(R.id.last_payment_date_view));
    }

    @Test
    public void solveForAmountFromTypedPayment() {
        start(false);
        activity.findViewById(R.id.solve_for_amount).performClick();
        idle();
        assertEquals(activity.getString(R.string.form_payment), text(R.id.main_amount_label));
        type(R.id.main_amount_input, "1000");
        menu(R.id.actionCalculateLoan);

        // With an amount of 0 and a fixed payment of 1000, the balance the model solves for is the
        // amount the screen should show.
        LoanSchedule expected = new LoanSchedule("", "", 0, 30, 0, 0, 6, 12, new Date(), true);
        expected.setSolveForPayment(false);
        expected.setPayment(1000);
        expected.buildSchedule(12);
        assertEquals(money(expected.getCurrentBalance()), text(R.id.alternate_amount_view));
        assertEquals(money(expected.summary.totalPayments), text(R.id.total_payments_view));
    }

    @Test
    public void amountUnderTenShowsErrorAndKeepsResults() {
        start(false);
        // The total is read before the bad input so the test can prove that a failed check leaves
        // the old results shown.
        String total = text(R.id.total_payments_view);
        type(R.id.main_amount_input, "5");
        menu(R.id.actionCalculateLoan);
        assertEquals(activity.getString(R.string.form_error_loan_amount), error(R.id.main_amount_input));
        assertEquals(total, text(R.id.total_payments_view));
    }

    @Test
    public void rateBasisSwitchConvertsRate() {
        start(false);
        select(R.id.rate_basis_spinner, 1);
        // The default 6% annual rate shows as 6 / 12 = 0.5 per month. The effective basis is
        // (1.005^12 − 1) × 100 ≈ 6.168.
        assertEquals(LoanFormatUtils.formatNumberDigits(0.5, 3), text(R.id.annual_rate_input));
        select(R.id.rate_basis_spinner, 2);
        assertEquals(LoanFormatUtils.formatNumberDigits((Math.pow(1.005, 12) - 1) * 100, 3), text(R.id.annual_rate_input));
    }

    @Test
    public void mortgageShowsPaymentsWithAndWithoutPmi() {
        start(true);
        type(R.id.home_price_input, "300000");
        type(R.id.down_payment_input, "10");
        type(R.id.property_tax_input, "3000");
        type(R.id.insurance_input, "1200");
        type(R.id.pmi_input, "0.5");
        type(R.id.hoa_input, "100");
        menu(R.id.actionCalculateLoan);

        AmortizedLoan expected = mortgage(300000, 10, 0.5);
        assertTrue(shown(R.id.pmi_payment_row) && shown(R.id.pmi_input_row));
        assertEquals(money(expected.summary.earlyCost), text(R.id.mortgage_alternate_view));
        assertEquals(money(expected.summary.annualCost), text(R.id.alternate_amount_view));
        assertTrue(text(R.id.pmi_label).endsWith(LoanFormatUtils.formatMonthYear(expected.summary.refinanceDate)));
        assertEquals(money(expected.summary.totalPayments), text(R.id.total_payments_view));

        // Typing 25% hides the PMI rows without a recalculation, so visibility follows the text
        // change itself.
        type(R.id.down_payment_input, "25");
        assertTrue(!shown(R.id.pmi_payment_row) && !shown(R.id.pmi_input_row));
    }

    @Test
    public void mortgagePmiAlertOnceAndDownPaymentConversion() {
        start(true);
        type(R.id.home_price_input, "300000");
        type(R.id.down_payment_input, "10");
        type(R.id.pmi_input, "0");
        menu(R.id.actionCalculateLoan);
        // The alert must appear for 0 PMI at 10% down. After it is dismissed, the same calculation
        // must not raise it again.
        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("amount_alert");
        assertNotNull(alert);
        alert.dismiss();
        idle();
        menu(R.id.actionCalculateLoan);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("amount_alert"));

        select(R.id.down_payment_type, 1);
        // Switching to an amount converts 10% of 300000 to 30000. Switching back gives 10 again.
        assertEquals(LoanFormatUtils.formatNumberDigits(30000, 2), text(R.id.down_payment_input));
        select(R.id.down_payment_type, 0);
        assertEquals(LoanFormatUtils.formatNumberDigits(10, 3), text(R.id.down_payment_input));
    }

    @Test
    public void extraPaymentsShowSavingsAndErrors() {
        start(false);
        activity.findViewById(R.id.extra_payments_header).performClick();
        idle();
        assertTrue(shown(R.id.extra_payments_section));
        type(R.id.extra_payment_input, "200");
        type(R.id.extra_first_period_input, "1");
        menu(R.id.actionCalculateLoan);

        // 200000 is the default amount. The extra 200 starts at period 1.
        LoanSchedule expected = new LoanSchedule("", "", "", "", "", "", true, 200000, 0, 30, 0, 6, new Date(), 12, 0, 12, 200, 1, true);
        expected.buildSchedule(12);
        assertEquals(money(expected.summary.extraTotal), text(R.id.interest_saved_view));
        assertEquals(LoanFormatUtils.monthsToText(expected.summary.extraCount, activity, 12), text(R.id.time_saved_view));

        // only the first extra period changes, then Done on its keyboard
        type(R.id.extra_first_period_input, "13");
        ((EditText) activity.findViewById(R.id.extra_first_period_input)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done on the keyboard recalculates without the menu item, so the new first period shows
        // at once.
        idle();
        expected.setExtraPaymentPeriod(13);
        expected.buildSchedule(12);
        assertEquals(money(expected.summary.extraTotal), text(R.id.interest_saved_view));

        type(R.id.extra_payment_input, "5");
        menu(R.id.actionCalculateLoan);
        assertEquals(activity.getString(R.string.form_error_extra_amount), error(R.id.extra_payment_input));
        type(R.id.extra_payment_input, "200");
        // Period 0 is rejected, as is an extra amount of 5.
        type(R.id.extra_first_period_input, "0");
        menu(R.id.actionCalculateLoan);
        assertEquals(activity.getString(R.string.form_error_extra_period), error(R.id.extra_first_period_input));
    }

    @Test
    public void refinanceCardComparesNewLoan() {
        start(false);
        menu(R.id.actionSummaryShow);
        assertTrue(shown(R.id.refinance_card));
        type(R.id.refinance_rate_input, "4");
        type(R.id.refinance_years_input, "20");
        type(R.id.refinance_cost_input, "3000");
        Date now = new Date();
        // getYear counts from 1900, hence + 1900 for the picker. The expected date below passes
        // the raw value to the deprecated constructor.
        pickMonth(R.id.refinance_date_input, now.getYear() + 1900 + 5, now.getMonth());
        activity.findViewById(R.id.refinance_calculate_button).performClick();
        idle();

        LoanSchedule expected = loan(200000, 30, 6);
        expected.setAnnualRate(4);
        expected.setElapsedYears(20);
        expected.setPrincipal(3000);
        expected.setCurrentDate(new Date(now.getYear() + 5, now.getMonth(), 1));
        expected.computeSummary(12);
        assertTrue(shown(R.id.refinance_results));
        assertEquals(money(expected.summary.regularPayment), text(R.id.new_payment_view));
        assertEquals(money(expected.summary.totalPaid), text(R.id.new_total_view));
        assertEquals(money(expected.summary.totalPayments), text(R.id.current_total_view));
        assertTrue(text(R.id.refinance_savings_message).length() > 0);

        // The prepay check recalculates at once, with no calculate click.
        activity.findViewById(R.id.refinance_prepay_check).performClick();
        expected.setPrepayAllowed(true);
        expected.computeSummary(12);
        assertEquals(money(expected.summary.shortfall), text(R.id.new_cost_view));
        assertEquals(money(expected.summary.totalPaid), text(R.id.new_total_view));

        // A date 40 years ahead lies past the 30-year loan and is refused.
        pickMonth(R.id.refinance_date_input, now.getYear() + 1900 + 40, 0);
        assertEquals(activity.getString(R.string.form_error_refinance_date), error(R.id.refinance_date_input));

        activity.findViewById(R.id.refinance_help_link).performClick();
        assertEquals(RefinanceHelpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editedDraftComesBackAfterRestart() throws Exception {
        start(false);
        type(R.id.main_amount_input, "123456");
        type(R.id.years_input, "12");
        menu(R.id.actionCalculateLoan);
        // Destroying the activity and clearing statics acts like a process restart, so the draft
        // has to come back from stored state.
        controller.pause().stop().destroy();
        resetApp();
        start(false);
        // The amount comes back formatted with two digits.
        assertEquals(LoanFormatUtils.formatNumberDigits(123456, 2), text(R.id.main_amount_input));
        assertEquals("12", text(R.id.years_input));
    }
}
