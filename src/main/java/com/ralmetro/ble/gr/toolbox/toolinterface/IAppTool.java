package com.ralmetro.ble.gr.toolbox.toolinterface;

/**
 * A tool of the app-tool page.
 */
public interface IAppTool extends ITool {
}
