/*
 * Row of 5 fields, a count taken from DbTableDataActuator.NUM_FIELDS.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

public class DbRecordActuator extends DbRecord
{
	public DbRecordActuator()
	{
		super(DbTableDataActuator.NUM_FIELDS);
	}
}
