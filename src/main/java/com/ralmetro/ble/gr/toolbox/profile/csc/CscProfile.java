/*
 * Parses CSC measurement notifications into a Report and republishes it as an EVT_REPORT event.
 * bindTo finds the measurement characteristic on the device and registers for its notifications.
 * onEvent decodes the flags byte and then the optional wheel and crank fields in that order, and
 * posts the shared Report through evtReport().
 */
package com.ralmetro.ble.gr.toolbox.profile.csc;

import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.profile.GBGattProfile;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.util.HexEndian;

import java.util.UUID;

public class CscProfile implements GBGattProfile, IEventListener {
	public static final UUID CSC_SERVICE_UUID = BleUuid.from(0x1816);
	private static final UUID CSC_MEASUREMENT_CHARACTERISTIC_UUID = BleUuid.from(0x2A5B);

	private static final byte FLAG_WHEEL_REVOLUTIONS_DATA_PRESENT = (byte) 0x01;
	private static final byte FLAG_CRANK_REVOLUTION_DATA_PRESENT  = (byte) 0x02;

	public static final int EVT_REPORT = 904;

	/**
	 * One instance is reused for every notification; fields of a block absent from the latest
	 * flags keep earlier values, so readers check hasWheelData and hasCrankData first.
	 */
	public static class Report{
		boolean hasWheelData;
		int wheelRevolutions;
		int wheelLastEventTime;

		boolean hasCrankData;
		int crankRevolutions;
		int crankLastEventTime;
	}

	private GBGattCharacteristic cscMeasurement;
	private Report report = new Report();

	private Event<Report> eventReport = new Event<>(this, EVT_REPORT);
	public Event<Report> evtReport(){
		return eventReport;
	}

	@Override
	public boolean bindTo(GBRemoteDevice device) {
		if (device == null) return false;

		// Detaching from a previously bound characteristic stops its notifications from reaching
		// onEvent after a rebind.
		if (cscMeasurement != null){
			cscMeasurement.evtNotify().remove(this);
		}

		cscMeasurement = device.requireService(CSC_SERVICE_UUID, true).requireCharacteristic(
				CSC_MEASUREMENT_CHARACTERISTIC_UUID, true, false, true
		);
		cscMeasurement.evtNotify().register(this);
		return true;
	}

	@Override
	public void onEvent(Object src, int evtType, Object evtData) {
		// 55: characteristic notification
		if (src == cscMeasurement && evtType == GBGattCharacteristic.EVT_NOTIFY) {
			final byte[] byteArray = (byte[]) evtData;

			// Read the Flags field to determine the type of wheel/crank data.
			final byte flags = byteArray[0];

			// Flag bit 0 marks wheel data and bit 1 crank data; both may be set in one
			// notification.
			report.hasWheelData = ((flags & FLAG_WHEEL_REVOLUTIONS_DATA_PRESENT) > 0);
			report.hasCrankData = ((flags & FLAG_CRANK_REVOLUTION_DATA_PRESENT) > 0);

			// Fields follow the flags byte in order: wheel count (4 bytes) and time (2 bytes) at
			// offsets 1 and 5, then crank count and time (2 bytes each); e.g. flags 0x03 puts
			// crank data at 7 and 9, flags 0x02 at 1 and 3.
			int index = 1;
			if (report.hasWheelData) {
				report.wheelRevolutions = HexEndian.fromByte(byteArray, index, 4, false);
				index += 4;
				report.wheelLastEventTime = HexEndian.fromByte(byteArray, index, 2, false);
				index += 2;
			}
			if (report.hasCrankData) {
				report.crankRevolutions = HexEndian.fromByte(byteArray, index, 2, false);
				index += 2;
				report.crankLastEventTime = HexEndian.fromByte(byteArray, index, 2, false);
			}

			// The same Report object is posted every time.
			eventReport.postEvent(report);
		}
	}
}
