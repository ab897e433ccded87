// Stands in for ScWriter of the sc-widgets gauge library (com.sccomponents.widgets), which the
// package registry does not serve.
package com.sccomponents.widgets;

/**
 * Text along the gauge's track.
 */
public class ScWriter extends ScFeature {

    /**
     * Has no fields here; the library's TokenInfo carries what the draw listener may change about
     * each token.
     */
    public static class TokenInfo {
    }
}
