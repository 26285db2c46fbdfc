/*
 * Hosts a loan list fragment and, from the Compare menu item, builds a side-by-side table of the
 * loans selected in it once the fragment's minimum check passes. Each selected loan is cloned and
 * its schedule built with the compounding period from preferences. Its payment, total interest,
 * total payments and last payment month are then formatted into a string grid that replaces the
 * table's rows. The fragment's action button instead returns to the main screen in the list's
 * mode.
 */
package com.lorsanor.loancalculator;

import app.format.LoanFormatUtils;
import finance.loan.LoanSchedule;
import finance.loan.LoanSummary;
import mortgage.AmortizedLoan;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;

/** Loans of one mode, several selected; Compare shows their figures side by side. */
public class LoanListForCompareActivity extends AppCompatActivity implements LoanListFragment.ActionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_host);
        setTitle(R.string.compare_title);
        setSupportActionBar(findViewById(R.id.host_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.host_container, new LoanListFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_compare, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionCompare) {
            LoanListFragment fragment = (LoanListFragment) getSupportFragmentManager().findFragmentById(R.id.host_container);
            // When checkMinimumLoans fails, nothing is drawn, but the item is still reported as
            // handled.
            if (fragment.checkMinimumLoans()) {
                showComparison(fragment.adapter.getSelectedLoans());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // opens the main screen in the list's mode to enter a loan
    @Override
    public void onActionClick(View source, boolean mortgageMode) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses the MainActivity already in the task rather than stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("mortgage_mode", mortgageMode);
        intent.putExtra("nav_calc_mode_select", true);
        startActivity(intent);
    }

    // one column per loan: payment, total interest, total payments and last payment date
    private void showComparison(ArrayList<LoanSchedule> loans) {
        // The preference string defaults to 12 when unset, and the parsed number is passed to
        // every buildSchedule call below.
        int compounding = LoanFormatUtils.parseInteger(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("compounding_period", "12"));
        // Row 0 holds titles and rows 1 to 4 hold figures, while column 0 holds labels; two loans
        // therefore give a 5 by 3 grid with a blank top-left cell.
        String[][] cells = new String[5][loans.size() + 1];
        cells[0][0] = "";
        cells[1][0] = getString(R.string.compare_payment);
        cells[2][0] = getString(R.string.compare_total_interest);
        cells[3][0] = getString(R.string.compare_total_payments);
        cells[4][0] = getString(R.string.compare_last_payment);
        for (int i = 0; i < loans.size(); i++) {
            // The schedule is built on the clone, not on the loan object the adapter holds.
            LoanSchedule loan = loans.get(i).clone();
            loan.buildSchedule(compounding);
            // An AmortizedLoan's summary is read through its own field, and any other loan uses
            // the LoanSchedule field.
            LoanSummary summary = loan instanceof AmortizedLoan ? ((AmortizedLoan) loan).summary : loan.summary;
            cells[0][i + 1] = loan.getTitle();
            cells[1][i + 1] = LoanFormatUtils.formatCurrency(loan.getPayment());
            cells[2][i + 1] = LoanFormatUtils.formatCurrency(summary.totalInterest);
            cells[3][i + 1] = LoanFormatUtils.formatCurrency(summary.totalPayments);
            // A loan without a last date gets an empty cell.
            cells[4][i + 1] = summary.lastDate == null ? "" : LoanFormatUtils.formatMonthYear(summary.lastDate);
        }

        TableLayout table = findViewById(R.id.compareTable);
        // Clears the previous comparison, so pressing Compare again replaces the rows instead of
        // appending to them.
        table.removeAllViews();
        for (String[] line : cells) {
            TableRow row = new TableRow(this);
            for (String cell : line) {
                TextView text = new TextView(this);
                // Padding is given in pixels, so it does not scale with screen density.
                text.setPadding(8, 4, 8, 4);
                text.setText(cell);
                row.addView(text);
            }
            table.addView(row);
        }
    }
}
