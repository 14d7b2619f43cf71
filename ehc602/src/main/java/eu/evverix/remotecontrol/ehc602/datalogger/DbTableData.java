/*
 * Shared logic for time-series data tables whose first two columns are the device id and a
 * timestamp, with readings after them. Inserts bind every field of a record by position, and
 * deletes drop rows before a cutoff. The query methods select by the date part of the timestamp
 * and hand the rows to the subclass's getRecords.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public abstract class DbTableData extends DbTable
{
	/**
	 * Fields 0 and 1 are the same in every data table; readings start at index 2, where
	 * DataloggerThread writes a device's cloud data.
	 */
	public static final int FLD_DATA_ID_DEVICE	= 0;
	public static final int FLD_DATA_TIMESTAMP	= 1;
	public static final int FLD_DATA_FIRST_DATA	= 2;
	protected static final String FLD_NAME_ID_DEVICE		= "id_device";
	protected static final String FLD_NAME_TIMESTAMP		= "timestamp";

	public DbTableData(Connection connection, String tableName, int tableId, String[] fieldNames)
	{
		super(connection, tableName, tableId, fieldNames);
	}
	
	/**
	 * Adds a new data record.
	 * No checks are made about availability of already existing record with the same timestamp
	 * Mainly used to insert new data collected from devices in datalogger mode
	 */
	public synchronized void insert(DbRecord data)
	{	
		String sqlInsert = "INSERT INTO " + m_tableName + " VALUES(";

		// One placeholder per field: with 5 fields, fieldsRemaining is 4, the loop adds four "?, "
		// and the final "?" makes five. The INSERT names no columns, so the record order must
		// match the table's column order.
		int fieldsRemaining = data.getNumFields() - 1;
		
		for (int idx = FLD_DATA_ID_DEVICE; idx < fieldsRemaining; idx++)
		{
			sqlInsert += "?, ";
		}
		// Last element without ','
		sqlInsert += "?";
		
		sqlInsert += ")";
		
		try (PreparedStatement statement = m_conn.prepareStatement(sqlInsert))
		{
			// The loop runs through fieldsRemaining inclusive so that all fields are set; every
			// value, numbers included, is bound as a string.
			for (int idx = FLD_DATA_ID_DEVICE; idx <= fieldsRemaining; idx++)
			{
				statement.setString(column(idx), data.getString(idx));
			}
			
			Logger.log("SQL command: " + sqlInsert);
			
			int records = statement.executeUpdate();
			
			Logger.log(m_tableName + ": record added = " + records);
			
		} 
		catch (SQLException e)
		{
			Logger.logException(e);;
		}
	}

	public void deleteOlderRecords(String timeStampDb)
	{
		try (Statement statement = m_conn.createStatement())
		{			
			// The cutoff is compared as text, so rows drop out in date order only while the stored
			// timestamp format sorts the way the text does.
			String sql = "DELETE FROM " + m_tableName + " WHERE " + FLD_NAME_TIMESTAMP + " < '" + timeStampDb + "'";
			
			int deleted = statement.executeUpdate(sql);
			
			Logger.log(m_tableName + ": records deleted = " + deleted);
		} 
		catch (SQLException e)
		{
			Logger.logException(e);;
		}
	}
	
	/**
	 * Returns all records comprised between given date interval
	 */
	public DbRecord[] queryDateInterval(String startDate, String endDate)
	{
		DbRecord[] rows = null;
		// Both bounds are inclusive and compare only the date part, so equal start and end dates
		// return that whole day.
		String sql = "SELECT * FROM " + m_tableName + " WHERE ";
		sql += "date(" + FLD_NAME_TIMESTAMP + ") >= ? AND ";
		sql += "date(" + FLD_NAME_TIMESTAMP + ") <= ?";
		try (PreparedStatement statement = m_conn.prepareStatement(sql))
		{
			statement.setString(1, startDate);
			statement.setString(2, endDate);
			
			Logger.log("query: " + sql);
			ResultSet result = statement.executeQuery();
			rows = getRecords(result);
		} 
		catch (SQLException e)
		{
			Logger.logException(e);;
		}
		return rows;
	}
	
	public DbRecord[] queryDateFrom(String fromDate)
	{
		DbRecord[] rows = null;
		String sql = "SELECT * FROM " + m_tableName + " WHERE ";
		sql += "date(" + FLD_NAME_TIMESTAMP + ") >= ?";
		try (PreparedStatement statement = m_conn.prepareStatement(sql))
		{
			statement.setString(1, fromDate);

			ResultSet result = statement.executeQuery();
			rows = getRecords(result);
		} 
		catch (SQLException e)
		{
			Logger.logException(e);;
		}
		return rows;
	}
	
	/**
	 * Queries all available dates from all given tables
	 * @param dataTables
	 * @return Array of dates
	 */
	public static String[] queryAvailableDates(DbTableData[] dataTables)
	{
		Vector<String> dates = new Vector<String>();
		Connection connection = DataloggerDb.get().getConnection();
		String sql = new String();
		try (Statement statement = connection.createStatement())
		{
			// One distinct-date select per table is joined with UNION, which also removes dates
			// repeated across tables; with three tables, the first two end in " UNION " and the
			// last stands alone. On SQLException the method returns null.
			for (int i = 0; i < dataTables.length - 1; i++)
			{
				sql += "SELECT DISTINCT date(" + FLD_NAME_TIMESTAMP + ") from " + dataTables[i].getName() + " UNION ";
			}
			sql += "SELECT DISTINCT date(" + FLD_NAME_TIMESTAMP + ") from " + dataTables[dataTables.length - 1].getName();

			
			ResultSet result = statement.executeQuery(sql);
			
			while(result.next())
			{
				dates.add(result.getString(1));
			}
		}
		catch (SQLException e)
		{
			Logger.logException(e);;
			return null;
		}
		
		return dates.toArray(new String[dates.size()]);
	}
	
	//============================
	// Database utilities
	//============================
	protected String getFormattedColumn(String value)
	{
		String formatted;
		// Values that parse as a float, including forms like 1e3 or NaN, go in unquoted; others
		// are quoted with each single quote doubled, e.g. it's becomes 'it''s'.
		if (isNumeric(value))
		{
			formatted = value;
		}
		else
		{
			// Escape string
			formatted = "'" + value.replace("'", "''") + "'";
		}
		return formatted;
	}

	protected boolean isNumeric(String value)
	{  
		try
		{  
			Float.parseFloat(value);
		}
		catch(NumberFormatException e)
		{  
			return false;
		}  
		
		return true; 
	}
}
