// Stand-in for Crosswalk's org.xwalk.core.XWalkSettings (no registry serves Crosswalk): the
// members the note editor calls.
package org.xwalk.core;

public class XWalkSettings {
    public enum LayoutAlgorithm { NORMAL, SINGLE_COLUMN, NARROW_COLUMNS, TEXT_AUTOSIZING }

    private LayoutAlgorithm layoutAlgorithm = LayoutAlgorithm.NARROW_COLUMNS;

    public void setLayoutAlgorithm(LayoutAlgorithm l) {
        layoutAlgorithm = l;
    }

    public LayoutAlgorithm getLayoutAlgorithm() {
        return layoutAlgorithm;
    }
}
