/*
 * Record of 13 fields, filled by the datalogger for heat meter devices.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

public class DbRecordHeatMeter extends DbRecord
{
	public DbRecordHeatMeter()
	{
		super(13);
	}
}
