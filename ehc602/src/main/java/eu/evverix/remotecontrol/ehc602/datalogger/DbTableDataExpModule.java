/*
 * Reads tbl_data_exp rows into DbRecordExpModule objects with twelve fields: device id, timestamp,
 * two temperatures and eight inputs. The constructor passes the table name, field names and a
 * numeric argument to DbTableData. getRecords copies every column of every row into a new record
 * as a string.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DbTableDataExpModule extends DbTableData
{
    private static String TABLE_NAME = "tbl_data_exp";
    
    public static final int NUM_FIELDS = 12;
    
    public static final int FLD_EXP_ID_DEVICE     = 0;
    public static final int FLD_EXP_TIMESTAMP     = 1;
    public static final int FLD_EXP_TEMPERATURE_1 = 2;
    public static final int FLD_EXP_TEMPERATURE_2 = 3;
    public static final int FLD_EXP_INPUT_1       = 4;
    public static final int FLD_EXP_INPUT_2       = 5;
    public static final int FLD_EXP_INPUT_3       = 6;
    public static final int FLD_EXP_INPUT_4       = 7;
    public static final int FLD_EXP_INPUT_5       = 8;
    public static final int FLD_EXP_INPUT_6       = 9;
    public static final int FLD_EXP_INPUT_7       = 10;
    public static final int FLD_EXP_INPUT_8       = 11;
    
    /**
     * Position i holds the column name read for field index i; for example, FLD_EXP_INPUT_8 = 11
     * reads input_8.
     */
    private static final String FIELD_NAMES[] =
    {
        "id_device",
        "timestamp",
        "temperature_1",
        "temperature_2",
        "input_1",
        "input_2",
        "input_3",
        "input_4",
        "input_5",
        "input_6",
        "input_7",
        "input_8"
    };
    
    public DbTableDataExpModule(Connection conn)
    {
        // "tbl_data_exp"
        super(conn, TABLE_NAME, 6, FIELD_NAMES);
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
        ArrayList<DbRecordExpModule> listRecords = new ArrayList<DbRecordExpModule>();
        
        // Builds one record per row; an empty result set produces a zero-length array rather than
        // null.
        while (rs.next())
        {
            DbRecordExpModule record = new DbRecordExpModule();
            
            // Values are stored as strings whatever the column type, and a SQL NULL becomes a null
            // string.
            for (int i = 0; i < record.getNumFields(); ++i)
                record.add(i, rs.getString(column(i)));
            
            listRecords.add(record);
        }
        
        return listRecords.toArray(new DbRecordExpModule[listRecords.size()]);
    }
}
