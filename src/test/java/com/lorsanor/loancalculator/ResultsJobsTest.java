/*
 * Robolectric tests that drive MainActivity's form to a calculation and then check the results
 * page: its row list and its column header. Each test starts the activity through MainJobsTest
 * with an intent that selects loan or mortgage mode. It then types into form fields, clicks
 * toolbar menu items and moves the ViewPager2 to page 1, where the results list lives. Rows are
 * read as String[] cells from the list adapter, and the header is read as the joined texts of a
 * LinearLayout's children.
 */
package com.lorsanor.loancalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.format.LoanFormatUtils;
import finance.loan.PaymentRow;

@RunWith(RobolectricTestRunner.class)
public class ResultsJobsTest {
    /**
     * Set by start(). Every helper below reads its views from this activity, so start() must run
     * first in each test.
     */
    private MainActivity activity;

    @Before
    public void resetApp() {
        // Delegates to the shared reset in MainJobsTest before every test, the same one the other
        // job test classes call.
        MainJobsTest.resetApp();
    }

    private void start(boolean mortgage) {
        // Both extras go in together. false drives the loan form, and true drives the mortgage
        // form, whose full view adds PMI and escrow columns.
        Intent intent = new Intent().putExtra("mortgage_mode", mortgage).putExtra("nav_calc_mode_select", true);
        activity = MainJobsTest.start(intent);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void menu(int id) {
        // Clicks the item through the Robolectric shadow, then calls MainJobsTest.idle() before
        // any view is read.
        shadowOf(activity).clickMenuItem(id);
        MainJobsTest.idle();
    }

    /** Calculate on the form, then the RESULTS tab. */
    private void calculateAndShowResults() {
        // Calculation comes first. Page 1 of the pager lists the rows of the loan computed here,
        // and setCurrentItem with false switches pages without animation.
        menu(R.id.actionCalculateLoan);
        ((ViewPager2) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        MainJobsTest.idle();
    }

    private ListAdapter rows() {
        return ((ListView) activity.findViewById(R.id.resultsList)).getAdapter();
    }

    private String cell(int row, int column) {
        // Each adapter item is one row as a String[]. The tests below expect column 0 to hold the
        // period label, column 2 to fall to zero on the last row, and columns 5 and 6 to hold PMI
        // and escrow in the mortgage full view.
        return ((String[]) rows().getItem(row))[column];
    }

    private String header() {
        LinearLayout header = activity.findViewById(R.id.resultsHeader);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < header.getChildCount(); i++) {
            // Each label is followed by '|', so labels X and Y give "X|Y|". Callers only use
            // contains() on the result.
            sb.append(((TextView) header.getChildAt(i)).getText()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void twelveMonthLoanListsTwelveRowsEndingAtZero() {
        start(false);
        // Zero years plus 12 months makes a 12-period term: 12 rows numbered 1 to 12, with the
        // last (index 11) showing zero in column 2.
        type(R.id.years_input, "0");
        type(R.id.months_input, "12");
        calculateAndShowResults();

        assertEquals(12, rows().getCount());
        assertEquals("12", cell(11, 0));
        assertEquals(LoanFormatUtils.formatCurrency(0), cell(11, 2));
    }

    @Test
    public void projectedSwitchesToYearlyRows() {
        start(false);
        calculateAndShowResults();
        // Per-period row count, kept to show that the yearly view is shorter.
        int periods = rows().getCount();

        menu(R.id.actionResultsProjectedCompact);

        // Expected rows come from the loan's own annual builder, so the list must match it in size
        // and in the year label of row 1.
        ArrayList<PaymentRow> years = activity.currentLoan.buildAnnualRows(12, true);
        assertEquals(years.size(), rows().getCount());
        assertEquals(LoanFormatUtils.formatYear(years.get(1).getPeriodDate()), cell(1, 0));
        assertTrue(rows().getCount() < periods);
    }

    @Test
    public void breakdownWithExtrasHasFewerRows() {
        start(false);
        // Opens the extra payments section before calculating; no amount is typed here.
        activity.findViewById(R.id.extra_payments_header).performClick();
        calculateAndShowResults();
        menu(R.id.actionResultsBreakDownCompact);
        // The compact breakdown's count is the baseline, and the full breakdown must then show
        // fewer rows.
        int withoutExtras = rows().getCount();

        menu(R.id.actionResultsBreakDown);

        assertTrue(rows().getCount() < withoutExtras);
    }

    @Test
    public void fullViewAddsPrincipalAndInterestCompactRemovesThem() {
        start(false);
        calculateAndShowResults();
        String principal = activity.getString(R.string.col_principal);
        String interest = activity.getString(R.string.col_interest);
        // The default view is compact, with no principal column.
        assertTrue(!header().contains(principal));

        menu(R.id.actionFullView);
        assertTrue(header().contains(principal) && header().contains(interest));
        // In loan mode, each full-view row carries five cells.
        assertEquals(5, ((String[]) rows().getItem(0)).length);

        menu(R.id.actionCompactView);
        assertTrue(!header().contains(principal) && !header().contains(interest));
    }

    @Test
    public void mortgageFullViewShowsPmiUntilItStops() {
        start(true);
        // A down payment of 10 must leave PMI above zero on the first row.
        type(R.id.down_payment_input, "10");
        calculateAndShowResults();
        menu(R.id.actionFullView);

        assertTrue(header().contains(activity.getString(R.string.col_pmi)));
        assertTrue(header().contains(activity.getString(R.string.col_escrow)));
        int last = rows().getCount() - 1;
        // Column 5 must be above zero at the start and zero by the last row, while column 6 reads
        // the same on both rows.
        assertTrue(LoanFormatUtils.parseCurrency(cell(0, 5)) > 0);
        assertEquals(LoanFormatUtils.formatCurrency(0), cell(last, 5));
        assertEquals(cell(0, 6), cell(last, 6));
    }
}
