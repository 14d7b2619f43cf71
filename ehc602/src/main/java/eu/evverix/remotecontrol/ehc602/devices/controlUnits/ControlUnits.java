/*
 * Singleton registry of control units keyed by UUID, rebuilt from the YLC configuration when
 * needed. Every call to get() runs checkConfiguration. A configuration update triggers reset,
 * which resets each unit, drops the map and clears SharedData. An absent map is then refilled with
 * one ControlUnitYlc700 per configured device plus one virtual YHC700. The instance methods read
 * the map directly, so they expect get() to have built it first.
 */
package eu.evverix.remotecontrol.ehc602.devices.controlUnits;

import eu.evverix.remotecontrol.ehc602.config.helpers.YlcConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.YlcItem;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

public class ControlUnits {
    private static ControlUnits m_instance = null;
    private HashMap<UUID, ControlUnitGeneric> m_controlUnits = null;

    public static ControlUnits get() {
        if (m_instance == null)
            m_instance = new ControlUnits();

        // Create control units from configuration if no control unit found
        m_instance.checkConfiguration();
        
        return m_instance;
    }

    protected ControlUnits() {}

    public Collection<ControlUnitGeneric> getAll() {
        return m_controlUnits.values();
    }

    public void reset() {
        if (m_controlUnits != null) {
            for (ControlUnitGeneric unit: m_controlUnits.values())
                unit.reset();
        }

        m_controlUnits = null;
        SharedData.get().clearData();
    }

    public int getNumEnabled() {
        int number = 0;

        for (ControlUnitGeneric unit: m_controlUnits.values()) {
            if (unit.isEnabled())
                number++;
        }

        return number;
    }

    public int getNumDataExchangeEnabled() {
        int number = 0;

        for (ControlUnitGeneric unit: m_controlUnits.values()) {
            // A unit counts only if both flags are set; the virtual unit sets both together from
            // configuration.
            if (unit.isEnabled() && unit.isDataExchangeEnabled())
                number++;
        }

        return number;
    }

    public ControlUnitGeneric getControlUnit(UUID id) throws Exception {
        ControlUnitGeneric controlUnit = m_controlUnits.get(id);

        if (controlUnit == null)
            throw new Exception("Invalid control unit id: " + id);

        return controlUnit;
    }

    public ControlUnitGeneric getControlUnitBySlaveAddress(int address) throws Exception {
        // Returns the first match in HashMap iteration order, which is unspecified if two units
        // share an address; the virtual unit takes 250.
        for (ControlUnitGeneric unit: m_controlUnits.values()) {
            if (unit.getSlaveAddress() == address)
                return unit;
        }
 
        throw new Exception("Control unit with address " + address + " not found!");
    }
    

    private synchronized void checkConfiguration() {
        if (YlcConfigurationHelper.isUpdated()) {
            // Clear array and reset control units for new configuration
            reset();
            // The update is acknowledged only after reset, so the rebuild below sees a null map
            // and the same update is not applied twice.
            YlcConfigurationHelper.updatesAccepted();
        }

        if (m_controlUnits == null) {
            // Create new control units from Configuration
            Logger.log("Control unit array is empty, initializing");
            m_controlUnits = new HashMap<UUID, ControlUnitGeneric>();

            for (YlcItem ylcItem: YlcConfigurationHelper.getDevices()) {
                Logger.log("Adding YLC: " + ylcItem.getId());
                m_controlUnits.put(ylcItem.getId(), new ControlUnitYlc700(ylcItem.getId()));
            }

            // Always add a virtual YHC700
            UUID uuid = UUID.randomUUID();
            // A fresh random id on every rebuild means the virtual unit's id, and with it its
            // SharedData provider tag, changes after each configuration update.
            Logger.log("Adding Virtual EHC: " + uuid);
            m_controlUnits.put(uuid, new ControlUnitVirtualYhc700(uuid));
        }
    }
}
