/*
 * Reads tbl_data_gsp rows into DbRecordGsp objects that hold a device id, a timestamp and two
 * counters, copying each column of each row as a string.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DbTableDataGsp extends DbTableData
{
    private static String TABLE_NAME = "tbl_data_gsp";
    
    /**
     * Equals the four entries in FIELD_NAMES, which the FLD_GSP_ constants index.
     */
    public static final int NUM_FIELDS = 4;
    
    public static final int FLD_GSP_ID_DEVICE = 0;
    public static final int FLD_GSP_TIMESTAMP = 1;
    public static final int FLD_GSP_COUNTER_1 = 2;
    public static final int FLD_GSP_COUNTER_2 = 3;
    
    private static final String FIELD_NAMES[] =
    {
        "id_device",
        "timestamp",
        "counter_1",
        "counter_2"
    };
    
    public DbTableDataGsp(Connection conn)
    {
        // "tbl_data_gsp"
        super(conn, TABLE_NAME, 4, FIELD_NAMES);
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
        ArrayList<DbRecordGsp> listRecords = new ArrayList<DbRecordGsp>();
        
        // Builds one record per row and returns a zero-length array when there are no rows.
        while (rs.next())
        {
            DbRecordGsp record = new DbRecordGsp();
            
            // Field i comes from column(i), so counter_2 lands at index 3.
            for (int i = 0; i < record.getNumFields(); ++i)
                record.add(i, rs.getString(column(i)));
            
            listRecords.add(record);
        }
        
        return listRecords.toArray(new DbRecordGsp[listRecords.size()]);
    }
}
