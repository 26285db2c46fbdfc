/*
 * Shows an about screen with the app name, the installed version name and a description, under a
 * toolbar whose Up arrow is enabled. The body joins these as the name, a version line, a blank
 * line and the about text.
 */
package com.lorsanor.loancalculator;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** About screen: the app name, its version from the package manager and what it does. */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        setTitle(R.string.about_title);
        setSupportActionBar(findViewById(R.id.text_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String version;
        try {
            // When the package lookup fails, the version falls back to an empty string instead of
            // stopping the screen from opening.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        ((TextView) findViewById(R.id.text_body)).setText(getString(R.string.app_name) + "\n"
                + getString(R.string.about_version, version) + "\n\n" + getString(R.string.about_text));
    }
}
