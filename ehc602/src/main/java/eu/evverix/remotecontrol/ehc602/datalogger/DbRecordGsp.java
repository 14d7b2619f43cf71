/*
 * Record of 4 fields, filled for pulse-counter devices into the GSP table.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

public class DbRecordGsp extends DbRecord
{
	public DbRecordGsp()
	{
		super(4);
	}
}
