package com.ralmetro.ble.gr.toolbox.app.libfastdfu;

/**
 * Callback for the progress of a DFU.
 */
public interface DfuProgressCallback {

    /**
     * On DFU started.
     */
    void onDfuStart();

    /**
     * On DFU in progress.
     */
    void onDfuProgress(int percent, int speed);

    /**
     * On DFU completed.
     */
    void onDfuComplete();

    /**
     * On DFU error.
     */
    void onDfuError(String message, Error err);
}
