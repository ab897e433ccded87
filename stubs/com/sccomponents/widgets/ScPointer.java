// Stands in for ScPointer of the sc-widgets gauge library (com.sccomponents.widgets), which the
// package registry does not serve.
package com.sccomponents.widgets;

/**
 * A pointer on the gauge's track.
 */
public class ScPointer extends ScFeature {

    /**
     * Has no fields here; the library's PointerInfo carries what the draw listener may change
     * about the pointer.
     */
    public static class PointerInfo {
    }
}
