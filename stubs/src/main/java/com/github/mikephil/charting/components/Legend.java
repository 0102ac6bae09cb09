// Stand-in for MPAndroidChart 3.x (not served): only the members the app calls.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendForm { NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE }

    private boolean enabled = true;
    private LegendEntry[] custom;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setCustom(LegendEntry[] entries) {
        custom = entries;
    }

    public LegendEntry[] getCustom() {
        return custom;
    }
}
