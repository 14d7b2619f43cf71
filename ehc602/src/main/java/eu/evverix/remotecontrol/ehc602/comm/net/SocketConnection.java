/*
 * Wraps a TCP socket as a StreamConnection, handing the socket's input and output streams to the
 * inherited m_dataIn and m_dataOut fields and naming the connection by the remote address. It can
 * adopt a socket that is already connected, connect during construction, or store the target and
 * connect later through connect(), optionally after bind() has given it a local address.
 * Connecting retries on failure. If a failed attempt leaves the socket closed, a fresh one bound
 * to the same local address takes its place, so m_socket may change during a connect.
 */
package eu.evverix.remotecontrol.ehc602.comm.net;

import eu.evverix.remotecontrol.ehc602.base.StreamConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketConnection extends StreamConnection {
	private Socket m_socket = null;
	/**
	 * Target remembered for connect(); set only by the ip and port constructors.
	 */
	private String m_ip     = null;
	private int    m_port   = 0;

//--------------------------------------------------------------------------------------
	public SocketConnection(Socket socket) throws IOException {
		m_socket = socket;
		// InetAddress.toString gives the host name, if known, then a slash and the literal
		// address.
		m_portName = m_socket.getInetAddress().toString();
		m_dataOut = m_socket.getOutputStream();
		m_dataIn  = m_socket.getInputStream();
	}
	
//--------------------------------------------------------------------------------------
	public SocketConnection(String ip, int port) throws IOException {
		this(ip, port, true);
	}	
//--------------------------------------------------------------------------------------
	public SocketConnection(String ip, int port, boolean connectNow) throws IOException {
		m_ip   = ip;
		m_port = port;
		// With connectNow false no socket exists until bind() or connect() creates one, and the
		// streams stay unset.
		if(connectNow) {
			openAndConnect(ip, port);
		}
	}
//--------------------------------------------------------------------------------------
	@Override
	public boolean ready() {
		return true;
	}	
//--------------------------------------------------------------------------------------
	@Override
	public boolean connected() {
		return !m_socket.isClosed();
	}
//--------------------------------------------------------------------------------------
	public void bind(String ip, int port) throws IOException {
		if(m_socket == null) {
			m_socket = new Socket();
		}
		// Port 0 lets the system choose a free local port. This must come before connect(), since
		// a socket can be bound only once.
		m_socket.bind(new InetSocketAddress(ip, 0));
	}
//--------------------------------------------------------------------------------------
	public void connect() throws IOException {
		openAndConnect(m_ip, m_port);
	}
//--------------------------------------------------------------------------------------
	@Override
	public void keepAlive() {
	}
//--------------------------------------------------------------------------------------
	@Override
	public void close() {
		try	{
			m_dataIn.close();
			m_dataOut.close();
			m_socket.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
//--------------------------------------------------------------------------------------
	private void openAndConnect(String ip, int port) throws IOException {
		if(m_socket == null) {
			m_socket = new Socket();
		}
	
		// The call below can replace m_socket, so the streams are taken from m_socket afterwards
		// rather than from a reference held before the call.
		connect(m_socket, ip, port);
		m_portName = m_socket.getInetAddress().toString();
		m_dataOut  = m_socket.getOutputStream();
		m_dataIn   = m_socket.getInputStream();
	}
//--------------------------------------------------------------------------------------
	// Retries the connection up to 50 times before giving up
	private void connect(Socket socket, String ip, int port) throws IOException {
		InetAddress ipAdd = InetAddress.getByName(ip);
		InetSocketAddress sockAdd = new InetSocketAddress(ipAdd, port);
		// Each attempt waits up to 1000 ms, so 50 attempts that each time out take about 50
		// seconds before the exception is rethrown.
		int loops = 50;
		int i = 0;
		// The local address is captured once so that any replacement socket binds to the same
		// interface.
		InetAddress localAdd = socket.isBound() ? socket.getLocalAddress() : null;
		while(true) {
			try {
				socket.connect(sockAdd, 1000);
				break;
			} catch(IOException e) {
				// A socket that is already connected counts as a success.
				if(e.getMessage().toLowerCase().contains("already connected")) {
					break;
				}
				// The counter is pre-incremented, so the 50th failure makes i equal 50 and
				// rethrows that attempt's exception.
				if(++i >= loops) {
					throw e;
				}
				// A closed socket cannot connect again, so a new one is made and rebound before
				// the next attempt.
				if(socket.isClosed()) {
					socket = new Socket();
					if(localAdd != null) {
						socket.bind(new InetSocketAddress(localAdd, 0));
					}
					// Keeps the field pointing at the live socket for openAndConnect and close.
					m_socket = socket;
				}
			}
		}
	}
}
