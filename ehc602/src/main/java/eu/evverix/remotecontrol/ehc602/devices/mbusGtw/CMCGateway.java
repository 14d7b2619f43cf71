/*
 * Gateway fixed to model "cmc42x", with baudrate 8 and parity 0.
 */
package eu.evverix.remotecontrol.ehc602.devices.mbusGtw;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class CMCGateway extends GenericMbusGateway
{
	public CMCGateway(int addr, UUID uuid, String name, BaseDevice parent) {
		super(addr, uuid, "cmc42x", 8, 0, name, parent);
	}
}
