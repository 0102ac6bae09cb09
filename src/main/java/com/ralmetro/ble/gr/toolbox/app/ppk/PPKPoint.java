/*
 * Holds one mutable chart sample; the fragment sums x as time and x*y as charge, writes both to
 * CSV, and clear resets them to fixed values.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk;

public class PPKPoint {

    float xValueOffset;
    float yValue;

    public PPKPoint(float xValueOffset, float yValue) {
        this.xValueOffset = xValueOffset;
        this.yValue = yValue;
    }

    public void update(float x, float y) {
        xValueOffset = x;
        yValue = y;
    }

    public float getX() {
        return xValueOffset;
    }

    public float getY() {
        return yValue;
    }

    public void clear() {
        xValueOffset = 0.08f;
        yValue = 0f;
    }
}
