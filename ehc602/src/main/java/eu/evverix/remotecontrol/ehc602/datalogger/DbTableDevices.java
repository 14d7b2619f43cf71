/*
 * Keeps the tbl_devices table. insert adds a row, update rewrites the columns of the row with a
 * matching id, exist checks whether such a row exists, and getRecords turns query results into
 * DbRecordDevice objects. insert, update and exist act only on DbRecordDevice values and bind
 * values through PreparedStatement parameters. Each closes its statement with try-with-resources
 * and logs any SQLException rather than throwing it. Because they are synchronized, calls on one
 * instance do not interleave.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DbTableDevices extends DbTable
{
    private static String TABLE_NAME = "tbl_devices";
    
    public static final int NUM_FIELDS = 7;
    
    public static final int FLD_ID          = 0;
    public static final int FLD_CATEGORY    = 1;
    public static final int FLD_MODEL       = 2;
    public static final int FLD_CONNECTION  = 3;
    public static final int FLD_ADDRESS     = 4;
    public static final int FLD_PROTOCOL    = 5;
    public static final int FLD_DESCRIPTION = 6;

    /**
     * FIELD_NAMES[FLD_x] supplies the column names used to build the UPDATE and SELECT text, so
     * renaming an entry here changes those queries too.
     */
    private static final String FIELD_NAMES[] =
    {
        "id",
        "category",
        "model",
        "connection",
        "address",
        "protocol",
        "description"
    };

    public DbTableDevices(Connection conn)
    {
        super(conn, TABLE_NAME, 0, FIELD_NAMES);
    }
    
    /**
     * A record of any other type is silently skipped, and a failure is only logged, so the caller
     * cannot tell whether a row was added.
     */
    @Override public synchronized void insert(DbRecord value)
    {
        if (value instanceof DbRecordDevice)
        {
            try
            {
                // The insert names no columns, so the seven values must match the table's own
                // column order. The bindings below follow that order: id, category, model,
                // connection, address, protocol, description.
                String query = "INSERT INTO " + m_tableName + " VALUES(?, ?, ?, ?, ?, ?, ?)";

                try(PreparedStatement statement = m_conn.prepareStatement(query))
                {
                    int nResult = 0;

                    statement.setString(1, value.getString(FLD_ID));
                    statement.setString(2, value.getString(FLD_CATEGORY));
                    statement.setString(3, value.getString(FLD_MODEL));
                    statement.setString(4, value.getString(FLD_CONNECTION));
                    // address is bound as an integer, the only non-string value among the seven.
                    statement.setInt(5, value.getInt(FLD_ADDRESS));
                    statement.setString(6, value.getString(FLD_PROTOCOL));
                    statement.setString(7, value.getString(FLD_DESCRIPTION));

                    nResult = statement.executeUpdate();                    
                    Logger.log(m_tableName + ": record added = " + nResult);
                }
            }
            catch (SQLException ex) { Logger.logException(ex); }
        }
    }

    /**
     * If no row has the record's id, executeUpdate returns 0 and no row is added; the id itself is
     * never changed.
     */
    @Override public synchronized void update(DbRecord value)
    {
        if (value instanceof DbRecordDevice)
        {
            try
            {
                String query = "UPDATE " + m_tableName + " SET ";

                query += FIELD_NAMES[FLD_CATEGORY] + " = ?, ";
                query += FIELD_NAMES[FLD_MODEL] + " = ?, ";
                query += FIELD_NAMES[FLD_CONNECTION] + " = ?, ";
                query += FIELD_NAMES[FLD_ADDRESS] + " = ?, ";
                query += FIELD_NAMES[FLD_PROTOCOL] + " = ?, ";
                query += FIELD_NAMES[FLD_DESCRIPTION] + " = ?";

                // The finished text reads UPDATE <table> SET category = ?, model = ?, connection =
                // ?, address = ?, protocol = ?, description = ? WHERE id = ?, so id is parameter
                // 7, after the six SET placeholders.
                query += " WHERE ";

                query += FIELD_NAMES[FLD_ID] + " = ?";

                try(PreparedStatement statement = m_conn.prepareStatement(query))
                {
                    int nResult = 0;

                    statement.setString(1, value.getString(FLD_CATEGORY));
                    statement.setString(2, value.getString(FLD_MODEL));
                    statement.setString(3, value.getString(FLD_CONNECTION));
                    statement.setInt(4, value.getInt(FLD_ADDRESS));
                    statement.setString(5, value.getString(FLD_PROTOCOL));
                    statement.setString(6, value.getString(FLD_DESCRIPTION));
                    statement.setString(7, value.getString(FLD_ID));

                    nResult = statement.executeUpdate();                    
                    Logger.log(m_tableName + ": record updated = " + nResult);
                }
            }
            catch (SQLException ex) { Logger.logException(ex); }
        }
    }
    
    /**
     * Returns false when no row has the record's id, but also when the value is not a
     * DbRecordDevice or the query fails, so false does not prove absence.
     */
    @Override public synchronized boolean exist(DbRecord value)
    {
        boolean bExist = false;
        
        if (value instanceof DbRecordDevice)
        {
            try
            {
                String query = "SELECT * FROM " + m_tableName;
                
                query += " WHERE ";

                query += FIELD_NAMES[FLD_ID] + " = ?";                    

                try(PreparedStatement statement = m_conn.prepareStatement(query))
                {
                    statement.setString(1, value.getString(FLD_ID));

                    // next() is true if at least one row matches; closing the statement also
                    // closes this result set.
                    bExist = statement.executeQuery().next();
                }
            }
            catch (SQLException ex)
            {
                Logger.logException(ex);                
            }
        }

        return bExist;
    }

    @Override
    protected DbRecord[] getRecords(ResultSet rs) throws SQLException
    {
        ArrayList<DbRecordDevice> listRecords = new ArrayList<DbRecordDevice>();
        
        while (rs.next())
        {
            DbRecordDevice record = new DbRecordDevice();
            
            record.setId(rs.getString(column(FLD_ID)));
            record.setCategory(rs.getString(column(FLD_CATEGORY)));
            record.setModel(rs.getString(column(FLD_MODEL)));
            record.setConnection(rs.getString(column(FLD_CONNECTION)));
            // getInt returns 0 for a SQL NULL address.
            record.setAddress(rs.getInt(column(FLD_ADDRESS)));
            record.setProtocol(rs.getString(column(FLD_PROTOCOL)));
            record.setDescription(rs.getString(column(FLD_DESCRIPTION)));
            
            listRecords.add(record);
        }
        
        return listRecords.toArray(new DbRecordDevice[listRecords.size()]);        
    }
}
