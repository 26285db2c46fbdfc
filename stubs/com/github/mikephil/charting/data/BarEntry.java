/*
 * Stand-in for the MPAndroidChart renderer (not served by the registries here): it keeps what it
 * is given so it can be read back, and draws nothing.
 */
package com.github.mikephil.charting.data;

/** One stacked bar: its y is the sum of the stack's values. */
public class BarEntry extends Entry {
    private final float[] yVals;

    public BarEntry(float x, float[] yVals) {
        super(x, sum(yVals));
        this.yVals = yVals;
    }

    private static float sum(float[] vals) {
        float s = 0f;
        for (float v : vals) s += v;
        return s;
    }

    public float[] getYVals() { return yVals; }
}
