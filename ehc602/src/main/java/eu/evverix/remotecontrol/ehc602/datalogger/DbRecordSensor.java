/*
 * Record of 9 fields, filled by the datalogger for radio sensor devices.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

public class DbRecordSensor extends DbRecord
{
	public DbRecordSensor()
	{
		super(9);
	}
}
