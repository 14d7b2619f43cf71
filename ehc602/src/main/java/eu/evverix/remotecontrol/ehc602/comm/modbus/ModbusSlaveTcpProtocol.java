package eu.evverix.remotecontrol.ehc602.comm.modbus;

import eu.evverix.remotecontrol.ehc602.base.Connection;

/**
 * Implementation of TCP layer for Modbus slave.
 */

public class ModbusSlaveTcpProtocol extends ModbusSlaveProtocol {

	protected static final int PKT_TCP_HEADER_SIZE = 6;
	protected static final int PKT_RECV_MIN_SIZE_SLAVE = 12;

	/**
	 * Constructor of Modbus protocol (slave).
	 * 
	 * @param conn
	 *            Connection interface for protocol
	 * @param handler
	 *            Object handling connection for Modbus
	 */
	public ModbusSlaveTcpProtocol(Connection conn, ModbusRegistersHandler handler) {
		super(conn, MODBUS_TYPE_TCP, handler);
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
		int rcvPktLength;
		// TCP function
		switch (initData[7]) {
		case ModbusProtocol.FUNCTION_READ_HOLDING_REGISTERS: // read multiple
																// holding
																// registers
		case ModbusProtocol.FUNCTION_READ_INPUT_REGISTERS: // read multiple
															// input registers
		case ModbusProtocol.FUNCTION_PRESET_SINGLE_REGISTERS: // preset single
																// register
			rcvPktLength = 12;
			break;
		case ModbusProtocol.FUNCTION_PRESET_MULTIPLE_REGISTERS: // preset
																// multiple
																// registers
			rcvPktLength = 13
					+ ModbusUtility.toInt(initData[10], initData[11]) * 2;
			break;
		default:
			// unknown function - use what was already read
			rcvPktLength = initData.length;
		}
		return rcvPktLength;
	}

	/**
	 * Overriden function crcCheck which does nothing. Modbus TCP packets carry
	 * no CRC.
	 * 
	 * @param data
	 *            Not used (success is returned)
	 * @return True
	 */
	protected boolean crcCheck(byte[] data) {
		// TCP frames carry no CRC; integrity is left to the TCP transport.
		return true;
	}

	/**
	 * Returns address of slave offset from the beginning of the data packet.
	 * Slave address offset depends on underlying layers (e.g. RTU - 0, TCP - 6
	 * bytes offset).
	 * 
	 * @return Address in buffer
	 */
	public int getSlaveAddrOffset() {
		return 6;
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
		// The layout is a 6-byte header, then unit, function and byte count (3 bytes), then data,
		// with no CRC. The length field counts everything after the header: 2 registers give 4 + 3
		// = 7.
		result = new byte[PKT_TCP_HEADER_SIZE + regData.length * 2 + 3];
		result[c++] = request[0]; // transactionIDHi
		result[c++] = request[1]; // transactionIDLo
		result[c++] = request[2]; // PIdHi
		result[c++] = request[3]; // PIdLo
		result[c++] = (byte) (((regData.length * 2) + 3 >> 8) & 0xFF); // lengthHi
		result[c++] = (byte) (((regData.length * 2) + 3) & 0xFF); // lengthLo
		result[c++] = request[6]; // address
		result[c++] = request[7]; // function code
		result[c++] = (byte) (regData.length * 2); // bytes after // data
		for (int i = 0; i < regData.length; i++) {
			result[c++] = (byte) ((regData[i] >> 8) & 0xFF);
			result[c++] = (byte) (regData[i] & 0xFF);
		}

		// The transaction and protocol IDs are copied from the request so the master can match
		// this reply to its request.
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
		result = new byte[12];

		result[c++] = request[0]; // TransactionHi
		result[c++] = request[1]; // TransactionLo
		result[c++] = request[2]; // PId
		result[c++] = request[3]; // PId
		result[c++] = 0; // length
		// The length covers the 6 bytes after the header: unit, function and four echoed data
		// bytes.
		result[c++] = PKT_TCP_HEADER_SIZE; // length

		result[c++] = request[6]; // address
		result[c++] = request[7]; // function code
		result[c++] = request[8]; // data
		result[c++] = request[9]; // data
		result[c++] = request[10]; // count
		result[c++] = request[11]; // count

		return result;
	}
}
