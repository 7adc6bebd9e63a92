/*
 * Stand-in for part of the MPAndroidChart library, which no registry here serves:
 * the chart's description text, which the app switches off.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
