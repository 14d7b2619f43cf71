/*
 * Actuator data table with three temperature readings after the device id and timestamp; its field
 * count also sizes DbRecordActuator.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DbTableDataActuator extends DbTableData
{
	private static String TABLE_NAME = "tbl_data_actuator";
	
	/**
	 * Must agree with FIELD_NAMES and the table's columns, since insert emits one placeholder per
	 * field and names no columns.
	 */
	public static final int NUM_FIELDS	= 5;
	public static final int FLD_ACT_ID_DEVICE		= FLD_DATA_ID_DEVICE;
	public static final int FLD_ACT_TIMESTAMP		= FLD_DATA_TIMESTAMP;
	public static final int FLD_ACT_TEMPERATURE_1	= FLD_DATA_FIRST_DATA;
	public static final int FLD_ACT_TEMPERATURE_2	= FLD_DATA_FIRST_DATA + 1;
	public static final int FLD_ACT_TEMPERATURE_3	= FLD_DATA_FIRST_DATA + 2;
	
	private static final String[] FIELD_NAMES = {
		FLD_NAME_ID_DEVICE,
		FLD_NAME_TIMESTAMP,
		"temperature1",
		"temperature2",
		"temperature3"
	};

	public DbTableDataActuator(Connection connection)
	{
		super(connection, TABLE_NAME, TABLE_ID_ACTUATOR, FIELD_NAMES);
	}
	
	public void update(DbRecord data)
	{
	}
	
	public boolean exist(DbRecord data)
	{
		boolean found = false;
		return found;
	}
	
	/**
	 * Each row becomes a new actuator record, with column idx+1 copied as a string into field idx
	 * for all five fields. An empty result gives an empty array whose element type is
	 * DbRecordActuator.
	 */
	protected DbRecord[] getRecords(ResultSet resultSet) throws SQLException
	{
		ArrayList<DbRecordActuator> recordList = new ArrayList<DbRecordActuator>();
		while (resultSet.next())
		{
			DbRecordActuator newRecord = new DbRecordActuator();
			
			for (int idx = 0; idx < newRecord.getNumFields(); idx++ )
			{
				newRecord.add(idx, resultSet.getString(column(idx)));
			}
			
			recordList.add(newRecord);
		}
		DbRecord[] records = recordList.toArray(new DbRecordActuator[recordList.size()]);
		return records;
	}
}
