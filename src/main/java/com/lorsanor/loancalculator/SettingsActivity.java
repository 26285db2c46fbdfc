/*
 * Both the back key and Up start MainActivity with a "from_settings" extra set to true and
 * FLAG_ACTIVITY_CLEAR_TOP, so an existing MainActivity in the task comes back with the activities
 * above it cleared. The ad container's visibility is set once in onCreate, while loadAds runs on
 * every resume.
 */
package com.lorsanor.loancalculator;

import util.AdManager;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Settings screen: hosts SettingsFragment under a toolbar with an Up arrow, and shows or hides the
 * ad container according to LoanCalculatorApp.isAdsEnabled().
 */
public class SettingsActivity extends AppCompatActivity {

    public void loadAds() {
        // Called from onResume, so ads are requested again on every return to this screen, but
        // only while isAdsEnabled() is true.
        if (LoanCalculatorApp.isAdsEnabled()) {
            AdManager.getInstance().attach(this).loadAds();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {

            // API 29 and later use a separate preference screen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setPreferencesFromResource(R.xml.preferences_barchart_29, rootKey);
            } else {
                setPreferencesFromResource(R.xml.preferences_barchart, rootKey);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes this screen first; the intent then brings MainActivity
        // back.
        super.onBackPressed();

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from_settings",true);
        startActivity( intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);
        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // Puts a fresh SettingsFragment into the R.id.settings container on each onCreate,
        // including after recreation.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();

        // Must follow setContentView, since the ad container is looked up in that layout.
        updateAdVisibility();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAds();
    }

    @Override
    public boolean onSupportNavigateUp() {

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("from_settings",true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // Returns the superclass result after MainActivity has been started.
        return super.onSupportNavigateUp();
    }

    public void updateAdVisibility() {

        // The settings_activity layout must contain ad_view_container, or setVisibility below
        // throws on null. GONE also frees the container's space, unlike INVISIBLE.
        View adLinear = findViewById(R.id.ad_view_container);

        if(LoanCalculatorApp.isAdsEnabled()) {
            adLinear.setVisibility(View.VISIBLE);
        } else {
            adLinear.setVisibility(View.GONE);
        }
    }

}
