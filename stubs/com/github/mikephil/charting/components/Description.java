// Stand-in for MPAndroidChart (com.github.mikephil.charting), which the registry does not serve:
// only the members this app calls. The chart's description text; this app only turns it off, and nothing draws it here.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
