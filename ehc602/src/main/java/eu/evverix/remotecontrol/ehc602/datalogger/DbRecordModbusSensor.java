/*
 * Record of 8 fields, filled by the datalogger for Modbus sensor devices.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

public class DbRecordModbusSensor extends DbRecord
{
	public DbRecordModbusSensor()
	{
		super(8);
	}
}
