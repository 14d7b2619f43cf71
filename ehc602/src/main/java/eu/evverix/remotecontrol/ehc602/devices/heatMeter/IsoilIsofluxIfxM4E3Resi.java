/*
 * Tells a ResiHeatMeter which M-Bus parameter id carries each measured quantity. Each predicate
 * returns true only when its argument equals the single constant it compares against.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class IsoilIsofluxIfxM4E3Resi extends ResiHeatMeter {
    
    /**
     * Ids 5 to 11 are distinct and each belongs to one predicate, so an id matches at most one
     * quantity. Any other id, such as 4 or 12, matches none.
     */
    private static final int ENERGY_HEAT_MBUS_ID      = 5;
    private static final int ENERGY_COLD_MBUS_ID      = 6;
    private static final int VOLUME_MBUS_ID           = 7;
    private static final int POWER_MBUS_ID            = 8;
    private static final int VOLUME_FLOW_MBUS_ID      = 9;
    private static final int FLOW_TEMPERATURE_MBUS_ID = 10;
    private static final int RETURN_TEMPERATURE_MBUS_ID = 11;

    public IsoilIsofluxIfxM4E3Resi(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent) {
        super(virtualAddress, address, uuid, "isofluxm4", description, parent);
    }

    /**
     * The check uses == on an int, so only 5 yields true. The six predicates below follow the same
     * pattern, each with its own constant.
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
