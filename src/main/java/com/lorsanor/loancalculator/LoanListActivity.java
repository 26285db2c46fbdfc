/*
 * Hosts the saved-loans fragment and acts on its row context menu. Delete goes to the fragment's
 * confirmation. Any other item needs a selected row: that row is flagged in the store's loan list,
 * the store is saved, and the main screen is brought back, asking it to show the amortization only
 * for the amortization item.
 */
package com.lorsanor.loancalculator;

import finance.loan.LoanSchedule;
import mortgage.LoanStore;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/** Saved loans: a row's context menu edits it, shows its amortization or deletes it. */
public class LoanListActivity extends AppCompatActivity implements SavedLoansFragment.ContextMenuListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_host);
        setTitle(R.string.saved_loans_title);
        setSupportActionBar(findViewById(R.id.host_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only on first creation; after a configuration change the fragment manager restores the
        // fragment, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.host_container, new SavedLoansFragment())
                    .commit();
        }
    }

    @Override
    public void onContextAction(MenuItem item) {
        SavedLoansFragment fragment = (SavedLoansFragment) getSupportFragmentManager().findFragmentById(R.id.host_container);
        if (item.getItemId() == R.id.delete_me) {
            fragment.confirmDelete();
        } else if (fragment.hasSelection()) {
            // the selected row becomes the store's selected loan, which the main screen's form shows
            LoanStore store = LoanStore.getInstance(this);
            ArrayList loans = store.getLoans();
            // Adapter positions are used as indices into the store's list, since the adapter is
            // built over that same list; exactly that index gets true and every other loan gets
            // false.
            int index = fragment.adapter.getSelectedIndex();
            for (int i = 0; i < loans.size(); i++) {
                ((LoanSchedule) loans.get(i)).setPaymentsInAdvance(i == index);
            }
            // The loan objects were changed in place, so the store is persisted before navigating.
            store.save(this);

            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP returns to a MainActivity already in the task and finishes this screen
            // above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("show_amortization", item.getItemId() == R.id.amortization_detail);
            startActivity(intent);
        }
    }
}
