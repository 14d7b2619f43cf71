/*
 * Base class for the meter devices that creates the Modbus RTU protocol lazily on the parent's
 * comm port and provides a helper for apparent energy.
 */
package eu.evverix.remotecontrol.ehc602.devices.emr;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.VirtualDevice;

import java.util.UUID;

public abstract class GenericEmr extends VirtualDevice {

	public GenericEmr(int virtualAddress, int address, UUID uuid, String category, String model, int baudrate, int parity, String description, BaseDevice parent) {
		super(virtualAddress, address, uuid, category, model, baudrate, parity, description, parent);
	}

	@Override
	protected void initData() {
		super.initData();
	}

	@Override
	public ModbusMasterRtuProtocol getProtocol() throws Exception {
		// The protocol is built only on the first call and then cached in m_protocol. Each later
		// call returns the same instance without checking the port again.
		if (m_protocol == null) {
			if (m_parent.getPort() == null) {
				throw new Exception("Error: comm port not specified!");
			}
			m_protocol = new ModbusMasterRtuProtocol(m_parent.getPort());
		}
		return (ModbusMasterRtuProtocol) m_protocol;
	}

	protected double computeApparentEnergy(double actEnergy, double reactEnergy) {
		// Computes the Pythagorean sum of the two energies; for example, 3 active and 4 reactive
		// give 5.
		return Math.sqrt(actEnergy * actEnergy + reactEnergy * reactEnergy);
	}
}
