/*
 * Holds the link's last reported interval, latency and supervision timeout; the timeout starts at
 * 500, which is 5 s.
 */
package com.ralmetro.ble.libble.v2.gb.pojo;

/**
 * Connection parameters as the link reports them.
 */
public class GBConnectionParameter {
    /** connection interval, 1.25 ms units */
    public int interval;
    public int latency;
    /** supervision timeout, 10 ms units */
    public int timeout = 500;
}
