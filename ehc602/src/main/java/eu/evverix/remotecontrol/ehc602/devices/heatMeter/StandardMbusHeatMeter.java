/*
 * Reads a wired M-Bus heat meter and maps its records onto fixed data slots. sendCommands sends
 * one command with control value 64, then keeps requesting telegrams while the parser reports
 * more, and hands each reply to parse. For each record, translate picks a slot index and label. It
 * tries model-specific custom rules first and otherwise goes by measure type, while decode
 * separately scales the raw value into MWh, m3, m3/h, kW or temperature units. Custom rules are
 * built on the first translate call and reused afterwards.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusData;
import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusUtility;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

public class StandardMbusHeatMeter extends MBusHeatMeter
{
	private static final int WATTS_IN_KW = 1000;
	private static final int WATTS_IN_MW = 1000000;
	
	/**
	 * Custom translation rules for this model: always null for the model "stdmbusmeter", otherwise
	 * built on the first translate call.
	 */
	private MBusCustomHeatMeterInfo m_customInfo;
	
	public StandardMbusHeatMeter(int virtualAddress, int address, UUID uuid, String model, String description, int baudrate, int parity, BaseDevice parent) {
		super(virtualAddress, address, uuid, model, baudrate, parity, description, parent);
		m_customInfo = null;
		
		// Reply timeout used by every sendAndRecv call in sendCommands.
		m_recvTimeout = 2500;
	}
	
	@Override
	protected void initData() {
		super.initData();
		
		int cn;
		
		// After the base setup, every slot is marked unavailable.
		for (cn = 0; cn < m_data.length; cn++) {
			m_data[cn].setUnavailable();
		}
	}
	
	@Override
	protected void sendCommands() throws Exception {
		// Only the low byte of the address goes on the wire, e.g. address 261 becomes 261 & 0xFF =
		// 5.
		byte enodeaddr = (byte)(m_address & 0xFF);
		byte respflag;

		getProtocol();
		// Send SND_NKE
		byte[] data = sendAndRecv(composeCommand(enodeaddr, (byte) 64), m_baudrate, m_parity, 
				m_recvTimeout, m_protocol);
		// The reply to the first command is parsed with index 0, and every later telegram with
		// index 1.
		parse(0, data);

		// Do a data read
		for (respflag = 91; hasMoreTelegrams() == true; ) {
			// Each pass sends respflag, which starts at 91 and has bit 0x20 flipped after every
			// reply, so requests alternate 91, 123, 91; the loop runs only while hasMoreTelegrams
			// reports true.
			data = sendAndRecv(composeCommand(enodeaddr, respflag), m_baudrate, m_parity, 
					m_recvTimeout, m_protocol);

			parse(1, data);

			// Flip FCB
			respflag ^= 0x20;
		}
		
		// Ricalcola serial number
		if (m_data[14].getStatus() == 2) {
			// When slot 14 has status 2 after reading, its value is replaced with the parser's
			// serial number, narrowed from long to int.
			m_data[14].setIntValue((int)m_parser.getSerialNumber());
		}
	}
	
	@Override
	public void parse(int cn, byte[] data) throws Exception {
		super.parse(cn, data);
	}
	
	@Override
	public MBusData translate(MBusData data, long storageNumber, int unitBit, int function, int tariff, int dif, int dife, int[] difes, int vif, int[] vifes) {
		// The custom rule set is built and parsed once, and only for models other than
		// "stdmbusmeter"; later calls reuse it.
		if (m_model.equals("stdmbusmeter") == false && m_customInfo == null) {
			m_customInfo = new MBusCustomHeatMeterInfo(m_model);
			m_customInfo.parseRegs();
		}
		
		int errcode = -1;
		
		// A matching custom rule wins outright and skips the standard mapping below.
		if (translateCustomData(data, storageNumber, unitBit, function, tariff, dif, dife, difes, vif, vifes) == true) {
			return data;
		}
		
		// 251 means the unit is given by the first extension field; the length check guards
		// against indexing into an empty vifes.
		if (vif == 251 && vifes.length >= 1) {
			int measureby1 = MBusUtility.getMeasureType(vifes[0]);
			
			switch (measureby1) {
				case 0: translateEnergyFB(data, storageNumber, unitBit, function, tariff, dif, dife, difes, vif, vifes); break;
				default: break;
			}
		}
		else {
			// Also reached when vif is 251 but vifes is empty, so that 251 itself is then
			// classified.
			int measureby = MBusUtility.getMeasureType(vif);
			
			switch (measureby) {
				case 0: translateEnergy(data, storageNumber, unitBit, function, tariff, dif, dife, difes, vif, vifes); break; 
				case 2: translateVolume(data, storageNumber, unitBit, function, tariff, dif, dife, difes, vif, vifes); break;
				case 4: translatePowerWatt(data, storageNumber, unitBit, function, tariff, dif, dife, difes, vif, vifes); break;
				case 6: translateVolumeFlow(data, storageNumber, unitBit, function, tariff, dif, dife, difes, vif, vifes); break;
				case 8: translateFlowTemperature(data, storageNumber, unitBit, function, tariff, dif, dife, difes, vif, vifes); break;
				case 9: translateReturnTemperature(data, storageNumber, unitBit, function, tariff, dif, dife, difes, vif, vifes); break;
				case 10: translateDeltaTemperature(data, storageNumber, unitBit, function, tariff, dif, dife, difes, vif, vifes); break;
				// Measure type 12 maps straight to slot 14 whatever the storage number or
				// function, unlike the other types.
				case 12: data.translated(14, "ID dispositivo"); break;
				default: break;
			}
		}
		
		// A record with no matching type, or one that fails a translator's storage/function
		// checks, comes back with no slot assigned here.
		return data;
	}

	@Override
	public MBusData decode(int dif, int dife, int[] difes, int vif, int[] vifes, Number value) {
		// Stays null when vif is 253, when the measure type has no case, or when vif is 251 with a
		// first extension not of type 0.
		MBusData dt = null;
		int mcode = -1;
		
		if (vif == 251 && vifes.length >= 1) {
			int measureby1 = MBusUtility.getMeasureType(vifes[0]);
			
			switch (measureby1) {
				case 0: dt = decodeEnergyFB(vif, vifes, value); break;
				default: break;
			}
		}
		else if (vif != 253) {
			// As in translate, vif 251 with an empty vifes lands here and is classified itself.
			int measureby = MBusUtility.getMeasureType(vif);
			
			switch (measureby) {
				case 0: dt = decodeEnergy(vif, vifes, value); break; 
				case 2: dt = decodeVolume(vif, vifes, value); break;
				case 4: dt = decodePowerWatt(vif, vifes, value); break;
				case 6: dt = decodeVolumeFlow(vif, vifes, value); break;
				// Types 8 and 9 share one decoder, so both are scaled identically.
				case 8: case 9: dt = decodeTemperature(vif, vifes, value); break;
				case 10: dt = decodeTemperatureDifference(vif, vifes, value); break;
				// The raw value is kept unscaled, with an empty unit.
				case 12: dt = new MBusData(value, "", "Fabrication no."); break;
				default: break;
			}
		}
		
		return dt;
	}

	@Override
	public Hashtable<Integer, MBusData> translateManufacturerSpecificData(int[] data) {
		// No manufacturer-specific records are translated; callers receive null.
		return null;
	}
	
	/**
	 * Returns true at the first rule whose check accepts this dif/vif combination, after assigning
	 * that rule's id as the slot with the slot's existing description, so rule ids must index into
	 * m_data. Returns false when there are no rules or none match.
	 */
	protected boolean translateCustomData(MBusData data, long storageNumber, int unitBit, int function, int tariff, int dif, int dife, int[] difes, int vif, int[] vifes) {
		if (m_customInfo != null) {
			List<MBusCustomData> custom = m_customInfo.getData();
			
			if (custom != null && custom.size() > 0) {
				for (MBusCustomData cdata : custom) {
					if (cdata.check(dif, difes, vif, vifes) == true) {
						Logger.log("Found custom translation for measure : " + m_data[cdata.getId()].getDescr());
						data.translated(cdata.getId(), m_data[cdata.getId()].getDescr());
						return true;
					}
				}
			}
		}
		return false;
	}
	
	protected void translateEnergy(MBusData data, long storageNumber, int unitBit, int function, int tariff, int dif, int dife, int[] difes, int vif, int[] vifes) {
		// Only records with storage number 0 and function 0 get mapped; records with an extension
		// are mapped only when tariff is 1.
		if (storageNumber == 0 && function == 0) {
		    if (MBusUtility.hasExtension(dif) == true) {
		    	if (tariff == 1) {
		    		data.translated(1, "Energia raffrescamento");
		    	}
		    }
		    else {
				// Records without a DIF extension go to slot 0; extended records with a tariff
				// other than 1 get no slot.
				data.translated(0, "Energia riscaldamento");
		    }
		}
	}
	
	/**
	 * Same mapping as translateEnergy, used for records whose unit comes from the first VIF
	 * extension.
	 */
	protected void translateEnergyFB(MBusData data, long storageNumber, int unitBit, int function, int tariff, int dif, int dife, int[] difes, int vif, int[] vifes) {
		if (function == 0 && storageNumber == 0) {
			if (MBusUtility.hasExtension(dif) == true) {
		    	if (tariff == 1) {
		    		data.translated(1, "Energia raffrescamento");
		    	}
		    }
		    else {
				data.translated(0, "Energia riscaldamento");
		    }
		}
	}

	protected void translateVolume(MBusData data, long storageNumber, int unitBit, int function, int tariff, int dif, int dife, int[] difes, int vif, int[] vifes) {
		if (storageNumber == 0 && function == 0) {
			// Records with a VIF extension are never mapped here; when dif has an extension, difes
			// must hold at least one entry because difes[0] is read.
			if (MBusUtility.hasExtension(vif) == false) {
				if (MBusUtility.hasExtension(dif) == true) {
				    // The first DIFE picks the counter: 64, 128 and 192 map to counters 1,
				    // 2 and 3, and any other value is left unmapped.
				    if (difes[0] == 64) {
				    	data.translated(11, "Impulsi contatore 1");
				    }
				    else if (difes[0] == 128) {
				    	data.translated(12, "Impulsi contatore 2");
				    }
				    else if (difes[0] == 192) {
				    	data.translated(13, "Impulsi contatore 3");
				    }
				}
				else {
					data.translated(2, "Volume totale");
				}
			}
		}
	}

	protected void translateVolumeFlow(MBusData data, long storageNumber, int unitBit, int function, int tariff, int dif, int dife, int[] difes, int vif, int[] vifes) {
		// Like the other single-slot translators below, only records with storage number 0 and
		// function 0 are mapped, here to slot 4.
		if (storageNumber == 0 && function == 0) {
			data.translated(4, "Portata attuale");
		}
	}

	protected void translatePowerWatt(MBusData data, long storageNumber, int unitBit, int function, int tariff, int dif, int dife, int[] difes, int vif, int[] vifes) {
		if (storageNumber == 0 && function == 0) {
			data.translated(3, "Potenza attuale");
		}
	}

	protected void translateFlowTemperature(MBusData data, long storageNumber, int unitBit, int function, int tariff, int dif, int dife, int[] difes, int vif, int[] vifes) {
		if (storageNumber == 0 && function == 0) {
			data.translated(5, "Temperatura di mandata");
		}
	}

	protected void translateReturnTemperature(MBusData data, long storageNumber, int unitBit, int function, int tariff, int dif, int dife, int[] difes, int vif, int[] vifes) {
		if (storageNumber == 0 && function == 0) {
			data.translated(6, "Temperatura di ritorno");
		}
	}

	protected void translateDeltaTemperature(MBusData data, long storageNumber, int unitBit, int function, int tariff, int dif, int dife, int[] difes, int vif, int[] vifes) {
		if (storageNumber == 0 && function == 0) {
			data.translated(7, "Delta T");
		}
	}
	
	protected MBusData decodeEnergy(int unit_measure, int[] efields, Number value) {
		int hb = MBusUtility.getPowerBits3(unit_measure);
		// Scales by 10^(hb-3), then divides by 1,000,000 for MWh; e.g. hb 3 and raw 5,000,000 give
		// 5,000,000 x 1 / 1,000,000 = 5 MWh.
		double energy = value.doubleValue() * Math.pow(10.0, hb-3) / WATTS_IN_MW;

		return new MBusData(energy, "MWh", "Energy");
	}
	
	protected MBusData decodeEnergyFB(int unit_measure, int[] efields, Number value) {
		// The exponent comes from the first extension field, so efields needs at least one entry;
		// e.g. hb 1 leaves the raw value unchanged and hb 2 multiplies it by 10, with no further
		// division.
		int hb = MBusUtility.getPowerBits1(efields[0]);
		double energy = value.doubleValue() * Math.pow(10.0, hb-1);

		return new MBusData(energy, "MWh", "Energy");
	}

	protected MBusData decodeVolume(int unit_measure, int[] efields, Number value) {
		int hb = MBusUtility.getPowerBits3(unit_measure);
		// E.g. hb 3 and raw 1500 give 1500 x 10^-3 = 1.5 m3.
		double volume = value.doubleValue() * Math.pow(10.0, hb-6);
		
		return new MBusData(volume, "m3", "Volume");
	}

	protected MBusData decodeVolumeFlow(int unit_measure, int[] efields, Number value) {
		int hb = MBusUtility.getPowerBits3(unit_measure);
		// Same scaling as volume: hb 3 and raw 250 give 0.25 m3/h.
		double flow = value.doubleValue() * Math.pow(10.0, hb-6);
		
		return new MBusData(flow, "m3/h", "Volume flow");
	}

	protected MBusData decodePowerWatt(int unit_measure, int[] efields, Number value) {
		int hb = MBusUtility.getPowerBits3(unit_measure);
		// E.g. hb 3 and raw 2500 give 2500 x 1 / 1000 = 2.5 kW.
		double power = value.doubleValue() * Math.pow(10.0, hb-3) / WATTS_IN_KW;
		
		return new MBusData(power, "kW", "Power");
	}

	protected MBusData decodeTemperature(int unit_measure, int[] efields, Number value) {
		// The exponent comes from getPowerBits2 rather than getPowerBits3; e.g. hb 2 and raw 455
		// give 455 x 10^-1 = 45.5.
		int hb = MBusUtility.getPowerBits2(unit_measure);
		double temp = value.doubleValue() * Math.pow(10.0, hb-3);
		
		return new MBusData(temp, "\u00c2\u00b0C", "Temperature");
	}

	protected MBusData decodeTemperatureDifference(int unit_measure, int[] efields, Number value) {
		int hb = MBusUtility.getPowerBits2(unit_measure);
		// Scaled the same way as decodeTemperature but reported in K.
		double temp = value.doubleValue() * Math.pow(10.0, hb-3);
		
		return new MBusData(temp, "K", "Temperature");
	}
}
