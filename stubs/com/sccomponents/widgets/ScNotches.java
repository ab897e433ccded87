// Stands in for ScNotches of the sc-widgets gauge library (com.sccomponents.widgets), which the
// package registry does not serve.
package com.sccomponents.widgets;

/**
 * Evenly spaced notches along the gauge's track.
 */
public class ScNotches extends ScFeature {

    public enum NotchPositions {
        INSIDE,
        MIDDLE,
        OUTSIDE
    }

    /** Handed to the draw listener before each notch is drawn; it may change the length. */
    public static class NotchInfo {
        public int index;
        public float length;
    }

    private int count = 10;
    private NotchPositions position = NotchPositions.MIDDLE;

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setPosition(NotchPositions position) {
        this.position = position;
    }

    public NotchPositions getPosition() {
        return position;
    }
}
