/*
 * Reads one block of twelve holding registers starting at 0x2000 and decodes it into data points
 * 0-4. Points 5-9 and the tariff points are marked unavailable.
 */
package eu.evverix.remotecontrol.ehc602.devices.emr;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class ImeContoD2 extends GenericEmrSinglePhase {

	public ImeContoD2(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent) {
		super(virtualAddress, address, uuid, "contod2v2", 7, 0, description, parent);
	}

	/**
	 * Factor applied to the raw energy counter, so a combined register value of 12345 becomes
	 * 1234.5.
	 */
	private float energyScale = 0.1F;

	@Override
	protected void initData() {
		super.initData();
		// Slots 5-9 are never written by parse, so they are flagged unavailable once data is
		// initialized.
		m_data[5].setUnavailable();
		m_data[6].setUnavailable();
		m_data[7].setUnavailable();
		m_data[8].setUnavailable();
		m_data[9].setUnavailable();
		setTariffDataUnavailable();
		
	}

	@Override
	public void parse(int command, byte[] data) throws Exception {
		int[] buffer = getProtocol().parse(data);

		// A response the protocol cannot parse gives a null buffer, and this aborts decoding
		// before any value is written.
		if (buffer == null) {
			throw new Exception("Invalid response");
		}

		// message decoding
		switch (command) {
		// Only command 0 exists, matching the single entry from getCommands. Any other command
		// leaves every value unchanged without raising an error. Registers 8 and 9 are not used.
		case 0:
			m_data[0].setFloatValue((float) ModbusProtocol.toLong(new int[] { buffer[0], buffer[1] }, 0) / 1000.f);
			m_data[1].setFloatValue((float) ModbusProtocol.toLong(new int[] { buffer[2], buffer[3] }, 0) / 1000.f);
			m_data[3].setFloatValue((float) ModbusProtocol.toLong(new int[] { buffer[4], buffer[5] }, 0) / 100.f);
			// sign flag set: current is negative
			if (buffer[6] == 1) {
				// The magnitude has to be stored first, because the negation reads it back from
				// the data point.
				m_data[3].setFloatValue(-m_data[3].getValue().floatValue());
			}
			m_data[2].setFloatValue((float) buffer[7] / 100.f);
			m_data[4].setFloatValue((ModbusProtocol.toLong(new int[] { buffer[10], buffer[11] }, 0)) * energyScale);
			break;
		}
	}

	@Override
	public byte[][] getCommands() throws Exception {
		byte[][] commands = new byte[1][];
		commands[0] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x2000, 12);
		return commands;
	}
}
