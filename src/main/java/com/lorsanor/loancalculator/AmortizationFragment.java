/*
 * Draws two charts for the loan held by the host activity: a line chart of remaining balance by
 * period, and a stacked bar chart of principal, interest and, in mortgage mode, fees and
 * surcharges. reloadLoan reads the mode from the shared LoanStore into showPrepay. It then has
 * updateLineChart and updateBarChart redraw from host.currentLoan, using compoundingPeriod, which
 * onCreateView reads from preferences. Charts can only be drawn once onCreateView has bound the
 * views, so a reload that comes after a view was destroyed is deferred through needsReload. In
 * both charts, extra payments (getExtraFrequency() > 0) add either a second balance line or a
 * Normal-versus-Prepay comparison.
 */
package com.lorsanor.loancalculator;

import app.format.LoanFormatUtils;
import finance.loan.LoanSchedule;
import finance.loan.PaymentRow;
import finance.loan.SummaryRow;
import mortgage.AmortizedLoan;
import mortgage.LoanStore;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;

public class AmortizationFragment extends Fragment {

    SharedPreferences prefs;
    LineChart lineChart;
    BarChart barChart;
    MainActivity host;
    /**
     * Periods per year used to build the rows for both charts. It is parsed from the
     * "compounding_period" preference with "12" as the default, so a non-numeric stored string
     * makes Integer.parseInt throw in onCreateView.
     */
    int compoundingPeriod;
    TextView titleView, subtitleView;
    /**
     * False on first creation, so the first onCreateView draws nothing itself. onDestroyView sets
     * it to true so that the next onCreateView redraws the charts from the current loan.
     */
    boolean needsReload;
    /**
     * Set from LoanStore.isMortgageMode() in reloadLoan. When true, bar stacks gain a fees
     * segment, plus a surcharges segment if the loan has a surcharge.
     */
    boolean showPrepay;

    public AmortizationFragment() {
    }

    /**
     * Builds one stacked BarEntry per summary row, with x starting at 1. The stack holds 2 values
     * (principal, interest), 3 (adding accrued) when showPrepay is true, or 4 (adding extra) when
     * showPrepay is true and the surcharge is above zero. Colors and stack labels below are chosen
     * by the same test, so their counts match the stack size. With showPrepay true the loan must
     * be an AmortizedLoan, or the cast throws ClassCastException.
     */
    private BarDataSet buildBarData(LoanSchedule loan, ChartMode mode) {
        ArrayList<BarEntry> entries = new ArrayList<>();

        if (mode == ChartMode.Prepay) {

            // Prepay mode compares the regular schedule with the one including extra payments, and
            // the two strings are passed as row labels. Entry x values count from 1 so they line
            // up with the labels {"", "Normal", "Prepay"} set in drawBarChart, where index 0 is
            // blank.
            ArrayList<SummaryRow> summaryRows = loan.buildSummaryRows(compoundingPeriod, getString(R.string.regular_repayment), getString(R.string.with_extra));

            int i = 1;
            for (SummaryRow row : summaryRows) {
                if (showPrepay) {
                    if (((AmortizedLoan)loan).getSurcharge() > 0.0) {
                        float[] values = new float[]{(float) row.getPrincipal(), (float) row.getInterest(), (float) row.getAccrued(), (float) row.getExtra()};
                        entries.add(new BarEntry(i, values));
                    } else {
                        float[] values = new float[]{(float) row.getPrincipal(), (float) row.getInterest(),  (float) row.getAccrued()};
                        entries.add(new BarEntry(i, values));
                    }
                } else {
                    float[] values = new float[]{(float) row.getPrincipal(), (float) row.getInterest()};
                    entries.add(new BarEntry(i, values));

                }
                i++;
            }

        } else {

            // Normal mode uses yearly rows whatever the term; the monthly/yearly choice in
            // updateBarChart only changes the title. Row i is placed at x = i + 1, so the first
            // year is drawn at 1.
            ArrayList<SummaryRow> summaryRows = loan.buildYearlyRows(compoundingPeriod);

            for (int i=0; i < summaryRows.size(); i++) {
                if (showPrepay) {

                    if (((AmortizedLoan)loan).getSurcharge() > 0.0) {
                        float[] values = new float[]{(float) summaryRows.get(i).getPrincipal(),
                                (float) summaryRows.get(i).getInterest(),  (float) summaryRows.get(i).getAccrued(),  (float) summaryRows.get(i).getExtra()};

                        entries.add(new BarEntry(i + 1, values));
                    } else {

                        float[] values = new float[]{(float) summaryRows.get(i).getPrincipal(),
                                (float) summaryRows.get(i).getInterest(),  (float) summaryRows.get(i).getAccrued()};

                        entries.add(new BarEntry(i + 1, values));

                    }

                } else {
                    float[] values = new float[]{(float) summaryRows.get(i).getPrincipal(), (float) summaryRows.get(i).getInterest()};
                    entries.add(new BarEntry(i + 1, values));
                }
            }
        }

        // The label is empty because the legend shows the per-segment stack labels instead.
        BarDataSet dataSet = new BarDataSet(entries, "");

        if (showPrepay) {
            if (((AmortizedLoan)loan).getSurcharge() > 0.0) {

                dataSet.setColors(Color.rgb(22, 250, 26), Color.rgb(250,22,246), Color.rgb(61,100, 255), Color.rgb(255,218, 62));
                dataSet.setStackLabels(new String[]{getString(R.string.principal_stack), getString(R.string.interest_stack), getString(R.string.cumulative_fees), getString(R.string.cumulative_surcharges)});
            } else {

                dataSet.setColors(Color.rgb(22, 250, 26), Color.rgb(250,22,246), Color.rgb(61,100, 255));
                dataSet.setStackLabels(new String[]{getString(R.string.principal_stack), getString(R.string.interest_stack), getString(R.string.cumulative_fees)});

            }

        } else {

            dataSet.setColors(Color.rgb(22, 250, 26), Color.rgb(250,22,246));
            dataSet.setStackLabels(new String[]{getString(R.string.principal_stack), getString(R.string.interest_stack)});

        }

        return dataSet;
    }

    public static AmortizationFragment newInstance() {
        return new AmortizationFragment();
    }

    /**
     * Plots balance against period number from the row data. The x=0 point uses the current
     * balance, so each line starts from the same point before the first payment. When extra
     * payments exist, a second line from buildPaymentRows(..., false) is added, and the legend is
     * enabled only then, when there are two lines to tell apart.
     */
    public void drawLineChart(LoanSchedule loan) {

        // Line chart
        // the x axis is the period number
        // y is the loan balance

        ArrayList<PaymentRow> rows = loan.buildPaymentRows(compoundingPeriod, true);

        ArrayList<Entry> balanceList = new ArrayList<>();
        balanceList.add(new Entry(0, (float) loan.getCurrentBalance())); // initial point

        for (int i =0; i < rows.size(); i++) {
            balanceList.add(new Entry(rows.get(i).getPeriodNumber(), (float) rows.get(i).getBalance()));
        }

        LineDataSet balanceData = new LineDataSet(balanceList, getString(R.string.regular_repayment));
        balanceData.setDrawValues(false);
        balanceData.setDrawCircles(false);

        // balance line in red
        balanceData.setColor(Color.rgb(228,34,23));
        balanceData.setLineWidth(2f);

        ArrayList dataSets = new ArrayList<>();

        // add 1st dataset: always show the balance for regular payments
        dataSets.add(balanceData);

        if (loan.getExtraFrequency() > 0) {
            ArrayList<PaymentRow> extraRows = loan.buildPaymentRows(compoundingPeriod, false);
            ArrayList<Entry> extraBalanceList = new ArrayList<>();
            extraBalanceList.add(new Entry(0, (float) loan.getCurrentBalance())); // initial point
            for (int i = 0; i < extraRows.size(); i++) {
                extraBalanceList.add(new Entry(extraRows.get(i).getPeriodNumber(), (float) extraRows.get(i).getBalance()));
            }

            LineDataSet extraBalanceData  = new LineDataSet(extraBalanceList, getString(R.string.with_extra));

            extraBalanceData.setDrawValues(false);
            extraBalanceData.setDrawCircles(false);

            // balance line in blue
            extraBalanceData.setColor(Color.rgb(23,217,227));
            extraBalanceData.setLineWidth(2f);

            // add 2nd data set
            dataSets.add(extraBalanceData);

        }

        LineData lineData = new LineData(dataSets);

        XAxis x = lineChart.getXAxis();
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setTextSize(14f);
        // At most 8 x labels, not forced to exactly 8. With granularity 1 set below, labels stay
        // on whole period numbers.
        x.setLabelCount(8, false);
        x.setTextColor(LoanFormatUtils.getPrimaryTextColor(requireActivity()));

        x.setDrawAxisLine(true);
        x.setGranularity(1f);
        x.setGranularityEnabled(true);

        YAxis yl = lineChart.getAxisLeft();
        yl.setTextSize(14f);
        yl.setTextColor(LoanFormatUtils.getPrimaryTextColor(requireActivity()));

        lineChart.getLegend().setTextColor(LoanFormatUtils.getPrimaryTextColor(requireActivity()));
        lineChart.getLegend().setTextSize(14f);
        lineChart.getLegend().setEnabled((loan.getExtraFrequency() > 0));

        lineChart.getAxisRight().setDrawGridLines(false);
        lineChart.getAxisRight().setDrawLabels(false);

        lineChart.getDescription().setEnabled(false);
        // The chart is static: pinch zoom, double-tap zoom and touch are all turned off.
        lineChart.setPinchZoom(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setTouchEnabled(false);

        lineChart.setExtraBottomOffset(10);
        lineChart.setExtraRightOffset(8);
        lineChart.setData(lineData);

        // Forces a redraw with the data just set.
        lineChart.invalidate();
    }

    enum ChartMode { Normal, Prepay }

    /**
     * Wraps the data set from buildBarData in BarData and styles the axes and legend. A bar width
     * of 0.6 with entries one x unit apart leaves a 0.4 gap between bars.
     */
    public void drawBarChart(LoanSchedule loan, ChartMode mode) {

        BarDataSet dataSet = buildBarData(loan, mode);

        dataSet.setDrawValues(false);

        ArrayList dataSets = new ArrayList<>();
        // add the data sets
        dataSets.add(dataSet);

        // create a data object with the data sets
        BarData data = new BarData(dataSets);

        data.setBarWidth(0.6f);

        barChart.getDescription().setEnabled(false);

        XAxis x = barChart.getXAxis();
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setTextSize(14f);
        x.setTextColor(LoanFormatUtils.getPrimaryTextColor(requireActivity()));

        if (mode == ChartMode.Prepay) {
            // IndexAxisValueFormatter maps x to an array index, so x=1 reads "Normal" and x=2
            // reads "Prepay". Index 0 is blank because entries start at 1.
            String[] labels = new String[]{"", "Normal", "Prepay"};

            x.setValueFormatter(new IndexAxisValueFormatter(labels));
        } else {
            x.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Normal mode labels show the whole-number x value; for example x=3.0 reads
                    // "3", the third yearly row.
                    return "" + (int)value;
                }
            });
        }

        x.setDrawAxisLine(true);
        x.setGranularity(1f);
        x.setGranularityEnabled(true);

        YAxis yl = barChart.getAxisLeft();
        yl.setTextSize(14f);
        yl.setTextColor(LoanFormatUtils.getPrimaryTextColor(requireActivity()));

        barChart.getAxisRight().setDrawAxisLine(false);

        Legend l = barChart.getLegend();
        l.setTextColor(LoanFormatUtils.getPrimaryTextColor(requireActivity()));
        l.setTextSize(14f);

        l.setYOffset(-10);
        // Lets legend entries wrap onto more lines when up to four stack labels do not fit on one.
        l.setWordWrapEnabled(true);

        barChart.getAxisRight().setDrawGridLines(false);
        barChart.getAxisRight().setDrawLabels(false);

        barChart.getDescription().setEnabled(false);
        barChart.setPinchZoom(false);
        barChart.setDoubleTapToZoomEnabled(false);

        barChart.setTouchEnabled(false);

        barChart.setExtraBottomOffset(10);

        // feed the data object to the chart

        barChart.setData(data);
    }

    /**
     * Must run only while the view exists, because both update methods use the chart and title
     * views. Uses getActivity(), which is null once the fragment is detached.
     */
    public void reloadLoan() {
        LoanStore store = ((LoanCalculatorApp) getActivity().getApplication()).getLoanStore();

        LoanSchedule loan = host.currentLoan;

        // Must be set before the bar chart is drawn, because buildBarData reads it.
        showPrepay = store.isMortgageMode();

        updateLineChart(loan);
        updateBarChart(loan);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is cast to MainActivity, so this fragment can only attach to that activity;
        // reloadLoan reads host.currentLoan from it.
        host = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_mortgage_chart, container, false);

        lineChart = v.findViewById(R.id.lineChart);
        barChart = v.findViewById(R.id.barChart8);
        titleView = v.findViewById(R.id.titleView10);
        subtitleView = v.findViewById(R.id.subtitleView10);

        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());

        compoundingPeriod = Integer.parseInt(prefs.getString("compounding_period", "12"));

        // The reload runs only after the charts and views above are bound, and only when an
        // earlier view was destroyed.
        if (needsReload) {
            reloadLoan();
            needsReload = false;
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The charts in a newly created view start empty, so this flags the next onCreateView to
        // redraw them.
        needsReload = true;
    }

    /**
     * The title follows the chart. With extra payments it shows the Prepay comparison. Otherwise
     * the total term in months picks the title: 10 years 1 month is 121 > 120 and reads yearly
     * detail, while exactly 10 years (120) reads monthly detail.
     */
    public void updateBarChart(LoanSchedule loan) {

        barChart.removeAllViews();

        if (loan.getExtraFrequency() > 0) {
            titleView.setText(requireActivity().getString(R.string.chart_prepay));
            drawBarChart(loan, ChartMode.Prepay);

        } else {

            if (loan.getTermYears() * 12 + loan.getTermMonths() > 120) {
                titleView.setText(requireActivity().getString(R.string.yearly_detail));
            } else {
                titleView.setText(requireActivity().getString(R.string.monthly_detail));
            }

            drawBarChart(loan, ChartMode.Normal);
        }
    }

    public void updateLineChart(LoanSchedule loan) {
        lineChart.removeAllViews();
        drawLineChart(loan);
    }
}
