/*
 * Reads tbl_data_rfg rows into DbRecordRFG objects with twelve fields: device id, timestamp, three
 * per-sensor groups of conc, ths_exc and status columns, and status_rele. getRecords copies every
 * column of every row into a new record as a string.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DbTableDataRFG extends DbTableData
{
    private static String TABLE_NAME = "tbl_data_rfg";
    
    public static final int NUM_FIELDS = 12;
    
    /**
     * Fields are grouped by kind rather than by sensor: indices 2 to 4 hold the three conc values,
     * 5 to 7 the three ths_exc values, and 8 to 10 the three statuses.
     */
    public static final int FLD_RFG_ID_DEVICE       = 0;
    public static final int FLD_RFG_TIMESTAMP       = 1;
    public static final int FLD_RFG_CONC_SENS_1     = 2;
    public static final int FLD_RFG_CONC_SENS_2     = 3;
    public static final int FLD_RFG_CONC_SENS_3     = 4;
    public static final int FLD_RFG_THS_EXC_SENS_1  = 5;
    public static final int FLD_RFG_THS_EXC_SENS_2  = 6;
    public static final int FLD_RFG_THS_EXC_SENS_3  = 7;
    public static final int FLD_RFG_STATUS_SENS_1   = 8;
    public static final int FLD_RFG_STATUS_SENS_2   = 9;
    public static final int FLD_RFG_STATUS_SENS_3   = 10;
    public static final int FLD_RFG_STATUS_RELE     = 11;
    
    /**
     * Column names drop the underscore before the sensor number (conc_sens1), unlike the constant
     * names.
     */
    private static final String FIELD_NAMES[] =
    {
        "id_device",
        "timestamp",
        "conc_sens1",
        "conc_sens2",
        "conc_sens3",
        "ths_exc_sens1",
        "ths_exc_sens2",
        "ths_exc_sens3",
        "status_sens1",
        "status_sens2",
        "status_sens3",
        "status_rele"
    };
    
    public DbTableDataRFG(Connection conn)
    {
        super(conn, TABLE_NAME, 9, FIELD_NAMES);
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
        ArrayList<DbRecordRFG> listRecords = new ArrayList<DbRecordRFG>();
        
        // Builds one record per row; no rows gives a zero-length array.
        while (rs.next())
        {
            DbRecordRFG record = new DbRecordRFG();
            
            // Field i is filled from column(i), and a SQL NULL arrives as null.
            for (int i = 0; i < record.getNumFields(); ++i)
                record.add(i, rs.getString(column(i)));
            
            listRecords.add(record);
        }
        
        return listRecords.toArray(new DbRecordRFG[listRecords.size()]);
    }
}
