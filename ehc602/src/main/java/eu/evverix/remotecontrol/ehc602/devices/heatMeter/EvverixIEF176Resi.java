/*
 * Tells ResiHeatMeter which record ids of the ief176 meter hold which measure. Each is* predicate
 * is true for exactly one fixed id, e.g. id 3 is heat energy and id 4 is cold energy.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

/**
 * Residence heat meters model: ief176
 *
 */
public class EvverixIEF176Resi extends ResiHeatMeter {
	
	/**
	 * Ids not listed here, such as 1 or 5, match no predicate.
	 */
	private static final int 	VOLUME_MBUS_ID =                                    2;
	private static final int 	ENERGY_HEAT_MBUS_ID =                               3;
	private static final int 	ENERGY_COLD_MBUS_ID =                               4;
	private static final int 	VOLUME_FLOW_MBUS_ID =                               8;
	private static final int 	POWER_MBUS_ID =                                    9;
	private static final int	FLOW_TEMPERATURE_MBUS_ID =                        10;
	private static final int	RETURN_TEMPERATURE_MBUS_ID =                      11;

    public EvverixIEF176Resi(int virtualAddress, int address, UUID uuid,
            String description, BaseDevice parent) {
		// The model string is fixed to "ief176".
		super(virtualAddress, address, uuid, "ief176", description, parent);
	}

	@Override
	protected boolean isEnergyHeat(int index) {
		if( index == ENERGY_HEAT_MBUS_ID )
			return true;
		return false;
	}
	
	@Override
	protected boolean isEnergyCold(int index) {
		if( index == ENERGY_COLD_MBUS_ID )
			return true;
		return false;
	}
	
	@Override
	protected boolean isVolume(int index) {
		if( index == VOLUME_MBUS_ID )
			return true;
		return false;
	}
	
	@Override
	protected boolean isVolumeFlow(int index) {
		if( index == VOLUME_FLOW_MBUS_ID )
			return true;
		return false;
	}
	
	@Override
	protected boolean isPower(int index) {
		if( index == POWER_MBUS_ID )
			return true;
		return false;
	}
	
	@Override
	protected boolean isFlowTemperature(int index) {
		if( index == FLOW_TEMPERATURE_MBUS_ID )
			return true;
		return false;
	}
	
	@Override
	protected boolean isReturnTemperature(int index) {
		if( index == RETURN_TEMPERATURE_MBUS_ID )
			return true;
		return false;
	}
	
}
