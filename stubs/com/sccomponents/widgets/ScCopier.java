// Stands in for ScCopier of the sc-widgets gauge library (com.sccomponents.widgets), which the
// package registry does not serve.
package com.sccomponents.widgets;

/**
 * A stroke along the gauge's track.
 */
public class ScCopier extends ScFeature {

    /**
     * Has no fields here; the library's CopyInfo carries what the draw listener may change about
     * the copy.
     */
    public static class CopyInfo {
    }
}
