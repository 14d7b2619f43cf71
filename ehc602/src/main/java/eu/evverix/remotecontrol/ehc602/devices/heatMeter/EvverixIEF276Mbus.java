/*
 * Decodes M-Bus records from the ief276 meter. translate picks a data point index and an Italian
 * label from a record's DIF, DIFE and VIF codes, using the vif* helpers to recognise volume, heat
 * energy, flow and cooling-energy units. decode scales raw energy and power numbers into MBusData
 * with a unit. parse simply defers to MBusHeatMeter, and data points 8 to 13 are marked
 * unavailable.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusData;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.Hashtable;
import java.util.UUID;

/**
 * Residence heat meter model: ief276, support M-bus protocol
 *
 */
public class EvverixIEF276Mbus extends MBusHeatMeter {
	
	public EvverixIEF276Mbus(int virtualAddress, int address, UUID uuid,String description,
                BaseDevice parent) {
		super(virtualAddress, address, uuid,"ief276", 4, 2, description, parent);
		
		m_recvTimeout = 2500; // increase reception timeout 
	}
	
	@Override
	protected void initData() {
		super.initData();
	
		// None of the indexes chosen by translate fall in 8 to 13, so these points are never
		// filled.
		m_data[11].setUnavailable();
		m_data[12].setUnavailable();
		m_data[13].setUnavailable();
		
		m_data[8].setUnavailable();
		
		m_data[9].setUnavailable();
		m_data[10].setUnavailable();
		
	}

	@Override
	public void parse(int command, byte[] message) throws Exception {
		super.parse(command, message);
	}

	/*
	 * Translate standard data block.
	 */
	@Override
	public MBusData translate(MBusData data, long storageNumber, int unitBit, int function,
								int tariff, int dif, int dife, int[] difes,
								int vif, int[] vifes) {
		// dif is the data field code; 0x84 carries a DIF extension, and cooling energy is taken
		// only when its group is 0x10.
		switch( dif ) {
			// Index 100 is set only for VIF 0xFD whose first extension is 0x17.
			case 1:
				if( vif == 0xFD ) { // generic error code
					if( vifes.length > 0 && vifes[0] == 0x17 )
						data.translated(100,
								"Codice di errore");
				}
				break;
			// Temperature records: VIF 0x5B maps to index 5, 0x5F to 6 and 0x61 to 7.
			case 2:
				if( vif == 0x5B )
					data.translated(5,
										"Temperatura di mandata");
				else if (vif == 0x5F )
					data.translated(6,
										"Temperatura di ritorno");
				else if (vif == 0x61 )
					data.translated(7,
										"Delta T");
				break;
			case 4:
				// The helpers' VIF sets do not overlap, so the order of checks only matters for
				// 0xFB, and there they differ by extension.
				if( vifVolume(vif, vifes) ) {
					data.translated(2,
										"Volume totale");
				} else if( vifCalore(vif, vifes) ) {
					data.translated(0,
										"Energia riscaldamento");
				} else if( vifPortata(vif, vifes) ) {
					data.translated(4,
										"Portata attuale");
				} else if (vif == 0x2B ) {
					data.translated(3,
										"Potenza attuale");
				} else if (vif == 0x78 ) {
					data.translated(14,
								"ID dispositivo");
				}
				break;
			case 0x84:
				// Cooling energy is taken only when the DIF extension is 0x10.
				if( vifEnergiaRaffr(dife, vif, vifes) )
					data.translated(1,
										"Energia raffrescamento");
				break;
			default:
		}
		return data;
	}
	
	/**
	 * Matches VIF 0x39 to 0x3D, or 0xFB with a single extension 0x24.
	 */
	private boolean vifPortata(int vif, int[] vife) {
		boolean ret = false;
		switch( vif ) {
			case 0x39:
			case 0x3A:
			case 0x3B:
			case 0x3C:
			case 0x3D:
				ret = true;
				break;
			case 0xFB:
				if( vife.length == 1 && vife[0] == 0x24 )
					ret = true;
				break;
		}
		return ret;
	}
	
	/**
	 * Matches VIF 0x13 to 0x15, or 0xFB with a single extension 0x21 or 0x22.
	 */
	private boolean vifVolume(int vif, int[] vife) {
		boolean ret = false;
		switch( vif ) {
			case 0x13:
			case 0x14:
			case 0x15:
				ret = true;
				break;
			case 0xFB:
				if( vife.length == 1 && (vife[0] == 0x21 || vife[0] == 0x22))
					ret = true;
				break;
		}
		return ret;
	}
	
	/**
	 * Matches VIF 0x05 to 0x07 and 0x0E, or 0xFB with a single extension 0 or 0x08.
	 */
	private boolean vifCalore(int vif, int[] vife) {
		boolean ret = false;
		switch( vif ) {
			case 0x05:
			case 0x06:
			case 0x07:
			case 0xE:
				ret = true;
				break;
			case 0xFB:
				if( vife.length == 1  && (vife[0] == 0 || vife[0] == 0x08))
					ret = true;
				break;
		}
		return ret;
	}
        
	/*
	 * Energy cooling
	 * @param dife
	 * 			Group, must be 0x10 for cooling energy
	 * @param vif
	 * 			Value Information Field
	 * @param vife
	 * 			Value Information Field Extension
	 * 
	 * @return
	 * 			True if the VIF is supported. 
	 */
	private boolean vifEnergiaRaffr(int dife, int vif, int[] vife) {
		boolean ret = false;
		if( dife == 0x10 ) {
			switch( vif ) {
				case 0x05:
				case 0x06:
				case 0x07:
				case 0xE:
					ret = true;
					break;
				case 0xFB:
					if( vife.length == 1  && (vife[0] == 0 || vife[0] == 0x08))
						ret = true;
					break;
			}
		}
		return ret;
	}
	
	@Override
	public MBusData decode(int dif, int dife, int[] difx, int vif, int[] vifx, Number value) {
		MBusData ret = null;
		switch( dif ) {
		case 0x04:
			ret = decodeEnergy(vif, vifx, value.doubleValue());
			if( ret == null )
				ret = decodePower(vif, vifx, value.doubleValue());
			break;
		case 0x14:
			 
			ret = decodePower(vif, vifx, value.doubleValue());
			break;
		case 0x84:
			if( difx.length == 1 && difx[0] == 0x10 )
				ret = decodeEnergy(vif, vifx, value.doubleValue());
			break;
		}
		return ret;
	}
	
	/**
	 * Raw 12345 with VIF 0x05 gives 1234.5 kWh, and with VIF 0x06 gives 12.345 MWh. Here 251 is
	 * 0xFB and 134 is 0x86.
	 */
	private MBusData decodeEnergy(int vif, int[] vifx, double value) {
		if( vif == 251 && vifx.length == 1 && vifx[0] == 0 ) {
			return new MBusData(
					Double.valueOf(value/10d), "MWh", "Energy");
		}
		// Gigacalories		[10^-3 * Gcal]
		else if( vif == 251 && vifx.length == 1 && vifx[0] == 0x0D ) {
			return new MBusData(
					Double.valueOf(value/1000d), "Gcal", "Energy");
		}
		// Million Btu		10^-3 * 10^-3 Btu
		else if( vif == 134 && vifx.length == 1 && vifx[0] == 0x3D ) {
			return new MBusData(
					Double.valueOf(value/1000d), "MMBTU", "Energy");
		}
		else if( vif == 0x05 ) {
			return new MBusData(
					Double.valueOf(value/10d), "kWh", "Energy");
		}
		else if( vif == 0x06 ) {
			return new MBusData(
					Double.valueOf(value/1000d), "MWh", "Energy");
		}
		else if( vif == 0x07 ) {
			return new MBusData(
					Double.valueOf(value/100d), "MWh", "Energy");
		}
		else if( vif == 0x0E ) {
			return new MBusData(
					Double.valueOf(value/1000d), "GWh", "Energy");
		}
		else {
			return null;
		}
	}
	
	/**
	 * Handles VIF 42 to 46; raw 1500 with VIF 43 gives 1.5 kW. Other VIFs return null.
	 */
	private MBusData decodePower(int vif, int[] vifx, double value) {
		if( vif == 42 ) {
			return new MBusData(
					Double.valueOf(value/10d), "W", "Power");
		}
		else if( vif == 43 )  {
			return new MBusData(
					Double.valueOf(value/1000d), "kW", "Power");
		}
		else if( vif == 44 ) {
			return new MBusData(
					Double.valueOf(value/100d), "kW", "Power");
		}
		else if( vif == 45 ) {
			return new MBusData(
					Double.valueOf(value/10d), "kW", "Power");
		}
		else if( vif == 46 ) {
			return new MBusData(
					Double.valueOf(value), "kW", "Power");
		}
		else {
			return null;
		}
	}
	
	@Override
	public Hashtable<Integer, MBusData> translateManufacturerSpecificData(int[] csd) {
		// No manufacturer-specific data is translated.
		return null;
	}
}
