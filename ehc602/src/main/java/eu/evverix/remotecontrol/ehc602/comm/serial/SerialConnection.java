/*
 * Drives a serial port through jSerialComm as a Connection. The integer port number is mapped to a
 * device name through Uarts, and the port is opened in the constructor. Callers can poll reads
 * directly, wait for a complete block with read(byte[], int), or pass a listener. With a listener,
 * the port calls serialEvent when data arrives and the bytes are forwarded to the
 * SerialConnectionDataListener. setParameters reopens the port under the same name with new
 * settings and re-registers this object for events, so later calls use the new handle.
 */
package eu.evverix.remotecontrol.ehc602.comm.serial;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortIOException;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.hal.Uarts;

import java.io.IOException;

public class SerialConnection extends Connection implements SerialPortDataListener {
	/**
	 * The jSerialComm constants are re-exported so callers can choose settings without importing
	 * the library.
	 */
	public static final int PARITY_NONE = SerialPort.NO_PARITY;
	public static final int PARITY_ODD  = SerialPort.ODD_PARITY;
	public static final int PARITY_EVEN = SerialPort.EVEN_PARITY;

	public static final int STOP_BITS_ONE            = SerialPort.ONE_STOP_BIT;
	public static final int STOP_BITS_ONE_POINT_FIVE = SerialPort.ONE_POINT_FIVE_STOP_BITS;
	public static final int STOP_BITS_TWO            = SerialPort.TWO_STOP_BITS;

	private SerialPort   m_port;
	private int          m_portId    = 0;

	private int  m_baudrate;
	private int  m_parity;
	private SerialConnectionDataListener m_listener = null;
//--------------------------------------------------------------------------------------
	public SerialConnection(int port, int baudrate, int parity) {
		// Fills in 8 data bits and a stop-bit value of 1.
		this(port, baudrate, 8, parity, 1);
	}
//--------------------------------------------------------------------------------------
	public SerialConnection(int port, int baudrate, int dataBits, int parity, int stopBits) {
		m_portId = port;
		m_portName = Uarts.getPortName(port);
		
		m_baudrate = baudrate;
		m_parity = parity;
		
		m_port = SerialPort.getCommPort(m_portName);
		m_port.setBaudRate(baudrate);
		m_port.setParity(parity);
		m_port.setNumDataBits(dataBits);
		m_port.setNumStopBits(stopBits);
		// All settings are applied before openPort, so the port opens with them.
		m_port.openPort();
	}
//--------------------------------------------------------------------------------------
	public SerialConnection(int port, int baudrate, int parity, SerialConnectionDataListener listener) {
		this(port, baudrate, parity);
		// Events are registered only with a listener. Without one, data stays in the port buffer
		// for the polling reads.
		if(listener != null) {
			m_port.addDataListener(this);
			m_listener = listener;
		}
	}
//--------------------------------------------------------------------------------------
	public void setParameters(int baudrate, int parity) throws SerialPortIOException {
		// Unchanged settings return at once and skip a close and reopen.
		if((baudrate == getBaudrate()) && (parity == m_parity)) {
			return;
		}
		
		// The old port is closed and its listener detached before a new handle is fetched for the
		// same name.
		if(m_port.isOpen()) {
			m_port.closePort();
			if(m_listener != null) {
				m_port.removeDataListener();
			}
		}
		
		m_port = SerialPort.getCommPort(m_portName);
		m_port.setBaudRate(baudrate);
		m_port.setParity(parity);
		// Reopening uses 8 data bits and 1 stop bit, whatever the five-argument constructor was
		// given.
		m_port.setNumDataBits(8);
		m_port.setNumStopBits(1);
		m_port.openPort();

		if(m_listener != null) {
			m_port.addDataListener(this);
		}

		// The fields are stored only after the reopen, so the comparison above checks against the
		// settings last applied.
		m_baudrate = baudrate;
		m_parity   = parity;
	}
//--------------------------------------------------------------------------------------
	@Override
	public void write(byte[] b) throws IOException {
		m_port.writeBytes(b, b.length);
	}
//--------------------------------------------------------------------------------------
	@Override
	public int available() {
		return m_port.bytesAvailable();
	}
//--------------------------------------------------------------------------------------
	@Override
	public int read(byte[] b) {
		return m_port.readBytes(b, b.length);
	}
	@Override
	public int read(byte[] b, int offset, int length) {
		// jSerialComm takes the byte count before the offset, the reverse of this method's
		// parameters.
		return m_port.readBytes(b, length, offset);
	}
//--------------------------------------------------------------------------------------
	@Override
	public void skip(int bytesToSkip) {
		// Reads the bytes into a scratch array and discards them; zero reads nothing.
		byte[] rcvBuffer = new byte[bytesToSkip];
		m_port.readBytes(rcvBuffer, rcvBuffer.length);
	}
//--------------------------------------------------------------------------------------
	public int read(byte[] b, int timeout) {
		// Polls every 10 ms until bytes appear or timeout ms pass; a timeout of 100 gives at most
		// 10 polls. It then waits in 250 ms steps while the count keeps growing, so a burst still
		// arriving is complete before reading.
		boolean dataArrived = false;
		int availableBytes = 0;
		int i = 0;
		while(i < timeout) {
			availableBytes = m_port.bytesAvailable();
			if(availableBytes > 0) {
				dataArrived = true;
				break;				
			}
			sleepMs(10);
			i += 10;
		}
		while(dataArrived) {
			sleepMs(250);
			int nextAvailable = m_port.bytesAvailable();
			if(nextAvailable > availableBytes) {
				availableBytes = nextAvailable;
			} else {
				dataArrived = false;
			}
		}
		
		// Reads only when at least b.length bytes are waiting, and then exactly b.length bytes,
		// leaving any extra buffered. For example, with an 8-byte array and 5 bytes that stopped
		// growing, it returns 0 and the 5 bytes stay in the port.
		if(m_port.bytesAvailable() == 0) {
			return 0;
		} else	if(m_port.bytesAvailable() < b.length) {
			return 0;
		} else {
			return m_port.readBytes(b, b.length);
		}
	}
//--------------------------------------------------------------------------------------
	public void clearRxBuffer() {
		// Discards everything buffered at the moment of the call.
		skip(available());
	}
//--------------------------------------------------------------------------------------
	private void sleepMs(long delay) {
		try	{
			Thread.sleep(delay);
		} catch (InterruptedException e) {
		}
	}
//--------------------------------------------------------------------------------------
	@Override
	public void close() {
		try	{
			// The listener is detached before closing, so no event fires on a port that is
			// closing.
			if(m_listener != null) {
				m_port.removeDataListener();
			}
			m_port.closePort();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
//--------------------------------------------------------------------------------------
	public int getPort() {
		return m_portId;
	}
	public int getBaudrate() {
		return m_baudrate;
	}
//--------------------------------------------------------------------------------------
	@Override
	public int getListeningEvents() {
		// Only data-available events are requested, so serialEvent receives no others.
		return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
	}
//--------------------------------------------------------------------------------------
	@Override
	public void serialEvent(SerialPortEvent event) {
		if(event.getEventType() == SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
			if(m_listener != null) {
	         // Reads everything available when the event fires into an array of exactly that size
	         // and passes it on, on the thread that delivered the event.
	         byte[] newData = new byte[m_port.bytesAvailable()];
	         m_port.readBytes(newData, newData.length);
	         m_listener.newData(newData);
			}
      }
	}
}
