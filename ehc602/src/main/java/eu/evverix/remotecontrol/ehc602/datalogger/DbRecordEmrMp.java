/*
 * Record of 9 fields, filled by the datalogger for mono-phase EMR devices.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

public class DbRecordEmrMp extends DbRecord
{
	public DbRecordEmrMp()
	{
		super(9);
	}
}
