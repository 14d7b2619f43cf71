package eu.evverix.remotecontrol.ehc602.comm.modbus;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

/**
 * Abstract class for implementation of operation with MODBUS as slave
 * (interface).
 */

public abstract class ModbusSlaveProtocol extends ModbusProtocol {

	private static final int MIN_TIMEOUT_PACKET_FINALIZATION_MS = 500;
	protected ModbusRegistersHandler m_handler = null;

	/**
	 * Constructor of Modbus protocol (slave).
	 * 
	 * @param conn
	 *            Connection interface for protocol
	 * @param type
	 *            MODBUS_TYPE_RTU / MODBUS_TYPE_TCP
	 * @param handler
	 *            Object handling connection for Modbus
	 */
	public ModbusSlaveProtocol(Connection conn, int type,
			ModbusRegistersHandler handler) {
		super(conn, MODBUS_MODE_SLAVE, type);
		m_handler = handler;
	}

	/**
	 * Receives one request packet from master device.
	 * 
	 * @param timeout
	 *            Timeout for receiving packet (full packet must arrive before
	 *            timeout)
	 * @return Received request packet, or null if nothing valid arrived
	 */
	public byte[] recv(int timeout) {
		long recvStartTimeMs = SysTime.now();
		byte[] readData = null;
		byte[] totalReadData = null;

		int pktRecvMinSize = getRecvPacketMinSize();

		// read first packet chunk
		// no one ever writes less than minimal length of packet to serial line
		// (8 bytes - rs485 / 12 bytes - Eth)
		readData = readChunk(pktRecvMinSize, timeout);
		// The time left for the rest of the packet is whatever remains of the overall timeout, but
		// never less than 500 ms, so a packet whose header arrived late still gets time to
		// complete.
		int finalizationTimeout = (int) (timeout - (SysTime.now() - recvStartTimeMs));
		if (finalizationTimeout < MIN_TIMEOUT_PACKET_FINALIZATION_MS)
			finalizationTimeout = MIN_TIMEOUT_PACKET_FINALIZATION_MS;

		// A null first chunk means nothing arrived; it is returned as null without counting a
		// failure.
		if (readData != null) {
			// A timed-out partial chunk shorter than the minimum packet is counted as a failure
			// and dropped.
			if (readData.length >= pktRecvMinSize) {
				totalReadData = readPacketData(readData, finalizationTimeout);
				if (totalReadData == null) {
					Logger.log("Recv: packet incomplete! Received "
							+ readData.length + " bytes from "
							+ m_connection.getPortName(), 3);
					Logger.log("Data: " + trace(readData), 0);
					m_connection.getStats().addFailed(2);
					return null;// incomplete packet
				}
			} else {
				Logger.log(
						"Recv " + readData.length + " bytes from "
								+ m_connection.getPortName()
								+ " packet too short!", 3);
				Logger.log("Data: " + trace(readData), 0);
				m_connection.getStats().addFailed(2);
				return null;
			}
		}

		if (totalReadData != null) {
			if (!crcCheck(totalReadData)) {
				Logger.log(
						"Recv " + totalReadData.length + " bytes from "
								+ m_connection.getPortName()
								+ " but CRC failed!", 3);
				Logger.log("Data: " + trace(totalReadData), 0);
				m_connection.getStats().addFailed(2);
				return null;
			} else {
				Logger.log("Recv " + totalReadData.length + " bytes from "
						+ m_connection.getPortName(), 0);
				Logger.log("Data: " + trace(totalReadData), 0);
			}
		}

		if (totalReadData != null)
			m_connection.getStats().addSuccess();
		return totalReadData;
	}

	/**
	 * Not supported by Modbus slave.
	 * 
	 * @param request
	 *            Not used
	 * @param timeout
	 *            Not used
	 * @return Always null
	 */
	public byte[] sendAndRecv(byte[] request, int timeout) {
		// This function cannot be used with ModbusSlave
		return null;
	}

	/**
	 * Returns address of slave extracted from data packet
	 * 
	 * @param data
	 *            Data packet with slave address
	 * @return Address of slave (integer)
	 */
	public int getSlaveAddress(byte[] data) {
		// The offset skips the transport header, which is 0 bytes for RTU and 6 for TCP.
		return ((int) data[getSlaveAddrOffset()] & 0xFF);
	}

	/**
	 * Parses received packet from master and creates response packet.
	 * 
	 * @param data
	 *            Data packet to parse
	 * @return Prepared response packet
	 */
	public byte[] parse(byte[] data) {
		int slaveAddr, functionCode;
		byte[] result = null;

		int slaveAddrOffset = getSlaveAddrOffset();
		slaveAddr = (int) data[slaveAddrOffset] & 0xFF;
		functionCode = (int) data[slaveAddrOffset + 1] & 0xFF;

		// The slave and function bytes are read before this check, so a packet too short to hold
		// them throws even when no handler is set.
		if (m_handler == null)
			return null;

		int firstReg;
		int numRegs;

		switch (functionCode) {
		// Function codes that are unsupported or unknown fall through with a null result, so no
		// response is sent.
		case FUNCTION_READ_DISCRETE_REGISTERS: // not supported
			break;
		case FUNCTION_READ_HOLDING_REGISTERS: // read holding registers
		case FUNCTION_READ_INPUT_REGISTERS: // read input registers
			firstReg = ModbusUtility.toInt(data[slaveAddrOffset + 2],
					data[slaveAddrOffset + 3]);
			numRegs = ModbusUtility.toInt(data[slaveAddrOffset + 4],
					data[slaveAddrOffset + 5]);
			// Requests above the limit get no response; a count of 0 produces a response with no
			// data.
			if (numRegs > MAX_INPUT_REGISTERS_READ)
				return null;
			int regData[] = new int[numRegs];
			for (int i = 0; i < numRegs; i++) {
				if (functionCode == FUNCTION_READ_HOLDING_REGISTERS) {
					regData[i] = m_handler.getHoldingRegister(slaveAddr,
							firstReg + i);
				} else {
					regData[i] = m_handler.getInputRegister(slaveAddr, firstReg
							+ i);
				}
			}

			// Register addresses are passed as firstReg + i, so they can run past 0xFFFF when the
			// start address is near the top of the range.
			result = prepareResponse(data, regData);

			break;
		case FUNCTION_PRESET_SINGLE_REGISTERS: // preset single register
			firstReg = ModbusUtility.toInt(data[slaveAddrOffset + 2],
					data[slaveAddrOffset + 3]);
			int value = ModbusUtility.toInt(data[slaveAddrOffset + 4],
					data[slaveAddrOffset + 5]);
			m_handler.setHoldingRegister(slaveAddr, firstReg, value);
			result = prepareResponse(data);
			break;
		case FUNCTION_PRESET_MULTIPLE_REGISTERS: // preset multiple registers
			firstReg = ModbusUtility.toInt(data[slaveAddrOffset + 2],
					data[slaveAddrOffset + 3]);
			numRegs = ModbusUtility.toInt(data[slaveAddrOffset + 4],
					data[slaveAddrOffset + 5]);
			// register values start after the byte count field
			if (data.length < slaveAddrOffset + 7 + numRegs * 2)
				return null;
			value = 0;
			for (int i = 0; i < numRegs; i++) {
				value = ModbusUtility.toInt(data[slaveAddrOffset + 7 + i * 2],
						data[slaveAddrOffset + 7 + i * 2 + 1]);
				m_handler.setHoldingRegister(slaveAddr, firstReg + i, value);
			}
			result = prepareResponse(data);
			break;
		}

		return result;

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
	abstract public byte[] prepareResponse(byte[] request, int[] regData);

	/**
	 * Prepares response packet without data based on request packet. Request
	 * packet is used to fill the addres, function code, transaction IDs
	 * 
	 * @param request
	 *            Request packet from master
	 * @return Resulting packet of response
	 */
	abstract public byte[] prepareResponse(byte[] request);

	/**
	 * Returns address of slave offset from the beginning of the data packet.
	 * Slave address offset depends on underlying layers (e.g. RTU - 0, TCP - 6
	 * bytes offset).
	 * 
	 * @return Address in buffer
	 */
	abstract public int getSlaveAddrOffset();
}
