/*
 * Maps rows of the tbl_data_emr table onto DbRecordEmr objects, using 21 positional field indices
 * whose column names are listed in FIELD_NAMES. The constructor hands the connection, table name,
 * field names and a numeric argument to DbTableData. getRecords turns a query result into an array
 * of records by copying every column as a string.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DbTableDataEmr extends DbTableData
{
    private static String TABLE_NAME = "tbl_data_emr";
    
    /**
     * Must equal the length of FIELD_NAMES, because each FLD_EMR_ constant is an index into that
     * array.
     */
    public static final int NUM_FIELDS = 21;
    
    public static final int FLD_EMR_ID_DEVICE         = 0;
    public static final int FLD_EMR_TIMESTAMP         = 1;
    public static final int FLD_EMR_V1                = 2;
    public static final int FLD_EMR_V2                = 3;
    public static final int FLD_EMR_V3                = 4;
    public static final int FLD_EMR_I1                = 5;
    public static final int FLD_EMR_I2                = 6;
    public static final int FLD_EMR_I3                = 7;
    public static final int FLD_EMR_PF1               = 8;
    public static final int FLD_EMR_PF2               = 9;
    public static final int FLD_EMR_PF3               = 10;
    public static final int FLD_EMR_P_TOT             = 11;
    public static final int FLD_EMR_Q_TOT             = 12;
    public static final int FLD_EMR_S_TOT             = 13;
    public static final int FLD_EMR_PF_TOT            = 14;
    public static final int FLD_EMR_ACTIVE_ENERGY     = 15;
    public static final int FLD_EMR_REACTIVE_ENERGY   = 16;
    public static final int FLD_EMR_APPARENT_ENERGY   = 17;
    /**
     * Per-phase power comes after the three energy fields, at indices 18 to 20, so the indices
     * follow the array order rather than grouping quantities by phase.
     */
    public static final int FLD_EMR_P1                = 18;
    public static final int FLD_EMR_P2                = 19;
    public static final int FLD_EMR_P3                = 20;
    
    /**
     * Entry i is the column name for field index i, so reordering entries changes which column
     * each FLD_EMR_ constant reads.
     */
    private static final String FIELD_NAMES[] =
    {
        "id_device",
        "timestamp",
        "v1",
        "v2",
        "v3",
        "i1",
        "i2",
        "i3",
        "pf1",
        "pf2",
        "pf3",
        "p_tot",
        "q_tot",
        "s_tot",
        "pf_tot",
        "active_energy",
        "reactive_energy",
        "apparent_energy",
        "p1",
        "p2",
        "p3"
    };
    
    public DbTableDataEmr(Connection conn)
    {
        // "tbl_data_emr"
        super(conn, TABLE_NAME, 1, FIELD_NAMES);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void update(DbRecord value) { }

    /**
     * {@inheritDoc}
     */    
    public synchronized boolean exist(DbRecord value) { return false; }
    
    /**
     * Walks the result set row by row and builds one DbRecordEmr per row; an empty result gives a
     * zero-length array.
     */
    protected DbRecord[] getRecords(ResultSet rs) throws SQLException
    {
        ArrayList<DbRecordEmr> listRecords = new ArrayList<DbRecordEmr>();
        
        while (rs.next())
        {
            DbRecordEmr record = new DbRecordEmr();
            
            // The loop bound comes from the record, not from NUM_FIELDS. Each column is read as
            // text, and a SQL NULL arrives as a null string.
            for (int i = 0; i < record.getNumFields(); ++i)
                record.add(i, rs.getString(column(i)));
            
            listRecords.add(record);
        }
        
        // Passing an array of exactly the list size lets toArray fill it directly, keeping the
        // runtime element type DbRecordEmr.
        return listRecords.toArray(new DbRecordEmr[listRecords.size()]);
    }    
}
