/*
 * Maps rows of tbl_data_emr_mp onto DbRecordEmrMp objects with nine fields: one phase's voltage,
 * current, power factor and power, plus three energy totals. getRecords copies each column of each
 * row as a string into a new record.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DbTableDataEmrMp extends DbTableData
{
    private static String TABLE_NAME = "tbl_data_emr_mp";
    
    /**
     * Matches the nine entries of FIELD_NAMES. The FLD_EMR_ names here index this class's array,
     * so the same names carry different values than in DbTableDataEmr; for example, FLD_EMR_I1 is
     * 3 here and 5 there.
     */
    public static final int NUM_FIELDS = 9;
    
    public static final int FLD_EMR_ID_DEVICE         = 0;
    public static final int FLD_EMR_TIMESTAMP         = 1;
    public static final int FLD_EMR_V1                = 2;    
    public static final int FLD_EMR_I1                = 3;
    public static final int FLD_EMR_PF1               = 4;
    public static final int FLD_EMR_P1                = 5;
    public static final int FLD_EMR_ACTIVE_ENERGY     = 6;
    public static final int FLD_EMR_REACTIVE_ENERGY   = 7;
    public static final int FLD_EMR_APPARENT_ENERGY   = 8;
    
    private static final String FIELD_NAMES[] =
    {
        "id_device",
        "timestamp",
        "v1",
        "i1",
        "pf1",
        "p1",
        "active_energy",
        "reactive_energy",
        "apparent_energy"
    };
    
    public DbTableDataEmrMp(Connection conn)
    {
        // "tbl_data_emr_mp"
        super(conn, TABLE_NAME, 2, FIELD_NAMES);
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
        ArrayList<DbRecordEmrMp> listRecords = new ArrayList<DbRecordEmrMp>();
        
        // Builds one record per row; with no rows the returned array is empty.
        while (rs.next())
        {
            DbRecordEmrMp record = new DbRecordEmrMp();
            
            // Field i is filled from column(i), so the order of FIELD_NAMES decides which value
            // lands at each index.
            for (int i = 0; i < record.getNumFields(); ++i)
                record.add(i, rs.getString(column(i)));
            
            listRecords.add(record);
        }
        
        return listRecords.toArray(new DbRecordEmrMp[listRecords.size()]);
    }
}
