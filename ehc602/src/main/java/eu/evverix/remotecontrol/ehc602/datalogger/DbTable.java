/*
 * Base for datalogger tables over a shared JDBC connection. It keeps the table name, a numeric id
 * and the column names, and it can select all rows. Row decoding and the write operations are left
 * to subclasses. The id constants are what DataloggerThread passes when it looks a table up, and
 * getDescription maps them to localised labels.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

import eu.evverix.remotecontrol.ehc602.i18n.Messages;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class DbTable
{
	/**
	 * The ten ids, 0 to 9, key both the tables and the labels; a new table needs an id here and a
	 * case in getDescription, otherwise its label is empty.
	 */
	public static final int TABLE_ID_DEVICES			= 0;
	public static final int TABLE_ID_EMR 				= 1;
	public static final int TABLE_ID_EMR_MP				= 2;
	public static final int TABLE_ID_SENSOR				= 3;
	public static final int TABLE_ID_GSP				= 4;
	public static final int TABLE_ID_HEAT_METER			= 5;
	public static final int TABLE_ID_EXP_MODULE			= 6;
	public static final int TABLE_ID_MODBUS_SENSOR		= 7;
	public static final int TABLE_ID_ACTUATOR			= 8;
	public static final int TABLE_ID_RFG				= 9;
	
	protected Connection	m_conn;
	protected String 		m_tableName;
	protected int			m_tableId;
	protected String[] 		m_fieldNames;

	public DbTable(Connection connection, String tableName, int tableId, String[] fieldNames)
	{
		m_conn = connection;
		m_tableName = tableName;
		m_tableId = tableId;		
		
		// The names are copied, so later changes to the caller's array do not alter the table's
		// columns.
		m_fieldNames = new String[fieldNames.length];
		for (int i = 0; i < m_fieldNames.length; i++)
		{
			m_fieldNames[i] = fieldNames[i];
		}
	}
	
	public String[] getFieldNames()
	{
		return m_fieldNames;
	}
	
	public int getId()
	{
		return m_tableId;
	}
	
	public String getName()
	{
		return m_tableName;
	}
	
	/**
	 * Returns all records stored in the table
	 * @return Array of records
	 */
	public DbRecord[] queryAll()
	{
		DbRecord[] allRecords = null;
		// Closing the statement also closes its ResultSet, so getRecords must read every row
		// inside this block. On SQLException the error is logged and null is returned, not an
		// empty array.
		try (Statement statement = m_conn.createStatement())
		{
			ResultSet result = statement.executeQuery("SELECT * FROM " + m_tableName);
			allRecords = getRecords(result);
		} 
		catch (SQLException e)
		{
			Logger.logException(e);
		}
		
		return allRecords;
	}
	
	/**
	 * Subclasses turn each row into a record of their own type, reading columns through column().
	 */
	protected abstract DbRecord[] getRecords(ResultSet resultSet) throws SQLException;
	
	//===========================
	//  Abstract methods
	//===========================
	public abstract void insert(DbRecord record);
	public abstract void update(DbRecord record);
	public abstract boolean exist(DbRecord record);
	
	//===========================
	//  Static methods
	//===========================
	public static String getDescription(int tableId)
	{
		// Unknown ids fall through to the empty string.
		String description = "";
		
		switch (tableId)
		{
		case TABLE_ID_DEVICES:
			description = Messages.getString("DLTOOLS.TableDevices");
			break;
			
		case TABLE_ID_EMR:
			description = Messages.getString("DLTOOLS.TableEmr");
			break;
			
		case TABLE_ID_EMR_MP:
			description = Messages.getString("DLTOOLS.TableEmrMp");
			break;
			
		case TABLE_ID_SENSOR:
			description = Messages.getString("DLTOOLS.TableSensor");
			break;
			
		case TABLE_ID_GSP:
			description = Messages.getString("DLTOOLS.TableGsp");
			break;

		case TABLE_ID_HEAT_METER:
			description = Messages.getString("DLTOOLS.TableHmr");
			break;
			
		case TABLE_ID_EXP_MODULE:
			description = Messages.getString("DLTOOLS.TableExp");
			break;
		
		case TABLE_ID_MODBUS_SENSOR:
			description = Messages.getString("DLTOOLS.TableCo2Sens");
			break;
			
		case TABLE_ID_ACTUATOR:
			description = Messages.getString("DLTOOLS.TableActuator");
			break;

		case TABLE_ID_RFG:
			description = Messages.getString("DLTOOLS.TableRFG");
			break;
		}
		
		return description;
	}
	
	/**
	 * Adds one unit to the given column index.
	 * This is needed because the column indices within the result set start with 1, not 0
	 */
	protected int column(int columnIndex)
	{
		return 1 + columnIndex;
	}
}
