package eu.evverix.remotecontrol.ehc602.devices.controlUnits;

import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.util.UUID;

public class SharedData {
    public static final int TRANSPARENT_DATA_VALUE = 0x0CC6;
    public static final int NUMBER_OF_SHARED_DATA_VARS = 32;
    /**
     * Values not updated within 600 s read back as the not-connected value.
     */
    public static final int MAX_DATA_VALIDITY_TIME_SEC = 600; // Update times in seconds older than this value are considered "no sensors connected"

    private static SharedData m_instance = null;
    
    private int[] m_data = new int[NUMBER_OF_SHARED_DATA_VARS];
    private int[] m_lastUpdateTime = new int[NUMBER_OF_SHARED_DATA_VARS];
    private UUID[] m_providerCu = new UUID[NUMBER_OF_SHARED_DATA_VARS];

    public static SharedData get() {
        if (m_instance == null)
            m_instance = new SharedData();

        return m_instance;
    }

    protected SharedData() { clearData(); }

    /**
     * Out-of-range ids are ignored. A real value always overwrites, whichever unit owned the slot
     * before.
     */
    public synchronized void setData(int id, int value, long timeStamp, UUID providerId) {
        if (id >= 0 && id < NUMBER_OF_SHARED_DATA_VARS) {
            if (value != TRANSPARENT_DATA_VALUE) {
                m_data[id] = value;
                // Stored in whole seconds as int; Integer.MAX_VALUE marks "never updated".
                m_lastUpdateTime[id] = (int) (timeStamp / 1000);
                m_providerCu[id] = providerId;
            }
            else {  // Clear values from this control unit
                // The not-connected value clears a slot only for its own provider, so one unit
                // cannot wipe another unit's value.
                if (m_providerCu[id] != null && m_providerCu[id].equals(providerId)) {
                    m_data[id] = TRANSPARENT_DATA_VALUE;
                    m_lastUpdateTime[id] = Integer.MAX_VALUE;
                    m_providerCu[id] = null;
                }
            }
        }
    }

    // Return entire data list
    public synchronized int[] getData() {
        // Set "no sensor" value if "Last update time" exceeds handling time
        for (int i = 0; i < m_data.length; i++) {
            if (computeUpdateTime(i) > MAX_DATA_VALIDITY_TIME_SEC)
                m_data[i] = TRANSPARENT_DATA_VALUE;
        }

        // Returns the internal array itself, so callers see and can change later updates.
        return m_data;
    }

    // Return one entry by id
    public synchronized int getData(int id) {
        if (id >= 0 && id < NUMBER_OF_SHARED_DATA_VARS) {
            if (computeUpdateTime(id) > MAX_DATA_VALIDITY_TIME_SEC)
                m_data[id] = TRANSPARENT_DATA_VALUE;

            return m_data[id];
        }

        return TRANSPARENT_DATA_VALUE;
    }
    
    // Return the update time of a value corresponding to the variable id
    public synchronized int getUpdateTime(int id) {
        if (id >= 0 && id < m_lastUpdateTime.length)
            return computeUpdateTime(id);

        return Integer.MAX_VALUE;
    }

    // Return the provider control unit of a shared data variable
    public synchronized UUID getProvider(int id) {
        if (id >= 0 && id < m_providerCu.length)
            return m_providerCu[id];
        
        return null;
    }

    /**
     * Age in seconds; never-updated slots report Integer.MAX_VALUE, which always exceeds the
     * validity limit.
     */
    private int computeUpdateTime(int id) {
        if (m_lastUpdateTime[id] != Integer.MAX_VALUE)
            return ((int) (SysTime.now() / 1000 )) - m_lastUpdateTime[id];

        return Integer.MAX_VALUE;
    }
    
    /**
     * Not synchronized, unlike the other mutators.
     */
    public void clearData() {
        for (int i = 0; i < m_data.length; i++)
            m_data[i] = TRANSPARENT_DATA_VALUE;
        
        for (int i = 0; i < m_lastUpdateTime.length; i++) {
            m_lastUpdateTime[i] = Integer.MAX_VALUE;
            m_providerCu[i] = null;
        }
    }

}
