/*
 * Holds one pie slice: its value and its ARGB color.
 */
package com.welrevan.automemorycleaner;

class PieChartItem {

  public int count;
  public int color;
}
