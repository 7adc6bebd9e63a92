/*
 * Stand-in for part of the MPAndroidChart library, which no registry here serves:
 * what draws line data, handed to a fill formatter.
 */
package com.github.mikephil.charting.interfaces.dataprovider;

public interface LineDataProvider {
}
