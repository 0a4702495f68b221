/*
 * What a Bluetooth receipt printer is reached through: the serial port profile.
 */
package unnamed;

import java.util.UUID;

public final class BluetoothPrinter {
	public static final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
