/*
 * Reads a heat meter over Modbus RTU in two input-register requests and stores the values in the
 * shared heat meter data points. Each quantity takes three consecutive registers: a status word,
 * then two words that make up a float. The first request reads six quantities, 18 registers from
 * 0, and the second reads three more, 9 registers from 18. parse must be given the index, within
 * the getCommands array, of the command whose reply it holds, because the register offsets differ
 * per command. Points this meter does not supply are marked unavailable after the base class has
 * built them.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

/**
 * Heat meter read over Modbus RTU.
 *
 */
public class EHEngyCalRH33 extends GenericHeatMeter {
	private static final int NUM_OF_COMMANDS = 2;
	private static final int STATUS_MASK_DATA_VALIDITY = 0x0F;
	
	public EHEngyCalRH33(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent) {
		super(virtualAddress, address, uuid, "engycalrh33", 7, 0, description, parent);
	}

	@Override
	protected void initData() {
		// The base call rebuilds m_data, so the unavailable marks must come after it; marks set
		// before it would be lost on the points it replaces.
		super.initData();

		m_data[GenericHeatMeter.ENERGY_COLD].setUnavailable();
		m_data[GenericHeatMeter.VOLUME].setUnavailable();
		m_data[GenericHeatMeter.PULSE_COUNT_1].setUnavailable();
		m_data[GenericHeatMeter.PULSE_COUNT_2].setUnavailable();
		m_data[GenericHeatMeter.PULSE_COUNT_3].setUnavailable();
		m_data[GenericHeatMeter.METER_ID].setUnavailable();		
	}

	@Override
	public void parse(int commandId, byte[] data) throws Exception {
		int[] response;
		
		if (getProtocol() instanceof ModbusMasterRtuProtocol) {
			response = ((ModbusMasterRtuProtocol)getProtocol()).parse(data);
			if (response == null) {
				throw new Exception("Invalid response");
			}
		} else {
			throw new Exception("Invalid protocol");
		}

		// commandId is the index into the array from getCommands, and an id other than 0 or 1
		// changes nothing. Case 0 reads 18 values and case 1 reads nine, so a shorter reply raises
		// an index exception.
		switch (commandId) {
		case 0:
			// Flow temperature
			m_data[GenericHeatMeter.FLOW_TEMPERATURE].setFloatValue(parseRegister(response[0], response[1], response[2]));
			
			// Return temperature
			m_data[GenericHeatMeter.RETURN_TEMPERATURE].setFloatValue(parseRegister(response[3], response[4], response[5]));
			
			// Delta temperature
			m_data[GenericHeatMeter.DELTA_TEMPERATURE].setFloatValue(parseRegister(response[6], response[7], response[8]));
			
			// Volume flow
			m_data[GenericHeatMeter.VOLUME_FLOW].setFloatValue(parseRegister(response[9], response[10], response[11]));
			
			// Power
			m_data[GenericHeatMeter.POWER].setFloatValue(parseRegister(response[12], response[13], response[14]));

			// Energy (heat)
			m_data[GenericHeatMeter.ENERGY_HEAT].setFloatValue(parseRegister(response[15], response[16], response[17]));
			break;
		case 1:
			// Pressure
			m_data[GenericHeatMeter.PRESSURE].setFloatValue(parseRegister(response[0], response[1], response[2]));
			
			// Mass counter
			m_data[GenericHeatMeter.MASS_COUNTER].setFloatValue(parseRegister(response[3], response[4], response[5]));
			
			// Density
			m_data[GenericHeatMeter.DENSITY].setFloatValue(parseRegister(response[6], response[7], response[8]));
			break;
		}
	}

	@Override
	public byte[][] getCommands() throws Exception {
		byte[][] commands = new byte[NUM_OF_COMMANDS][];

		if (getProtocol() instanceof ModbusMasterRtuProtocol) {
			
			ModbusMasterRtuProtocol modbusProtocol = (ModbusMasterRtuProtocol)getProtocol();
			
			// Flow and return temperatures and delta; volume flow; power; energy
			commands[0] = modbusProtocol.createReadInputRegisterCommand(m_address, 0, 6*3);
			
			// Pressure, mass and density values
			commands[1] = modbusProtocol.createReadInputRegisterCommand(m_address, 6*3, 3*3);
			
			return commands;
		} else {
			throw new Exception("Invalid protocol");
		}
	}
	
	private float parseRegister(int status, int w1, int w2) {
		// The float is kept only when the low four bits of the status word are zero. For example,
		// status 0x0010 gives 0x0010 & 0x0F = 0 and the value is decoded, while 0x0003 gives NaN.
		if ((status & STATUS_MASK_DATA_VALIDITY) == 0) {
			return ModbusProtocol.toFloat(new int[]{w1, w2}, 0);
		} else {
			return Float.NaN;
		}
	}
}
