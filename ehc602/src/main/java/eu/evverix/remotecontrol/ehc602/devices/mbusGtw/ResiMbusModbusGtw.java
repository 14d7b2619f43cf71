/*
 * Gateway whose model is chosen by the caller, with baudrate 8 and parity 0 fixed.
 */
package eu.evverix.remotecontrol.ehc602.devices.mbusGtw;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class ResiMbusModbusGtw extends GenericMbusGateway
{
	public ResiMbusModbusGtw(int addr, UUID uuid, String model, String name, BaseDevice parent) {
		super(addr, uuid, model, 8, 0, name, parent);
	}
}
