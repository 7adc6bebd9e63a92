/*
 * Stand-in for part of the MPAndroidChart library, which no registry here serves:
 * the horizontal axis.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
