package com.lorsanor.loancalculator;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Help screen: how to use the calculator, under a toolbar with an Up arrow. */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        setTitle(R.string.help_title);
        // The toolbar must be the support action bar before getSupportActionBar can show the Up
        // arrow.
        setSupportActionBar(findViewById(R.id.text_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.text_body)).setText(R.string.help_text);
    }
}
