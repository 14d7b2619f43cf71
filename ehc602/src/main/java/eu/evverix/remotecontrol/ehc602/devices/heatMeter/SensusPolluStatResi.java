/*
 * Binds the resident heat meter to a fixed model name and a fixed set of mbus ids, 5 to 11, one
 * per quantity. Each predicate tests its argument for equality with a single constant, so
 * addRegister accepts a register only when its configured mbus id matches the quantity code given
 * with it.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class SensusPolluStatResi extends ResiHeatMeter
{
    /**
     * These are compared against the mbus id from the meter properties; heat and cold energy both
     * arrive with measure code 1 and are told apart only by these two ids.
     */
    private static final int ENERGY_HEAT_MBUS_ID = 5;
    private static final int ENERGY_COLD_MBUS_ID = 6;
    private static final int VOLUME_MBUS_ID = 7;
    private static final int POWER_MBUS_ID = 8;
    private static final int VOLUME_FLOW_MBUS_ID = 9;
    private static final int FLOW_TEMPERATURE_MBUS_ID = 10;
    private static final int RETURN_TEMPERATURE_MBUS_ID = 11;

    public SensusPolluStatResi(int virtualAddress, int address, UUID uuid,
            String description, BaseDevice parent)
    {
        // The model is fixed to "pollustat"; callers do not pass one.
        super(virtualAddress, address, uuid, 
                "pollustat", description, parent);
    }
    
    /**
     * Each predicate is called from the base constructor, before this class's constructor body
     * runs; the static constants are already available by then.
     */
    protected boolean isEnergyHeat(int _mbusId)
    {
        boolean rval = false;        
        if (_mbusId == SensusPolluStatResi.ENERGY_HEAT_MBUS_ID)
        {
            rval = true;
        }
        return rval;
    }

    protected boolean isEnergyCold(int _mbusId)
    {
        boolean rval = false;        
        if (_mbusId == SensusPolluStatResi.ENERGY_COLD_MBUS_ID)
        {
            rval = true;
        }
        return rval;
    }

    protected boolean isVolume(int _mbusId)
    {
        boolean rval = false;        
        if (_mbusId == SensusPolluStatResi.VOLUME_MBUS_ID)
        {
            rval = true;
        }
        return rval;
    }

    protected boolean isVolumeFlow(int _mbusId)
    {
        boolean rval = false;        
        if (_mbusId == SensusPolluStatResi.VOLUME_FLOW_MBUS_ID)
        {
            rval = true;
        }
        return rval;
    }

    protected boolean isPower(int _mbusId)
    {
        boolean rval = false;
        if (_mbusId == SensusPolluStatResi.POWER_MBUS_ID)
        {
            rval = true;
        }
        return rval;
    }

    protected boolean isFlowTemperature(int _mbusId)
    {
        boolean rval = false;
        if (_mbusId == SensusPolluStatResi.FLOW_TEMPERATURE_MBUS_ID)
        {
            rval = true;
        }
        return rval;
    }

    protected boolean isReturnTemperature(int _mbusId)
    {
        boolean rval = false;
        if (_mbusId == SensusPolluStatResi.RETURN_TEMPERATURE_MBUS_ID)
        {
            rval = true;
        }
        return rval;
    }
}
