package eu.evverix.remotecontrol.ehc602.comm.cbus;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

/**
 * Receives packets sent by a slave CBUS device. Registers are never byte-reversed, and sendAndRecv
 * is not used.
 */
public class CbusSlaveProtocol extends CbusProtocol {

	/**
	 * Receive packet minimal size in slave mode
	 */
	protected static final int PKT_RECV_MIN_SIZE_SLAVECBUS = 5;

	// Position of the length byte in received packet
	protected static final int PKT_POS_LENGHT_SLAVECBUS = 3;
	// Position of the command bytes in received packet
	protected static final int PKT_POS_CMD_SLAVECBUS = 4;
	
	// Minimal timeout to finish packet reading
	private static final int MIN_TIMEOUT_PACKET_FINALIZATION_MS = 500;

	/**
	 * Protocol constructor
	 * 
	 * @param p_connection
	 */
	public CbusSlaveProtocol(Connection p_connection) {
		super(p_connection, CBUS_MODE_SLAVE, REVERSE_NONE);
		// Slave CBUS doesn't reverse packet bytes..
	}
	
	
	/**
	 * Compute length of packet to be received based on length byte
	 * 
	 * @param p_head array containing at least PKT_RECV_MIN_SIZE_SLAVECBUS bytes
	 * @return full length of the message
	 */
	@Override
	protected int computeRecvPacketLength(byte[] p_head) {
		int length = 0;
		if (p_head[PKT_POS_CMD_SLAVECBUS]%2 == 0) {
			// The total length is the length byte plus 4. For example, a length byte of 10 means a
			// 14-byte packet.
			length = p_head[PKT_POS_LENGHT_SLAVECBUS] + PKT_RECV_MIN_SIZE_SLAVECBUS - 1;
		}
		else {
			length = p_head[PKT_POS_LENGHT_SLAVECBUS] + PKT_RECV_MIN_SIZE_SLAVECBUS - 1;
		}
		Logger.log("Packet length: " + length);
		return length;
	}
	
	/**
	 * @return size of minimal received packet
	 */
	@Override
	protected int getRecvPacketMinSize() {
		return PKT_RECV_MIN_SIZE_SLAVECBUS;
	}
	
	/**
	 * Parse received packet
	 * 
	 * @param p_recv received packet
	 * 
	 * @return packet data
	 */
	@Override
	protected byte[] parse(byte[] p_recv) {
		// No parsing here
		return null;
	}
	
	/**
	 * Read the received packet send by Slave CBUS device
	 * 
	 * @param p_timeout timeout to complete the read call
	 * 
	 * @return array of bytes (null if timeout expired or no data read)
	 */
	@Override
	public byte[] recv(int p_timeout) {
		// Read data and measure time
		long start = SysTime.now();
		int minPacketSize = getRecvPacketMinSize();
		byte[] recv = readChunk(minPacketSize, p_timeout);
		// Packet finalization interval
		int finalizationTimeout = (int) (p_timeout - (SysTime.now() - start));
		if (finalizationTimeout < MIN_TIMEOUT_PACKET_FINALIZATION_MS) {
			finalizationTimeout = MIN_TIMEOUT_PACKET_FINALIZATION_MS;
		}

		// Read
		if (recv != null) {
			// A head shorter than the minimal size, a packet left incomplete, and a CRC mismatch
			// are each logged and counted as a failure, and each returns null.
			if (recv.length < minPacketSize) {
				Logger.log("Recv " + recv.length + " bytes from " + m_connection.getPortName()
						+ " packet too short!",
						3);
				Logger.log("Data: " + trace(recv), 0);
				m_connection.getStats().addFailed(2);
				return null;
			}
			else {
				// Check full packet received
				byte[] result = readPacketData(recv, finalizationTimeout);
				if (result == null) {
					Logger.log("Recv: packet incomplete! Received " + recv.length + " bytes from "
							+ m_connection.getPortName(), 3);
					Logger.log("Data: " + trace(recv), 0);
					m_connection.getStats().addFailed(2);
					return null;
				}
				else {
					if (!crcCheck(result)) {
						Logger.log("Recv " + result.length + " bytes from " + m_connection.getPortName() 
								+ " but CRC failed!",
								3);
						Logger.log("Data: " + trace(result), 0);
						m_connection.getStats().addFailed(2);
						return null;
					} else {
						// Normal reading:
						Logger.log("Recv " + result.length + " bytes from " + m_connection.getPortName(), 0);
						Logger.log("Data: " + trace(result), 0);
						recv = result;
					}
				}
			}
		}
		// Increase statistics and return
		if (recv != null) {
			m_connection.getStats().addSuccess();
		}
		return recv;
	}

	
	/**
	 * [Not used] Send packet to device and return response; always returns null.
	 * 
	 * @param p_cmd frame to send
	 * @param p_timeout timeout to wait for the response
	 * @return response frame
	 * @throws Exception
	 */
	@Override
	public byte[] sendAndRecv(byte[] p_cmd, int p_timeout) throws Exception {
		// Always returns null.
		return null;
	}
	
}
