/*
 * Reads tbl_data_hmr rows into DbRecordHeatMeter objects with thirteen fields. Besides device id
 * and timestamp, these cover energies, volume, power, flow, temperatures, pressure, mass and
 * density. getRecords copies every column of every row as a string into a new record.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DbTableDataHeatMeter extends DbTableData
{
    private static String TABLE_NAME = "tbl_data_hmr";
    
    public static final int NUM_FIELDS = 13;
    
    public static final int FLD_HMR_ID_DEVICE       = 0;
    public static final int FLD_HMR_TIMESTAMP       = 1;
    /**
     * The column for this index is named energy, not energy_hot, as FIELD_NAMES shows.
     */
    public static final int FLD_HMR_ENERGY_HOT      = 2;
    public static final int FLD_HMR_ENERGY_COLD     = 3;
    public static final int FLD_HMR_VOLUME          = 4;
    public static final int FLD_HMR_POWER           = 5;
    public static final int FLD_HMR_VOLUME_FLOW     = 6;
    public static final int FLD_HMR_FLOW_TEMP       = 7;
    public static final int FLD_HMR_RETURN_TEMP     = 8;
    public static final int FLD_HMR_DELTA_TEMP      = 9;
    public static final int FLD_HMR_PRESSURE        = 10;
    /**
     * Reads the column named mass.
     */
    public static final int FLD_HMR_MASS_COUNTER    = 11;
    public static final int FLD_HMR_DENSITY         = 12;
    
    /**
     * Entry order must follow the FLD_HMR_ constants, because getRecords fills field i from the
     * column at position i; for example, index 9 reads delta_temp.
     */
    private static final String FIELD_NAMES[] =
    {
        "id_device",
        "timestamp",
        "energy",
        "energy_cold",
        "volume",
        "power",
        "volume_flow",
        "flow_temp",
        "return_temp",
        "delta_temp",
        "pressure",
        "mass",
        "density"
    };
    
    public DbTableDataHeatMeter(Connection conn)
    {
        super(conn, TABLE_NAME, 5, FIELD_NAMES);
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
        ArrayList<DbRecordHeatMeter> listRecords = new ArrayList<DbRecordHeatMeter>();
        
        // An empty result set yields a zero-length array.
        while (rs.next())
        {
            DbRecordHeatMeter record = new DbRecordHeatMeter();
            
            // Values are kept as strings, and a SQL NULL gives null.
            for (int i = 0; i < record.getNumFields(); ++i)
                record.add(i, rs.getString(column(i)));
            
            listRecords.add(record);
        }
        
        return listRecords.toArray(new DbRecordHeatMeter[listRecords.size()]);
    }
}
