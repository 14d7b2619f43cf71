/*
 * Serial bus of type "rs485"; all behavior comes from SerialBus.
 */
package eu.evverix.remotecontrol.ehc602.devices.bus;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class Rs485Bus extends SerialBus {
    public Rs485Bus(int address, UUID uuid, String name, BaseDevice parent) {
        super(address, uuid, "rs485", name, parent);
    }
}
