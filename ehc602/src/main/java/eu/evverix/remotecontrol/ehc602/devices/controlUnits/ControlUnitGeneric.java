/*
 * Base for the control units that feed the process-wide SharedData table. Each unit carries an id,
 * a type code, a slave address and enable flags, and subclasses implement the read and write
 * operations. Subclasses push register values through updateSharedData, which tags each slot with
 * this unit's id, so a later transparent value clears only the slots this unit provided.
 */
package eu.evverix.remotecontrol.ehc602.devices.controlUnits;

import java.util.UUID;

public abstract class ControlUnitGeneric {
    public static final int CU_TYPE_NONE = 0;
    public static final int CU_TYPE_YLC = 1;
    public static final int CU_TYPE_YHC700_VIRTUAL = 2;

    protected UUID m_id = null;
    protected int m_type = CU_TYPE_NONE;
    protected boolean m_enabled = false;
    protected int m_address = 0;
    protected String m_description = null;
    protected boolean m_dataExchangeEnabled = false;
    protected boolean m_alarmsEnabled = false;
    protected boolean m_dataLoggerEnabled = false;
    protected boolean m_readDateTimeEnabled = false;

    protected SharedData m_sharedData = null;

    public ControlUnitGeneric(UUID id, int type) {
        m_id = id;
        m_type = type;
        // Every unit holds the same SharedData singleton, so all units read and write one table.
        m_sharedData = SharedData.get();
    }

    public UUID getId() { return m_id; }
    public abstract void reset();
    public int getType() { return m_type; }
    public boolean isEnabled() { return m_enabled; }
    public int getSlaveAddress() { return m_address; }
    public String getDescription() { return m_description; }
    public boolean isDataExchangeEnabled() { return m_dataExchangeEnabled; }
    public boolean isDataloggerEnabled() { return m_dataLoggerEnabled; }

    abstract public String getRelevantAddress();
    abstract public boolean readSharedData();
    abstract public boolean writeSharedData();
    abstract public boolean readDateAndTime();
    abstract public boolean readAlarms();
    abstract public boolean readDatalogger();

    protected void updateSharedData(int[] data, long timeStamp) {
        // Copies at most 32 values. Extra entries in data are ignored, and a shorter array leaves
        // the remaining slots untouched.
        for (int id = 0; id < data.length && id < SharedData.NUMBER_OF_SHARED_DATA_VARS; id++) {
            m_sharedData.setData(id, data[id], timeStamp, m_id);
        }
    }
}
