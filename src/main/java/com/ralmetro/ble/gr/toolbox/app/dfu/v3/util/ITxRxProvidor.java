/*
 * Declares a source that returns a transceiver through get().
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3.util;

import com.ralmetro.ble.libcomx.transceiver.ITransceiver;

public interface ITxRxProvidor {
	ITransceiver get();
}
