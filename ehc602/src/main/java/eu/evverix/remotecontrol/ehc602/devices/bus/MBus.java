/*
 * Serial bus of type "mbus". Its protocol is an MBusProtocol built over the port that SerialBus
 * picked from the bus address.
 */
package eu.evverix.remotecontrol.ehc602.devices.bus;

import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class MBus extends SerialBus {
    public MBus(int address, UUID uuid, String name, BaseDevice parent) {
        super(address, uuid, "mbus", name, parent);
    }

    @Override
    public Protocol getProtocol() throws Exception {
        // The protocol is created on the first call and reused afterwards. While no port is set,
        // every call throws instead.
        if (m_protocol == null) {
            if (m_port != null) {
                m_protocol = new MBusProtocol(m_port);
            } else {
                throw new Exception("Error: comm port not specified!");
            }
        }
        return m_protocol;
    }
}
