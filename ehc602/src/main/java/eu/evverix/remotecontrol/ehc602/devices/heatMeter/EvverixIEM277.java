/*
 * Reads a heat meter over Modbus RTU with five input-register requests, each parsed under its
 * command index. In the energy, volume, power and flow blocks, each quantity carries a unit text
 * in two registers followed by a float in two registers. parseUoM turns that text into a unit
 * code, and the base class convert methods scale the float to the fixed units that getMeasureUnit
 * reports. Temperatures are bare two-register floats. Delta temperature is computed when the
 * return temperature arrives, from the flow temperature stored by the previous command.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusUtility;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Heat meter read over Modbus RTU.
 *
 */
public class EvverixIEM277 extends GenericHeatMeter {
	private static final int NUM_OF_COMMANDS = 5;
	
	private static final int COMMAND_1_ADDRESS = 0x0000;
	/**
	 * Two seven-register blocks, one for heat and one for cold energy, each with its unit text at
	 * block offsets 3-4 and its value at 5-6.
	 */
	private static final int COMMAND_1_LENGTH = 14;
	private static final int COMMAND_2_ADDRESS = 0x001C;
	private static final int COMMAND_2_LENGTH = 7;
	private static final int COMMAND_3_ADDRESS = 0x0031;
	private static final int COMMAND_3_LENGTH = 14;
	private static final int COMMAND_4_ADDRESS = 0x0041;
	private static final int COMMAND_4_LENGTH = 2;
	private static final int COMMAND_5_ADDRESS = 0x0045;
	private static final int COMMAND_5_LENGTH = 2;
	
	/**
	 * Any other value is passed to convertEnergy as the unit code for both heat and cold energy,
	 * and the text sent by the meter is ignored.
	 */
	private int m_energyUoM = 0; // 0 = use the unit reported by the meter
	
	public EvverixIEM277(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent) {
		super(virtualAddress, address, uuid, "iem277", 6, 0, description, parent);
	}

	@Override
	protected void initData() {
		super.initData();

		m_data[GenericHeatMeter.PULSE_COUNT_1].setUnavailable();
		m_data[GenericHeatMeter.PULSE_COUNT_2].setUnavailable();
		m_data[GenericHeatMeter.PULSE_COUNT_3].setUnavailable();
		m_data[GenericHeatMeter.PRESSURE].setUnavailable();
		m_data[GenericHeatMeter.MASS_COUNTER].setUnavailable();
		m_data[GenericHeatMeter.DENSITY].setUnavailable();
		m_data[GenericHeatMeter.METER_ID].setUnavailable();		
	}

	@Override
	public void parse(int commandId, byte[] data) throws Exception {
		// Stays 1 in every case, so the convert calls only change the unit and never add a scale.
		int energyMultiplier = 1;
		int[] response;
		
		if (getProtocol() instanceof ModbusMasterRtuProtocol) {
			response = ((ModbusMasterRtuProtocol)getProtocol()).parse(data);
			if (response == null) {
				throw new Exception("Invalid response");
			}
		} else {
			throw new Exception("Invalid protocol");
		}

		switch (commandId) {
		case 0:
			// Energy (heat)
			int oor = parseUoM(response[3], response[4]);
			// Example: the text "kWh" parses to 7, and a raw 2500 becomes 2500 / 1000 * 1 = 2.5 in
			// convertEnergy.
			if (m_energyUoM == 0) {
				m_data[GenericHeatMeter.ENERGY_HEAT].setFloatValue(convertEnergy(ModbusProtocol.toFloat(new int[]{response[5], response[6]}, 0), oor, energyMultiplier));
			} else {
				m_data[GenericHeatMeter.ENERGY_HEAT].setFloatValue(convertEnergy(ModbusProtocol.toFloat(new int[]{response[5], response[6]}, 0), m_energyUoM, 1));
			}

			// Energy (cold)
			oor = parseUoM(response[10], response[11]);
			if (m_energyUoM == 0) {
				m_data[GenericHeatMeter.ENERGY_COLD].setFloatValue(convertEnergy(ModbusProtocol.toFloat(new int[]{response[12], response[13]}, 0), oor, energyMultiplier));
			} else {
				m_data[GenericHeatMeter.ENERGY_COLD].setFloatValue(convertEnergy(ModbusProtocol.toFloat(new int[]{response[12], response[13]}, 0), m_energyUoM, 1));
			}
			break;
		case 1:
			// Water volume
			oor = parseUoM(response[3], response[4]);
			m_data[GenericHeatMeter.VOLUME].setFloatValue(convertVolume(ModbusProtocol.toFloat(new int[]{response[5], response[6]}, 0), oor, energyMultiplier));
			break;
		case 2:
			// Power
			oor = parseUoM(response[3], response[4]);
			m_data[GenericHeatMeter.POWER].setFloatValue(convertPower(ModbusProtocol.toFloat(new int[]{response[5], response[6]}, 0), oor, energyMultiplier));
			
			// Volume flow
			oor = parseUoM(response[10], response[11]);
			m_data[GenericHeatMeter.VOLUME_FLOW].setFloatValue(convertVolumeFlow(ModbusProtocol.toFloat(new int[]{response[12], response[13]}, 0), oor, energyMultiplier));
			break;			
		case 3:
			// Flow temperature
			m_data[GenericHeatMeter.FLOW_TEMPERATURE].setFloatValue(ModbusProtocol.toFloat(new int[]{response[0], response[1]}, 0));
			break;
		case 4:
			// Return temperature
			m_data[GenericHeatMeter.RETURN_TEMPERATURE].setFloatValue(ModbusProtocol.toFloat(new int[]{response[0], response[1]}, 0));
			// Uses the flow temperature stored by command 3. The result matches this cycle only
			// when command 3 was parsed before command 4, since the two temperatures come from
			// separate reads.
			m_data[GenericHeatMeter.DELTA_TEMPERATURE].setFloatValue(m_data[GenericHeatMeter.FLOW_TEMPERATURE].getValue().floatValue() - m_data[GenericHeatMeter.RETURN_TEMPERATURE].getValue().floatValue());
			break;
		}
	}

	@Override
	public byte[][] getCommands() throws Exception {
		// The order of this array sets the commandId values that parse expects, so reordering it
		// requires reordering the switch cases.
		byte[][] commands = new byte[NUM_OF_COMMANDS][];

		if (getProtocol() instanceof ModbusMasterRtuProtocol) {
			
			ModbusMasterRtuProtocol modbusProtocol = (ModbusMasterRtuProtocol)getProtocol();
						
			// Heat and cold energy
			commands[0] = modbusProtocol.createReadInputRegisterCommand(m_address, COMMAND_1_ADDRESS, COMMAND_1_LENGTH);
			
			// Water volume
			commands[1] = modbusProtocol.createReadInputRegisterCommand(m_address, COMMAND_2_ADDRESS, COMMAND_2_LENGTH);
			
			// Power and volume flow
			commands[2] = modbusProtocol.createReadInputRegisterCommand(m_address, COMMAND_3_ADDRESS, COMMAND_3_LENGTH);
			
			// Flow temperature
			commands[3] = modbusProtocol.createReadInputRegisterCommand(m_address, COMMAND_4_ADDRESS, COMMAND_4_LENGTH);
			
			// Return temperature
			commands[4] = modbusProtocol.createReadInputRegisterCommand(m_address, COMMAND_5_ADDRESS, COMMAND_5_LENGTH);
			
			return commands;
		} else {
			throw new Exception("Invalid protocol");
		}
	}
	
	/**
	 * Takes a unit code as convertEnergy uses it, for example 7 for values in kWh; 0 switches back
	 * to the unit reported by the meter.
	 */
	public void setEnergyUnit(int uom) {
		m_energyUoM = uom;
	}
	
	// Maps the unit text sent by the meter to the unit code used by the convert methods, 0 if unknown
	private int parseUoM(int w1, int w2) {
		byte[] data;
		int ret = 0;
		
		try {
			// The two registers become four bytes. NUL bytes at either end are stripped and the
			// rest is upper-cased, so "m3/h" and "M3/H" both give 4. A text that is not listed
			// leaves 0, and the convert methods then return the value unchanged.
			data = ModbusUtility.intArrayToByteArray(new int[]{w1, w2}, 4);
			String param = removeLeadingAndTrailingZeroes(new String(data, "ASCII")).toUpperCase();
			
			if (param.equals("KWH")) {
				ret = 7;
			} else if (param.equals("MWH")) {
				ret = 6;
			} else if (param.equals("M3")) {
				ret = 2;
			} else if (param.equals("L")) {
				ret = 13;
			} else if (param.equals("KW")) {
				ret = 9;
			} else if (param.equals("W")) {
				ret = 3;
			} else if (param.equals("MW")) {
				ret = 8;
			} else if (param.equals("M3/H")) {
				ret = 4;
			} else if (param.equals("L/H")) {
				ret = 12;
			}
		} catch (UnsupportedEncodingException e) {
			// The exception can only come from the charset name; it is logged and the unit code
			// stays 0.
			Logger.logException(e);
		}
		
		return ret;
	}
	
	private String removeLeadingAndTrailingZeroes(String str) {
		StringBuilder sb = new StringBuilder(str);
		
		// Strips character code 0, not the digit '0'. For example, "L" followed by three NULs
		// becomes "L". A NUL between other characters is kept, and an all-NUL text becomes empty.
		while (sb.length() > 0 && (int)sb.charAt(0) == 0) {
			sb.deleteCharAt(0);
		}
		
		while (sb.length() > 0 && (int)sb.charAt(sb.length() - 1) == 0) {
			sb.setLength(sb.length() - 1);
		}
		
		return sb.toString();
	}
}
