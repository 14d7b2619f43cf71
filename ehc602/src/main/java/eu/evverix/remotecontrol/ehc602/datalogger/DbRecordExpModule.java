/*
 * Record of 12 fields, filled by the datalogger for expansion module devices.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

public class DbRecordExpModule extends DbRecord
{
	public DbRecordExpModule()
	{
		super(12);
	}
}
