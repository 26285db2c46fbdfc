package com.lorsanor.loancalculator;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Refinance help screen (the refinance card's help link), under a toolbar with an Up arrow. */
public class RefinanceHelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        setTitle(R.string.refinance_help_title);
        // The toolbar must be the support action bar before the Up arrow can be enabled on it.
        setSupportActionBar(findViewById(R.id.text_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.text_body)).setText(R.string.refinance_help_text);
    }
}
