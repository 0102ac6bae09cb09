package com.ralmetro.ble.gr.toolbox.toolinterface;

/**
 * A tool of the profile page.
 */
public interface IProfileTool extends ITool {
}
