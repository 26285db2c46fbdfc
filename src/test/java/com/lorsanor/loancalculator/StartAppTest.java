/*
 * Builds MainActivity with Robolectric after resetting app state, then idles the main looper so
 * that work queued during setup has run. Only then does it read the toolbar, tab strip and input
 * fields. It prints them and renders the decor view to a PNG before asserting anything. Because of
 * that order, a failing check still leaves the printed screen and the picture behind.
 */
package com.lorsanor.loancalculator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorsanor.uilibrary.CustomTabStrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.format.LoanFormatUtils;

/**
 * Starts the app as its launcher does, prints what the first screen shows and saves a picture of
 * it as target/main-screen.png (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void startShowsTheFormsLoanWithModeAndTabs() throws Exception {
        // Runs before the activity is built, so the screen shows the state that resetApp leaves,
        // not whatever an earlier test in the same run changed.
        MainJobsTest.resetApp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Flushes messages posted to the main thread during setup, so the toolbar subtitle and
        // field texts are read after that work has applied them.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        CustomTabStrip tabs = activity.findViewById(R.id.tabs);
        EditText amount = activity.findViewById(R.id.main_amount_input);
        EditText years = activity.findViewById(R.id.years_input);
        EditText rate = activity.findViewById(R.id.annual_rate_input);
        StringBuilder screen = new StringBuilder();
        screen.append(toolbar.getTitle()).append(" | ").append(toolbar.getSubtitle()).append('\n');
        // Each child of the tab strip is cast to TextView, so any other kind of child view would
        // throw ClassCastException here.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            screen.append(((TextView) tabs.getChildAt(i)).getText()).append("   ");
        }
        screen.append("\nAmount ").append(amount.getText()).append(", years ").append(years.getText())
                .append(", rate ").append(rate.getText()).append('%');
        System.out.println(screen);

        View root = activity.getWindow().getDecorView();
        // The size comes from the layout done by setup(); Bitmap.createBitmap throws
        // IllegalArgumentException if the width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws FileNotFoundException
        // and the test fails before its assertions.
        try (FileOutputStream out = new FileOutputStream(new File("target", "main-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals("Loan mode", toolbar.getSubtitle().toString());
        assertEquals(3, tabs.getChildCount());
        assertEquals("INPUT", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("RESULTS", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals("AMORTIZATION", ((TextView) tabs.getChildAt(2)).getText().toString());
        // The field holds formatted text, so it is parsed back through LoanFormatUtils before
        // being compared with 200000 to within 0.001.
        assertEquals(200000.0, LoanFormatUtils.parseNumber(amount.getText().toString()), 0.001);
        assertEquals(30, LoanFormatUtils.parseInteger(years.getText().toString()));
    }
}
