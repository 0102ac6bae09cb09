/*
 * Decodes the PnP ID characteristic (0x2A50): a source byte, then vendor ID, product ID and
 * product version as two-byte values at offsets 1, 3 and 5, printed on three lines.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.common.sig.CompanyIdentifiers;
import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexEndian;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;

import java.util.UUID;

public class PnPId extends DefinedUuid {

	public PnPId() {
		super(BleUuid.from(0x2A50), "PnP ID", true);
	}

	@Override
	public String parse(final UUID uuidOfCharacteristic, final byte[] data) {
		// The value must hold at least seven bytes for these reads. The source byte selects only
		// the note after the vendor ID: 1 looks the vendor up in CompanyIdentifiers, 2 names the
		// USB Implementer's Forum, and any other value adds nothing.
		final byte type = data[0];
		final int vendorId = HexEndian.fromByte(data, 1, 2, false);
		final int productId = HexEndian.fromByte(data, 3, 2, false);
		final int productVersion = HexEndian.fromByte(data, 5, 2, false);

		HexStringBuilder sb = new HexStringBuilder(256);
		sb.append("Vendor ID: ").Ox().put(vendorId, 2);
		switch (type) {
			case 1:
				sb.append(" (Bluetooth SIG assigned Company Identifier: ").append(CompanyIdentifiers.get(vendorId)).append(")");
				break;
			case 2:
				sb.append(" (USB Implementer’s Forum assigned Vendor ID)");
				break;
		}
		sb.newLine().append("Product ID: ").Ox().put(productId, 2);
		sb.newLine().append("Product Version: ").Ox().put(productVersion, 2);
		return sb.toString();
	}
}
