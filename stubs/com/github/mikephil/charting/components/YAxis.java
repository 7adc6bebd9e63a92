/*
 * Stand-in for part of the MPAndroidChart library, which no registry here serves:
 * the vertical axis.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
