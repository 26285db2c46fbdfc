/*
 * Stand-in for the MPAndroidChart renderer (not served by the registries here): it keeps what it
 * is given so it can be read back, and draws nothing.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    private String[] stackLabels = new String[0];

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    public void setStackLabels(String[] labels) { stackLabels = labels; }
    public String[] getStackLabels() { return stackLabels; }
}
