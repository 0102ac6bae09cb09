/*
 * A grid builds a cell from these resource ids and launches the activity class.
 */
package com.ralmetro.ble.gr.toolbox.toolinterface;

/**
 * A tool shown as one cell of a tool grid: its icon, its name and the activity it opens.
 */
public interface ITool {
    int getIconResId();

    int getNameResId();

    Class<?> getActivityClass();
}
