/*
 * Guards a progress display so that only one operation owns it at a time. The operation that holds
 * the code from require() is the only one whose updates and release have any effect. Subclasses
 * supply the actual showing, updating and hiding. The last reported value is kept so getProgress()
 * can return it.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3.util;

import java.util.Random;

public abstract class ProgressIndicator {
	protected int prvPercent;
	private int opCode = -1;
	private final Random mRandom = new Random();

	/**
	 * Returns a new positive operation code, or 0 if the indicator is already in use.
	 */
	public int require() {
		if (opCode > 0) return 0;
		// nextInt yields 0 to MAX_VALUE-3, so adding 1 gives a code from 1 to MAX_VALUE-2; the
		// code is never 0 or negative, which keeps isBusy() and the 0 "refused" result distinct.
		opCode = mRandom.nextInt(Integer.MAX_VALUE - 2) + 1;
		// Resetting to -1 makes getProgress() return 0 until the first update of this operation
		// arrives.
		prvPercent = -1;
		showIndicator();
		return opCode;
	}

	public boolean updateProgress(int opCode, int current) {
		if (opCode != this.opCode) {
			return false;
		}
		showProgress(current);
		prvPercent = current;
		return true;
	}

	public boolean updateProgress(int opCode, int current, CharSequence message) {
		if (opCode != this.opCode) {
			return false;
		}
		showProgress(current, message);
		prvPercent = current;
		return true;
	}

	public boolean release(int opCode) {
		if (opCode != this.opCode) {
			return false;
		}

		// After release, the old code no longer matches, so late updates or a second release from
		// the same caller return false.
		this.opCode = -1;
		hideIndicator();
		return true;
	}

	public boolean isBusy() {
		return opCode > 0;
	}

	protected abstract void showIndicator();

	protected abstract void showProgress(int progress);

	protected abstract void showProgress(int progress, CharSequence message);

	protected abstract void hideIndicator();


	public int getProgress() {
		return prvPercent == -1 ? 0 : prvPercent;
	}
}
