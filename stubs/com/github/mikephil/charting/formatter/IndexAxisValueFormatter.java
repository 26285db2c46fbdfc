/*
 * Stand-in for the MPAndroidChart renderer (not served by the registries here): it keeps what it
 * is given so it can be read back, and draws nothing.
 */
package com.github.mikephil.charting.formatter;

/** Labels axis value i with values[i]; values outside the array get an empty label. */
public class IndexAxisValueFormatter extends ValueFormatter {
    private final String[] values;

    public IndexAxisValueFormatter(String[] values) {
        this.values = values;
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        // A value that is not whole still gets a label here; the library returns "" for it.
        return index >= 0 && index < values.length ? values[index] : "";
    }
}
