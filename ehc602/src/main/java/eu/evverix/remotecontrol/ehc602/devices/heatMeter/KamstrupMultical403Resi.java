/*
 * Tells a ResiHeatMeter which M-Bus parameter id carries each quantity for this meter. Each
 * predicate returns true only for the single constant it compares against.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class KamstrupMultical403Resi extends ResiHeatMeter {

    /**
     * The seven ids 0, 3, 8, 9, 11, 13 and 17 are distinct, so an id matches at most one
     * predicate. Ids such as 1, 2 or 10 match none.
     */
    private static final int ENERGY_HEAT_MBUS_ID      = 0;
    private static final int VOLUME_MBUS_ID           = 3;
    private static final int POWER_MBUS_ID            = 11;
    private static final int VOLUME_FLOW_MBUS_ID      = 13;
    private static final int FLOW_TEMPERATURE_MBUS_ID = 8;
    private static final int RETURN_TEMPERATURE_MBUS_ID = 9;
    private static final int ENERGY_COLD_MBUS_ID      = 17;

    public KamstrupMultical403Resi(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent) {
        super(virtualAddress, address, uuid, "kam403mbus", description, parent);
    }

    /**
     * Because the check uses ==, id 0 is a real match here, so an argument of 0 counts as energy
     * heat.
     */
    protected boolean isEnergyHeat(int mbusParamId) {
        if(mbusParamId == ENERGY_HEAT_MBUS_ID) {
            return true;
        }
        return false;
    }

    protected boolean isEnergyCold(int mbusParamId) {
        if(mbusParamId == ENERGY_COLD_MBUS_ID) {
            return true;
        }
        return false;
    }

    protected boolean isVolume(int mbusParamId) {
        if(mbusParamId == VOLUME_MBUS_ID) {
            return true;
        }
        return false;
    }
    
    protected boolean isVolumeFlow(int mbusParamId) {
        if(mbusParamId == VOLUME_FLOW_MBUS_ID) {
            return true;
        }
        return false;
    }
    
    protected boolean isPower(int mbusParamId) {
        if(mbusParamId == POWER_MBUS_ID) {
            return true;
        }
        return false;
    }
    
    protected boolean isFlowTemperature(int mbusParamId) {
        if(mbusParamId == FLOW_TEMPERATURE_MBUS_ID) {
            return true;
        }
        return false;
    }
    
    protected boolean isReturnTemperature(int mbusParamId) {
        if(mbusParamId == RETURN_TEMPERATURE_MBUS_ID) {
            return true;
        }
        return false;
    }
}
