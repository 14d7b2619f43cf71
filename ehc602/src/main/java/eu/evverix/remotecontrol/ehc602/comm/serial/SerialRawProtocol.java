/*
 * Treats a Connection as an unframed byte stream. send writes the bytes exactly as given, and recv
 * gathers whatever arrives until the line goes quiet. The first wait uses the caller's timeout.
 * Once any byte arrives, the silence limit switches to the character timeout, so a reply ends
 * after that many milliseconds without new data.
 */
package eu.evverix.remotecontrol.ehc602.comm.serial;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.io.IOException;

public class SerialRawProtocol extends Protocol {
	/**
	 * Default gap, in milliseconds, that ends a reply once bytes have started to arrive.
	 */
	private static final int TIMEOUT_FOR_NEXT_CHARACTERS = 250;
	
	private int m_characterTimeout = TIMEOUT_FOR_NEXT_CHARACTERS;
//--------------------------------------------------------------------------------------
	public SerialRawProtocol(Connection connection, int characterTimeout) {
		super(connection, 0);
		m_characterTimeout = characterTimeout;
	}
//--------------------------------------------------------------------------------------
	public SerialRawProtocol(Connection connection) {
		super(connection, 0);
	}
//--------------------------------------------------------------------------------------
	@Override
	public void send(byte[] data) {
		try	{
			m_connection.write(data);
		} catch(IOException e) {
			// Write errors are logged, not thrown, so send gives callers no sign of failure.
			Logger.logException(e);
		}
	}
//--------------------------------------------------------------------------------------
	@Override
	public byte[] recv(int timeout) {
		byte[] payload = null;
		long start = SysTime.now();
		long lastCharReceivedAt = start;
		while(true) {
			try	{
				int available = m_connection.available();
				if(available > 0) {
					byte[] input = new byte[available];
					m_connection.read(input);
					if(payload == null) {
						payload = copy(input);
					} else {
						payload = combine(payload, input);
					}
					lastCharReceivedAt = SysTime.now();
					// For example, recv(2000) waits up to 2000 ms for the first byte, then ends
					// after 250 ms with no new byte.
					timeout = m_characterTimeout;
				} else {
					if(SysTime.now() - lastCharReceivedAt > timeout) {
						break;
					} else {
						sleepMs(10);
					}

				}
			} catch(IOException e) {
				Logger.logException(e);
				// Read errors are logged and retried every 10 ms until the current silence limit
				// runs out.
				if(SysTime.now() - lastCharReceivedAt > timeout) {
					break;
				}
				sleepMs(10);
			}
		}
		// Returns null, not an empty array, when nothing arrived.
		return payload;
	}
//--------------------------------------------------------------------------------------
	@Override
	public byte[] sendAndRecv(byte[] data, int timeout) throws Exception {
		send(data);
		return recv(timeout);
	}
}
