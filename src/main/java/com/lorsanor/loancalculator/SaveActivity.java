/*
 * Hosts a save-loan fragment built from the shared current loan. When the Save menu item's
 * saveLoan call succeeds, it returns to the main screen with an extra marking the return. The
 * fragment reports status text through onLoanSaved, which shows it as a short toast.
 */
package com.lorsanor.loancalculator;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/** Names and saves LoanCalculatorApp.currentLoan, then returns to the main screen with it. */
public class SaveActivity extends AppCompatActivity implements SaveLoanFragment.SaveListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_host);
        setTitle(R.string.save_loan_title);
        setSupportActionBar(findViewById(R.id.host_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment is built from currentLoan only on first creation; after recreation the
        // fragment manager brings back the existing one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.host_container, SaveLoanFragment.newInstance(LoanCalculatorApp.currentLoan))
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionSave) {
            SaveLoanFragment fragment = (SaveLoanFragment) getSupportFragmentManager().findFragmentById(R.id.host_container);
            // A false result keeps this screen open, and the item is still reported as handled.
            if (fragment.saveLoan()) {
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP brings the existing MainActivity forward and finishes this screen
                // above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("return_to_main_act", true);
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoanSaved(String status) {
        Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
    }
}
