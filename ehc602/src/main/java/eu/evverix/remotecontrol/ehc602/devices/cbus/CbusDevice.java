/*
 * Abstract virtual device on a C-bus. Its CbusMasterProtocol is built over the parent device's
 * port, created on the first call and then reused. It keeps a secondary address and gives default
 * answers for data names, units and the diagnostic offset.
 */
package eu.evverix.remotecontrol.ehc602.devices.cbus;

import eu.evverix.remotecontrol.ehc602.comm.cbus.CbusMasterProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.EditableDeviceInterface;
import eu.evverix.remotecontrol.ehc602.devices.VirtualDevice;

import java.util.UUID;

public abstract class CbusDevice extends VirtualDevice implements EditableDeviceInterface {

    /**
     * Holds the constructor's secondaryAddress argument, not the address2 value passed to the
     * superclass.
     */
    protected int m_address2;

    public CbusDevice(int address, int address2, UUID serialNumber, String name, int secondaryAddress, int av_version, int model, String type, BaseDevice parent) {
        super(address, address2, serialNumber, "cbusdev", name, av_version, model, type, parent);
        m_address2 = secondaryAddress;
    }

	@Override
	public CbusMasterProtocol getProtocol() throws Exception {
        if (m_protocol == null) {
            if (m_parent.getPort() != null) {
                m_protocol = new CbusMasterProtocol(m_parent.getPort());
            }
            else
                throw new Exception("Error: comm port not specified!");
        }
        return (CbusMasterProtocol)m_protocol;
	}

    // overridable methods

	@Override
	public String getDataName(int idx) {
		return null;
	}

	@Override
	public String getMeasureUnit(int idx) {

		return null;
	}

    @Override
    protected int getDiagnosticOffset() {
        return 0;
    }
}
