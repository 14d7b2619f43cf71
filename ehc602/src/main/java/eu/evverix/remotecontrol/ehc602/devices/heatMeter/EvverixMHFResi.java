package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

/**
 * Only the model differs from the parent class.
 */
public class EvverixMHFResi extends EvverixIEF276Resi {
	public EvverixMHFResi(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent) {
		super(virtualAddress, address, uuid, "mhf", description, parent);
	}
}
