/*
 * Virtual control unit at fixed slave address 250 that exchanges SharedData slots with configured
 * external variables instead of a bus device. readSharedData fills a 32-slot array with the
 * transparent value, overlays the variables in mode 0 and pushes the array to SharedData.
 * writeSharedData copies SharedData slots into the variables in mode 1. Both re-read the general
 * configuration first, and when external variables are disabled they do nothing and return false.
 */
package eu.evverix.remotecontrol.ehc602.devices.controlUnits;

import eu.evverix.remotecontrol.ehc602.config.helpers.ExtVar;
import eu.evverix.remotecontrol.ehc602.config.helpers.ExtVarConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.GeneralConfiguration;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.util.UUID;
import java.util.Vector;

public class ControlUnitVirtualYhc700 extends ControlUnitGeneric
{
    public ControlUnitVirtualYhc700(UUID id) {
        super(id, CU_TYPE_YHC700_VIRTUAL);
        
        m_address = 250;
    }

    public void reset() {}
    public String getRelevantAddress() { return "250 (YHC)"; }
    public boolean readAlarms() { return false; }
    public boolean readDatalogger() { return false; }
    public boolean readDateAndTime() { return false; }

    /*** YHC 700 specific functions ***/

    public boolean readSharedData() {
        if (dataExchangeEnabled()) {
            int[] data = getDataArray();
            Vector<ExtVar> extVars = ExtVarConfigurationHelper.get().getVars();

            for (int i = 0; i < extVars.size(); i++) {
                ExtVar extVar = extVars.elementAt(i);
                int adx = extVar.getId();

                if (adx < data.length && extVar.getMode() == 0)
                    data[adx] = extVar.getValue16();
            }

            // Unconfigured slots stay transparent, so SharedData clears only the slots this unit
            // provided before and keeps other units' values.
            updateSharedData(data, SysTime.now());               
            return true;
        }
        else
            return false;
    }

    public boolean writeSharedData() {
        if (dataExchangeEnabled()) {
            // getData first replaces values older than the validity time with the transparent
            // value, so stale slots reach the variables as 0x0CC6.
            int[] data = m_sharedData.getData();
            Vector<ExtVar> extVars = ExtVarConfigurationHelper.get().getVars();

            for (int i = 0; i < extVars.size(); i++) {
                ExtVar extVar = extVars.elementAt(i);
                int adx = extVar.getId();

                if (adx < data.length && extVar.getMode() == 1)
                    extVar.setValue16(data[adx]);
            }

            return true;
        }
        else
            return false;
    }

    private int[] getDataArray() {
        // Init with sensors not connected value: 0x0CC6 = 3270
        int[] data = new int[SharedData.NUMBER_OF_SHARED_DATA_VARS];
        for (int i = 0; i < data.length; i++)
            data[i] = 0x0CC6;
        
        return data;
    }

    /**
     * Both flags are refreshed from configuration on every call, so isEnabled and
     * isDataExchangeEnabled show the setting as of the last read or write.
     */
    private boolean dataExchangeEnabled() {
        m_enabled = GeneralConfiguration.get().getGeneral().isYhcExtVarEnabled();
        m_dataExchangeEnabled = m_enabled;
        
        return m_enabled;
    }
}
