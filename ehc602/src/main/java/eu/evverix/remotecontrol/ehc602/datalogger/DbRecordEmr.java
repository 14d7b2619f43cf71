/*
 * Record of 21 fields, filled by the datalogger for three-phase EMR devices.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

public class DbRecordEmr extends DbRecord
{
	public DbRecordEmr()
	{
		super(21);
	}
}
