// Stand-in for MPAndroidChart (com.github.mikephil.charting), which the registry does not serve:
// only the members this app calls. The chart's legend: a colour box and the label of each data set.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
