/*
 * Reads tbl_data_mdb_sensor rows into DbRecordModbusSensor objects with eight fields: device id,
 * timestamp, temperature, relative humidity, CO2, pressure, flow velocity and volume flow.
 * getRecords copies each column of each row as a string into a new record.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DbTableDataModbusSensor extends DbTableData
{
    private static String TABLE_NAME = "tbl_data_mdb_sensor";
    
    public static final int NUM_FIELDS = 8;
    
    public static final int FLD_MDBS_ID_DEVICE      = 0;
    public static final int FLD_MDBS_TIMESTAMP      = 1;
    public static final int FLD_MDBS_TEMPERATURE    = 2;
    public static final int FLD_MDBS_HUMIDITY_REL   = 3;
    public static final int FLD_MDBS_CO2            = 4;
    public static final int FLD_MDBS_PRESSURE       = 5;
    public static final int FLD_MDBS_FLOW_VELOCITY  = 6;
    public static final int FLD_MDBS_VOLUME_FLOW    = 7;
    
    /**
     * Position i is the column read for FLD_MDBS_ index i, so volume_flow at position 7 matches
     * FLD_MDBS_VOLUME_FLOW.
     */
    private static final String FIELD_NAMES[] =
    {
        "id_device",
        "timestamp",
        "temperature",
        "humidity_rel",
        "co2",
        "pressure",
        "flow_velocity",
        "volume_flow"
    };
    
    public DbTableDataModbusSensor(Connection conn)
    {
        super(conn, TABLE_NAME, 7, FIELD_NAMES);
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
        ArrayList<DbRecordModbusSensor> listRecords = new ArrayList<DbRecordModbusSensor>();
        
        // Builds one record per row; no rows gives an empty array.
        while (rs.next())
        {
            DbRecordModbusSensor record = new DbRecordModbusSensor();
            
            // Every value is read as text whatever its SQL type, and a SQL NULL becomes null.
            for (int i = 0; i < record.getNumFields(); ++i)
                record.add(i, rs.getString(column(i)));
            
            listRecords.add(record);
        }
        
        return listRecords.toArray(new DbRecordModbusSensor[listRecords.size()]);
    }
}
