/*
 * Stand-in for the MPAndroidChart renderer (not served by the registries here): it keeps what it
 * is given so it can be read back, and draws nothing.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
