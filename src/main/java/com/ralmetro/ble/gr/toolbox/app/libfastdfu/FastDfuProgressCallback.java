/*
 * Receives the events of one fast DFU session in order: onDfuStart, then erase and write
 * percentages, then exactly one of onDfuComplete or onDfuError.
 */
package com.ralmetro.ble.gr.toolbox.app.libfastdfu;

/**
 * Callback for the progress of a fast DFU, delivered on the main thread.
 */
public interface FastDfuProgressCallback {

    void onDfuStart();

    /**
     * The flash is being erased.
     */
    void onDfuErase(int percent);

    /**
     * The data is being written.
     */
    void onDfuProgress(int percent);

    void onDfuComplete();

    /**
     * @param code 230 overlap, 115 copy collision, 114 no external flash, -2 aborted, else the
     *             failed step's code
     */
    void onDfuError(int code, String msg, Error error);
}
