/*
 * Renders the host's current loan schedule as a header row over a list of string rows.
 * updateResults stores the three display flags and marks a request. showResults draws only once a
 * request exists, the view is built and the host has a loan, so a call that comes before
 * onCreateView is redone there. Rows come from the loan's annual or per-period builder and become
 * three compact cells, or five full cells (seven in mortgage mode). fillRow lays out the header
 * and the lines with equal-width columns.
 */
package com.lorsanor.loancalculator;

import app.format.LoanFormatUtils;
import finance.loan.LoanSchedule;
import finance.loan.PaymentRow;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists host.currentLoan's schedule, per payment period or per year, without or with extra
 * payments, in compact (number, payment, balance) or full columns.
 */
public class LoanResultFragment extends Fragment {

    /**
     * Set in onAttach, which casts the context, so this fragment assumes its activity is a
     * MainActivity and reads currentLoan through it.
     */
    MainActivity host;
    LinearLayout headerRow;
    ListView resultsList;
    // MainActivity passes the negations of its flags: !primaryMode, !compactView, !fullView.
    boolean withExtras, expanded, annual;
    /**
     * Stays false until updateResults runs, so onCreateView alone draws nothing.
     */
    boolean requested;

    public static LoanResultFragment newInstance() {
        return new LoanResultFragment();
    }

    public void updateResults(boolean withExtras, boolean expanded, boolean annual) {
        this.withExtras = withExtras;
        this.expanded = expanded;
        this.annual = annual;
        requested = true;
        showResults();
    }

    /**
     * Changes only the column layout, keeps the other flags, and redraws once the guards in
     * showResults allow it.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        showResults();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_loan_result, container, false);
        headerRow = v.findViewById(R.id.resultsHeader);
        resultsList = v.findViewById(R.id.resultsList);
        showResults();
        return v;
    }

    void showResults() {
        if (!requested || resultsList == null || host.currentLoan == null) {
            return;
        }
        LoanSchedule loan = host.currentLoan;
        // Defaults to 12 when the preference is unset; the same number goes to either row builder.
        int compoundingPeriod = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(host)
                .getString("compounding_period", "12"));
        boolean mortgage = ((LoanCalculatorApp) host.getApplication()).getLoanStore().isMortgageMode();
        // Both builders get the inverse of withExtras, so withExtras true passes false.
        ArrayList<PaymentRow> rows = annual ? loan.buildAnnualRows(compoundingPeriod, !withExtras)
                : loan.buildPaymentRows(compoundingPeriod, !withExtras);

        List<String> header = new ArrayList<>();
        if (expanded) {
            header.add(getString(R.string.col_date));
            header.add(getString(R.string.col_payment));
            header.add(getString(R.string.col_principal));
            header.add(getString(R.string.col_interest));
            header.add(getString(R.string.col_balance));
            // Mortgage mode adds two columns to the full header, matching the two extra cells
            // filled on each line below.
            if (mortgage) {
                header.add(getString(R.string.col_pmi));
                header.add(getString(R.string.col_escrow));
            }
        } else {
            header.add(getString(annual ? R.string.col_year : R.string.col_period));
            header.add(getString(R.string.col_payment));
            header.add(getString(R.string.col_balance));
        }
        fillRow(headerRow, header.toArray(new String[0]));

        List<String[]> lines = new ArrayList<>();
        for (PaymentRow row : rows) {
            if (expanded) {
                String date = annual ? LoanFormatUtils.formatYear(row.getPeriodDate())
                        : LoanFormatUtils.formatMonthYear(row.getPeriodDate());
                // The array size follows the header, 5 cells or 7 in mortgage mode, so cells and
                // header columns line up.
                String[] cells = mortgage ? new String[7] : new String[5];
                cells[0] = date;
                cells[1] = LoanFormatUtils.formatCurrency(row.getPayment());
                cells[2] = LoanFormatUtils.formatCurrency(row.getPrincipal());
                cells[3] = LoanFormatUtils.formatCurrency(row.getInterest());
                cells[4] = LoanFormatUtils.formatCurrency(row.getBalance());
                if (mortgage) {
                    cells[5] = LoanFormatUtils.formatCurrency(row.getYearAccrued());
                    cells[6] = LoanFormatUtils.formatCurrency(row.getYearExtra());
                }
                lines.add(cells);
            } else {
                // Compact lines put the period number first, under a Year or Period heading chosen
                // by annual.
                lines.add(new String[]{"" + row.getPeriodNumber(), LoanFormatUtils.formatCurrency(row.getPayment()),
                        LoanFormatUtils.formatCurrency(row.getBalance())});
            }
        }
        // Resource id 0 is never inflated, because getView is overridden and builds each row
        // itself.
        resultsList.setAdapter(new ArrayAdapter<String[]>(host, 0, lines) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled LinearLayout is reused, and fillRow clears its old cells first, so no
                // stale text remains.
                LinearLayout line = convertView instanceof LinearLayout ? (LinearLayout) convertView : new LinearLayout(getContext());
                fillRow(line, getItem(position));
                return line;
            }
        });
    }

    /** One weighted TextView per cell, so the header and the lines share their columns. */
    void fillRow(LinearLayout row, String[] cells) {
        // Clearing first lets the same layout be refilled when it is recycled or redrawn.
        row.removeAllViews();
        for (String cell : cells) {
            TextView text = new TextView(row.getContext());
            text.setText(cell);
            text.setPadding(4, 4, 4, 4);
            // The identity check makes only the header row's cells bold.
            if (row == headerRow) {
                text.setTypeface(Typeface.DEFAULT_BOLD);
            }
            // Width 0 with weight 1 splits the row evenly, so 5 cells each take a fifth of the
            // width, and the header and lines align.
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
