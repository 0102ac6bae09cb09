/*
 * Predicate on a scan report; match returns true to accept it.
 */
package com.ralmetro.ble.libuihelper.ble.scanner;

public interface ILeScannerFilter {
    boolean match(LeScannerReport report);
}
