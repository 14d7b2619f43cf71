package eu.evverix.remotecontrol.ehc602.comm.modbus;

import eu.evverix.remotecontrol.ehc602.base.Connection;

/**
 * Implementation of RTU layer for Modbus slave.
 */

public class ModbusSlaveRtuProtocol extends ModbusSlaveProtocol {

	protected static final int PKT_RECV_MIN_SIZE_SLAVE = 8;

	/**
	 * Constructor of Modbus protocol (slave).
	 * 
	 * @param conn
	 *            Connection interface for protocol
	 * @param handler
	 *            Object handling connection for Modbus
	 */
	public ModbusSlaveRtuProtocol(Connection conn, ModbusRegistersHandler handler) {
		super(conn, MODBUS_TYPE_RTU, handler);
	}

	/**
	 * Returns minimal size of data packet (used to determine if packet is full
	 * or needs to be filled)
	 */
	protected int getRecvPacketMinSize() {
		return PKT_RECV_MIN_SIZE_SLAVE;
	}

	/**
	 * This function determines expected length of packet received from device
	 * (from data, which were already read).
	 * 
	 * @param initData
	 *            started part of packet
	 * @return length of whole packet
	 */
	protected int computeRecvPacketLength(byte[] initData) {
		int rcvPktLength = 0;

		// The function code is the second byte of an RTU frame, after the slave address.
		switch (initData[1]) {
		case ModbusProtocol.FUNCTION_READ_HOLDING_REGISTERS: // read multiple
																// holding
																// registers
		case ModbusProtocol.FUNCTION_READ_INPUT_REGISTERS: // read multiple
															// input registers
		case ModbusProtocol.FUNCTION_PRESET_SINGLE_REGISTERS: // preset single
																// register
			rcvPktLength = 8;
			break;
		case ModbusProtocol.FUNCTION_PRESET_MULTIPLE_REGISTERS: // preset
																// multiple
																// registers
			rcvPktLength = 9
					+ ModbusUtility.toInt(initData[4], initData[5]) * 2;
			break;
		default:
			// unknown function - use what was already read
			rcvPktLength = initData.length;
		}

		return rcvPktLength;
	}

	/**
	 * Returns address of slave offset from the beginning of the data packet.
	 * Slave address offset depends on underlying layers (e.g. RTU - 0, TCP - 6
	 * bytes offset).
	 * 
	 * @return Address in buffer
	 */
	public int getSlaveAddrOffset() {
		return 0;
	}

	/**
	 * Prepares response packet with data based on request packet. Request
	 * packet is used to fill the addres, function code, transaction IDs
	 * 
	 * @param request
	 *            Request packet from master
	 * @param regData
	 *            Array of words responded to master
	 * @return Resulting packet of response
	 */
	public byte[] prepareResponse(byte[] request, int[] regData) {
		int c = 0;
		byte[] result = null;
		// The layout is address, function, byte count, data, then two CRC bytes; 2 registers give
		// 3 + 4 + 2 = 9 bytes.
		result = new byte[3 + regData.length * 2 + 2];
		result[c++] = request[0]; // address
		result[c++] = request[1]; // function code
		// A single byte holds the count, which fits because the register count is limited to 125
		// (250 bytes).
		result[c++] = (byte) (regData.length * 2); // bytes after // data
		for (int i = 0; i < regData.length; i++) {
			result[c++] = (byte) ((regData[i] >> 8) & 0xFF);
			result[c++] = (byte) (regData[i] & 0xFF);
		}
		// Must run after all fields are filled, because the CRC covers every byte before the last
		// two.
		addCrc(result);

		return result;
	}

	/**
	 * Prepares response packet without data based on request packet. Request
	 * packet is used to fill the addres, function code, transaction IDs
	 * 
	 * @param request
	 *            Request packet from master
	 * @return Resulting packet of response
	 */
	public byte[] prepareResponse(byte[] request) {
		int c = 0;
		byte[] result = null;
		// The echo response repeats address, function, register and value or count (6 bytes)
		// followed by a 2-byte CRC.
		result = new byte[8];

		for (c = 0; c < 6; c++)
			result[c] = request[c]; // address, function code, data

		addCrc(result);

		return result;
	}

}
