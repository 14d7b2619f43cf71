/*
 * Timestamped array of float values tagged with a UUID. Records order by timestamp and compare
 * equal by id alone.
 */
package eu.evverix.remotecontrol.ehc602.devices.controlUnits;

import java.util.UUID;

public class DataLoggerRecord implements Comparable<DataLoggerRecord> {
    private UUID m_uuid;
    private long m_timeStamp;
    private float[] m_data;
    
    public DataLoggerRecord(UUID uuid, float[] data, long timeStamp) {
        m_uuid = uuid;
        m_timeStamp = timeStamp;
        m_data = data;
    }
    
    public UUID getId() { return m_uuid; }
    public float[] getData() { return m_data; }
    public float getData(int i) {
        // An out-of-range index returns 0 instead of throwing.
        if (i >= 0 && i < m_data.length)
            return m_data[i];
        else
            return 0f;
    }
    public int getSize() { return m_data.length; }
    /**
     * Overloads rather than overrides Object.equals, and compares ids by value; timestamps and
     * data are ignored.
     */
    public boolean equals(DataLoggerRecord obj) {
        // The reference check also covers the case where both ids are null; a null id never equals
        // a non-null one.
        if (obj.getId() == m_uuid || (m_uuid != null && m_uuid.equals(obj.getId())))
            return true;
        
        return false;
    }
    public long getTimeStamp() { return m_timeStamp; }
    
    @Override
    public int compareTo(DataLoggerRecord dataVector) {
        // Orders by ascending timestamp, which DataLogger.extract() uses to put the oldest record
        // first.
        if (this.m_timeStamp < dataVector.getTimeStamp())
            return -1;
        else if (this.m_timeStamp > dataVector.getTimeStamp())
            return 1;
        else
            return 0;
    }
}
