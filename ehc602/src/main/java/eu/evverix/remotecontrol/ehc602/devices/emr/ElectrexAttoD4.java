/*
 * Maps one meter model onto the three-phase reading layout inherited from GenericEmrThreePhase.
 * getCommands builds four Modbus read requests, and the index of each request in the returned
 * array is the cmd value that parse later receives for its reply. parse decodes the reply into
 * integer words and turns pairs of words into float readings stored in m_data. Commands 0 and 1
 * store raw floats, while commands 2 and 3 divide each float by 10. Command 3 also copies the
 * results of command 2, so results depend on command 2 being handled before command 3 in the same
 * cycle.
 */
package eu.evverix.remotecontrol.ehc602.devices.emr;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class ElectrexAttoD4 extends GenericEmrThreePhase {
	public ElectrexAttoD4(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent) {
		// Passes the literal "attod4" and zeros for the two integer settings, so all instances
		// share the same fixed values.
		super(virtualAddress, address, uuid, "attod4", 0, 0, description, parent);
	}

	@Override
	protected void initData() {
		// super.initData must run first because it creates and fills m_data; the three
		// setUnavailable calls below would fail on an empty or missing array.
		super.initData();

		// measures not provided by this meter
		m_data[19].setUnavailable();
		m_data[20].setUnavailable();
		m_data[21].setUnavailable();
	}

	@Override
	public void parse(int cmd, byte[] datas) throws Exception {
		// try to parse result
		int[] tmp = getProtocol().parse(datas);
		if (tmp == null) {
			throw new Exception("Risposta non valida");
		}
		switch (cmd) {
			case 0:
				// Each reading uses two consecutive words, tmp[2k] and tmp[2k+1], joined into one
				// float by ModbusProtocol.toFloat starting at offset 0. This reply fills
				// m_data[0..5] from words 8 to 19, and words 0 to 7 are not used.
				m_data[0].setFloatValue(ModbusProtocol
						.toFloat(new int[] { tmp[8], tmp[9] }, 0));
				m_data[1].setFloatValue(ModbusProtocol
						.toFloat(new int[] { tmp[10], tmp[11] }, 0));
				m_data[2].setFloatValue(ModbusProtocol
						.toFloat(new int[] { tmp[12], tmp[13] }, 0));
				m_data[3].setFloatValue(ModbusProtocol
						.toFloat(new int[] { tmp[14], tmp[15] }, 0));
				m_data[4].setFloatValue(ModbusProtocol
						.toFloat(new int[] { tmp[16], tmp[17] }, 0));
				m_data[5].setFloatValue(ModbusProtocol
						.toFloat(new int[] { tmp[18], tmp[19] }, 0));
				break;

			case 1:
				// Words 6 to 17 of this reply are skipped, so m_data[9..12] come from words 18 to
				// 25 and not from the words right after m_data[8].
				m_data[6].setFloatValue(ModbusProtocol
						.toFloat(new int[] { tmp[0], tmp[1] }, 0));
				m_data[7].setFloatValue(ModbusProtocol
						.toFloat(new int[] { tmp[2], tmp[3] }, 0));
				m_data[8].setFloatValue(ModbusProtocol
						.toFloat(new int[] { tmp[4], tmp[5] }, 0));
				m_data[9].setFloatValue(ModbusProtocol
						.toFloat(new int[] { tmp[18], tmp[19] }, 0));
				m_data[10].setFloatValue(ModbusProtocol
						.toFloat(new int[] { tmp[20], tmp[21] }, 0));
				m_data[11].setFloatValue(ModbusProtocol
						.toFloat(new int[] { tmp[22], tmp[23] }, 0));
				m_data[12].setFloatValue(ModbusProtocol
						.toFloat(new int[] { tmp[24], tmp[25] }, 0));

				break;

			case 2:
				// Each energy float is divided by 10 before it is stored; for example, a decoded
				// 12345.0 becomes 1234.5. Words 4–5 and 12–13 are not read.
				m_data[13].setFloatValue((float) (ModbusProtocol
						.toFloat(new int[] { tmp[0], tmp[1] }, 0) / (float) 10));
				m_data[14].setFloatValue((float) (ModbusProtocol
						.toFloat(new int[] { tmp[2], tmp[3] }, 0) / (float) 10));
				m_data[15].setFloatValue((float) (ModbusProtocol
						.toFloat(new int[] { tmp[6], tmp[7] }, 0) / (float) 10));
				m_data[16].setFloatValue((float) (ModbusProtocol
						.toFloat(new int[] { tmp[8], tmp[9] }, 0) / (float) 10));
				m_data[17].setFloatValue((float) (ModbusProtocol
						.toFloat(new int[] { tmp[10], tmp[11] }, 0) / (float) 10));
				m_data[18].setFloatValue((float) (ModbusProtocol
						.toFloat(new int[] { tmp[14], tmp[15] }, 0) / (float) 10));
				break;
			case 3:
				// copy the values read by the previous command
				m_data[22].setValue(m_data[13].getValue());
				m_data[23].setValue(m_data[14].getValue());
				m_data[24].setValue(m_data[15].getValue());
				m_data[25].setValue(m_data[16].getValue());
				m_data[26].setValue(m_data[17].getValue());
				m_data[27].setValue(m_data[18].getValue());

				m_data[28].setFloatValue((float) (ModbusProtocol
						.toFloat(new int[] { tmp[0], tmp[1] }, 0) / (float) 10));
				m_data[29].setFloatValue((float) (ModbusProtocol
						.toFloat(new int[] { tmp[2], tmp[3] }, 0) / (float) 10));
				m_data[30].setFloatValue((float) (ModbusProtocol
						.toFloat(new int[] { tmp[6], tmp[7] }, 0) / (float) 10));
				m_data[31].setFloatValue((float) (ModbusProtocol
						.toFloat(new int[] { tmp[8], tmp[9] }, 0) / (float) 10));
				m_data[32].setFloatValue((float) (ModbusProtocol
						.toFloat(new int[] { tmp[10], tmp[11] }, 0) / (float) 10));
				m_data[33].setFloatValue((float) (ModbusProtocol
						.toFloat(new int[] { tmp[14], tmp[15] }, 0) / (float) 10));
				break;
			default:
				break;
			}
	}

	@Override
	public byte[][] getCommands() throws Exception {
		byte[][] commands = new byte[4][];

		// one input register block per command index handled in parse()
		commands[0] = getProtocol().createReadInputRegisterCommand(m_address, 0xda, 0x14);
		commands[1] = getProtocol().createReadInputRegisterCommand(m_address, 0x102, 0x1a);
		commands[2] = getProtocol().createReadInputRegisterCommand(m_address, 0x19c, 0x10);
		commands[3] = getProtocol().createReadInputRegisterCommand(m_address, 0x1ac, 0x10);

		return commands;
	}
}
