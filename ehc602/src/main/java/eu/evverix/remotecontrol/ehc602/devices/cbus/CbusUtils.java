/*
 * Helpers that turn raw endpoint values into localized strings: temperatures in tenths of a
 * degree, and RSSI in dBm.
 */
package eu.evverix.remotecontrol.ehc602.devices.cbus;

import eu.evverix.remotecontrol.ehc602.i18n.Messages;

public class CbusUtils {

	public static String formatTemperature(int temp) {
		// The raw value is in tenths of a degree, so 215 formats as 21.5.
		return Messages.getDynamicString("MEASURE.Degree", temp/10.0f);
	}

	public static String formatTemperaturePot(int temp) {
		String str;
		// Values beyond ±200 (±20.0 degrees) show the on or off command text; exactly 200 or -200
		// still formats as a temperature.
		if (temp > 200) {
			str = Messages.getString("UPX.EpCmdOn");			
		}
		else if (temp < -200) {
			str = Messages.getString("UPX.EpCmdOff");
		}
		else
			str = formatTemperature(temp);
		
		return str;
	}
	
	public static String formatRssi(int rssi) {
		return Messages.getDynamicString("MEASURE.dBm", rssi);
	}
}
