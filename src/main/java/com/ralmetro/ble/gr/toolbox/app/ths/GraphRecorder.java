/*
 * Writes a CSV log of ths, average ths and rssi samples to a caller-supplied stream. startRecord()
 * closes any previous writer and, for a new file, writes the optional description line and the
 * column header and resets the row id. putRecord() then appends one numbered, timestamped row per
 * call, and stopRecord() closes the stream.
 */
package com.ralmetro.ble.gr.toolbox.app.ths;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GraphRecorder {

	private BufferedWriter recordWriter;
	private int mId;
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
	private String description;

	/**
	 * Set the output stream(or file) and parameters for record.
	 *
	 * @param newFile If to create a new record file. If true, description and header will be written first.
	 * @param os      OutputStream for record writer
	 */
	public void startRecord(OutputStream os, boolean newFile) {
		stopRecord();
		recordWriter = new BufferedWriter(new OutputStreamWriter(os));
		if (newFile) {
			writeDescription();
			writeHeader();
			// Appending to an existing stream keeps the id counter, so numbering continues from
			// the last row written by this instance.
			mId = 0;
		}
	}

	public void putRecord(int ths, int ths_avg, int rssi) {
		// The id is pre-incremented, so a new file's first row is 1; the row is built even when no
		// writer is open, and it still consumes an id.
		StringBuffer output = new StringBuffer(64)
				.append(++mId).append(",")
				.append(ths).append(",")
				.append(ths_avg).append(",")
				.append(rssi).append(",")
				.append(timeFormat.format(new Date())).append("\n");
		if (recordWriter != null) {
			try {
				recordWriter.append(output);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void stopRecord() {
		if (recordWriter != null) {
			try {
				// Closing the BufferedWriter flushes buffered rows and closes the underlying
				// stream.
				recordWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			recordWriter = null;
		}
	}

	public void setDescription(String str) {
		description = str;
	}

	private void writeDescription() {
		if (description != null) {
			StringBuilder description_sb = new StringBuilder(1024);
			description_sb.append(description).append("\n");
			if (recordWriter != null) {
				try {
					recordWriter.append(description_sb);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void writeHeader() {
		StringBuilder sb = new StringBuilder(64);
		sb.append("id").append(",")
				.append("ths_1s").append(",")
				.append("ths_avg").append(",")
				.append("rssi").append(",")
				.append("time").append("\n");
		if (recordWriter != null) {
			try {
				recordWriter.append(sb);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
