// Stands in for the drawable parts ("features") of the sc-widgets gauge library
// (com.sccomponents.widgets), which the package registry does not serve.
package com.sccomponents.widgets;

/**
 * A part of a gauge, found by its tag.
 */
public class ScFeature {

    private String tag;

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
