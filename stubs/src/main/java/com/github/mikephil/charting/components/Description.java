// Stand-in for MPAndroidChart 3.x (not served): only the members the app calls.
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;
    /**
     * Empty here, while MPAndroidChart starts with "Description Label".
     */
    private String text = "";

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
