/*
 * Stand-in for the MPAndroidChart renderer (not served by the registries here): it keeps what it
 * is given so it can be read back, and draws nothing.
 */
package com.github.mikephil.charting.data;

public class Entry {
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }
    public float getY() { return y; }
}
