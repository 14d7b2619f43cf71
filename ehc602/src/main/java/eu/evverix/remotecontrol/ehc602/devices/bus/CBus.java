/*
 * Serial bus device of type "cbus"; all behavior comes from SerialBus.
 */
package eu.evverix.remotecontrol.ehc602.devices.bus;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class CBus extends SerialBus {

    public CBus(int address, UUID uuid, String name, BaseDevice parent) {
        super(address, uuid, "cbus", name, parent);
    }
}
