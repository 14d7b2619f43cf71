package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

/**
 * Only the controller id differs from the parent class.
 */
public class EvverixMHFResi extends EvverixIEF276Resi {
	public EvverixMHFResi(int index, int parentId, UUID guid, String gwUnit, BaseDevice dvcConfig) {
		super(index, parentId, guid, "mhf", gwUnit, dvcConfig);
	}
}
