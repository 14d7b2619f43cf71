/*
 * Reads tbl_data_sensor rows into DbRecordSensor objects with nine fields: device id, timestamp,
 * temperature, humidity, CO2, two counters, alarms and valve status. getRecords copies every
 * column of every row into a new record as a string.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DbTableDataSensor extends DbTableData
{
    private static String TABLE_NAME = "tbl_data_sensor";

    public static final int NUM_FIELDS = 9;
   
    public static final int FLD_SENSOR_ID_DEVICE     = 0;
    public static final int FLD_SENSOR_TIMESTAMP     = 1;
    public static final int FLD_SENSOR_TEMPERATURE   = 2;
    public static final int FLD_SENSOR_HUMIDITY      = 3;
    public static final int FLD_SENSOR_CO2           = 4;
    public static final int FLD_SENSOR_COUNTER_1     = 5;
    public static final int FLD_SENSOR_COUNTER_2     = 6;
    public static final int FLD_SENSOR_ALARMS        = 7;
    public static final int FLD_SENSOR_VALVE_STATUS  = 8;
    
    /**
     * Order must stay in step with the FLD_SENSOR_ constants, because field index i reads the
     * column at position i; valve_status, for example, sits at 8.
     */
    private static final String FIELD_NAMES[] =
    {
        "id_device",
        "timestamp",
        "temperature",
        "humidity",
        "co2",
        "counter_1",
        "counter_2",
        "alarms",
        "valve_status"
    };
    
    public DbTableDataSensor(Connection conn)
    {
        super(conn, TABLE_NAME, 3, FIELD_NAMES);
    }

    /**
     * {@inheritDoc}
     */
    public void update(DbRecord value) { }

    /**
     * {@inheritDoc}
     */    
    public boolean exist(DbRecord value) { return false; }
    
    @Override
    protected DbRecord[] getRecords(ResultSet rs) throws SQLException
    {
        ArrayList<DbRecordSensor> listRecords = new ArrayList<DbRecordSensor>();
        
        // Builds one record per row; an empty result gives a zero-length array.
        while (rs.next())
        {
            DbRecordSensor record = new DbRecordSensor();
            
            // Values are stored as text, so alarms and valve_status come back as strings, and a
            // SQL NULL comes back as null.
            for (int i = 0; i < record.getNumFields(); ++i)
                record.add(i, rs.getString(column(i)));
            
            listRecords.add(record);
        }
        
        return listRecords.toArray(new DbRecordSensor[listRecords.size()]);
    }
}
