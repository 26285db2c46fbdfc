package com.lorsanor.loancalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;



@RunWith(RobolectricTestRunner.class)
public class AmortizationJobsTest {
    private MainActivity activity;

    @Before
    public void resetApp() {
        MainJobsTest.resetApp();
    }

    private void start(boolean mortgage) {
        // Every test passes both extras; mortgage_mode chooses the mortgage form that the PMI
        // tests type into.
        Intent intent = new Intent().putExtra("mortgage_mode", mortgage).putExtra("nav_calc_mode_select", true);
        activity = MainJobsTest.start(intent);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void extras() {
        // Opening the section is enough for the extra-payment results below, so its default inputs
        // already hold an extra payment.
        activity.findViewById(R.id.extra_payments_header).performClick();
    }

    /** Calculate on the form, then the AMORTIZATION tab. */
    private void calculateAndShowCharts() {
        shadowOf(activity).clickMenuItem(R.id.actionCalculateLoan);
        ((ViewPager2) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        MainJobsTest.idle();
    }

    private LineChart lineChart() {
        return activity.findViewById(R.id.lineChart);
    }

    private BarDataSet bars() {
        return ((BarChart) activity.findViewById(R.id.barChart8)).getData().getDataSetByIndex(0);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.titleView10)).getText().toString();
    }

    @Test
    public void lineChartHoldsOneBalanceLineFromAmountToZero() {
        start(false);
        type(R.id.main_amount_input, "150000");
        calculateAndShowCharts();

        LineData data = lineChart().getData();
        assertEquals(1, data.getDataSetCount());
        LineDataSet balance = data.getDataSetByIndex(0);
        // With one line, the balance runs from the typed amount down to zero and the legend stays
        // off.
        assertEquals(150000f, balance.getEntryForIndex(0).getY(), 0.01f);
        assertEquals(0f, balance.getEntryForIndex(balance.getEntryCount() - 1).getY(), 0.01f);
        assertFalse(lineChart().getLegend().isEnabled());
    }

    @Test
    public void extraPaymentsAddASecondLineAndTheLegend() {
        start(false);
        extras();
        calculateAndShowCharts();

        LineData data = lineChart().getData();
        assertEquals(2, data.getDataSetCount());
        assertEquals(activity.getString(R.string.with_extra), data.getDataSetByIndex(1).getLabel());
        assertTrue(data.getDataSetByIndex(1).getEntryCount() < data.getDataSetByIndex(0).getEntryCount());
        assertTrue(lineChart().getLegend().isEnabled());
    }

    @Test
    public void thirtyYearLoanHasOneStackedBarPerYear() {
        start(false);
        type(R.id.years_input, "30");
        calculateAndShowCharts();

        assertEquals(activity.getString(R.string.yearly_detail), title());
        // A 30-year term gives 30 yearly bars. Each bar stacks two values, principal then
        // interest, as the prepay test compares.
        assertEquals(30, bars().getEntryCount());
        assertEquals(2, bars().getEntryForIndex(0).getYVals().length);
    }

    @Test
    public void tenYearLoanHasOneStackedBarPerPeriod() {
        start(false);
        type(R.id.years_input, "10");
        calculateAndShowCharts();

        assertEquals(activity.getString(R.string.monthly_detail), title());
        // Ten years or less is grouped by period: 10 × 12 = 120 bars.
        assertEquals(120, bars().getEntryCount());
    }

    @Test
    public void extraPaymentsShowRegularAndPrepayBars() {
        start(false);
        extras();
        calculateAndShowCharts();

        assertEquals(activity.getString(R.string.chart_prepay), title());
        assertEquals(2, bars().getEntryCount());
        // same principal, less interest with the extras
        float[] regular = bars().getEntryForIndex(0).getYVals();
        float[] prepay = bars().getEntryForIndex(1).getYVals();
        // Index 0 is principal and index 1 is interest.
        assertEquals(regular[0], prepay[0], 0.01f);
        assertTrue(prepay[1] < regular[1]);
        // Axis positions count from 1, so the second bar, prepay, sits at x = 2.
        assertEquals("Prepay", barAxisLabel(2f));
    }

    private String barAxisLabel(float x) {
        return ((BarChart) activity.findViewById(R.id.barChart8)).getXAxis().getValueFormatter().getFormattedValue(x);
    }

    @Test
    public void termJustOverTenYearsIsGroupedByYear() {
        start(false);
        type(R.id.years_input, "10");
        type(R.id.months_input, "1");
        calculateAndShowCharts();

        assertEquals(activity.getString(R.string.yearly_detail), title());
        // One month over ten years switches to years: 10 years 1 month gives 11 bars, the last one
        // labelled "11".
        assertEquals(11, bars().getEntryCount());
        assertEquals("11", barAxisLabel(11f));
    }

    @Test
    public void mortgageWithPmiStacksFourValues() {
        start(true);
        type(R.id.down_payment_input, "10");
        calculateAndShowCharts();

        // A 10% down payment adds PMI as a fourth stack value. Stack labels and colors must match
        // the value count.
        assertEquals(4, bars().getEntryForIndex(0).getYVals().length);
        assertEquals(4, bars().getStackLabels().length);
        assertEquals(4, bars().getColors().size());
    }

    @Test
    public void mortgageWithoutPmiStacksThreeValues() {
        start(true);
        type(R.id.down_payment_input, "20");
        calculateAndShowCharts();

        // At 20% down there is no PMI, so each bar stacks three values.
        assertEquals(3, bars().getEntryForIndex(0).getYVals().length);
        assertEquals(3, bars().getStackLabels().length);
        assertEquals(3, bars().getColors().size());
    }
}
