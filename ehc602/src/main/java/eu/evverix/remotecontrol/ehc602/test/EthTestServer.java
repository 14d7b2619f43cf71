/*
 * Background thread that binds a server socket to one interface and echoes what a single client
 * sends. run calls init first, then loops every 30 ms. In each pass it either waits in accept or,
 * once a client is connected, reads the available bytes and writes them back prefixed with "OK =
 * ". stopTest clears m_running and closes the server socket, and run closes the client socket when
 * the loop ends.
 */
package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.comm.net.SocketConnection;
import eu.evverix.remotecontrol.ehc602.config.network.NetworkUtility;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EthTestServer extends Thread {

	private static final int STATUS_ACCEPT = 0;
	private static final int STATUS_CLIENT = 1;

	private boolean m_running = true;
	private ServerSocket m_serverSocket = null;
	private String m_iface = null;
	private int m_port = 0;
	/**
	 * Changes from STATUS_ACCEPT to STATUS_CLIENT on the first connection and never changes back,
	 * so later clients are not accepted.
	 */
	private int m_status = STATUS_ACCEPT;

	public EthTestServer( String iface, int port ) {
		m_iface = iface;
		m_port = port;
	}

	public void run() {

		SocketConnection socket = null;
		Socket c = null;
		init( m_iface, m_port );

		while ( m_running ) {

			switch ( m_status ) {
				case STATUS_ACCEPT: {
					Logger.log( "Server accept connections on port " + m_port );
					try {
						// Because init sets a 10 s timeout, accept throws after 10 s without a
						// client; the exception is logged and the next pass tries again.
						c = m_serverSocket.accept();
						if ( c != null ) {
							// Set read timeout to 5s
							c.setSoTimeout( 5000 );

							Logger.log( "New connection on port " + m_port + " from " + c.getRemoteSocketAddress() );
							socket = new SocketConnection( c );
							m_status = STATUS_CLIENT;
						}
					} catch ( Exception e ) {
						Logger.logException( e );
					}
					break;
				}
				case STATUS_CLIENT: {
					try {
						int availableLength = socket.available();
						// Reads only when bytes are already waiting. For example, "hello" is
						// answered with "OK = hello".
						if ( availableLength > 0 ) {
							byte[] b = new byte[availableLength];
							socket.read( b );
							String string = new String(b);
							Logger.log( "Received string: [" + string + "]" );

							// Echo message String
							socket.write( ("OK = " + string).getBytes());
						}
					} catch ( IOException ioe ) {
						Logger.log( "Socket error: " );
						Logger.logException( ioe );
					}
					break;
				}
			}

			try {
				Thread.sleep( 30 );
			} catch ( InterruptedException ie ) {
				// Just ignore exception..
			}
		}
		closeSockets( c );
	}

	public void stopTest() {
		m_running = false;
		closeSockets( null );
	}

	private void closeSockets( Socket c ) {
		try {
			if ( c != null ) {
				c.close();
			}
			c = null;
			if ( m_serverSocket != null ) {
				m_serverSocket.close();
			}
			m_serverSocket = null;
		} catch ( IOException ioe ) {
			Logger.logException( ioe );
		}
	}

	private void init( String iface, int port ) {

		try {
			// Make server socket only on specified interface
			InetAddress addr = InetAddress.getByName( NetworkUtility.getIpAddress(iface) );
			m_serverSocket = new ServerSocket( m_port, 16, addr );
			m_serverSocket.setSoTimeout( 10000 );
		} catch ( Exception e ) {
			Logger.log( "Error creating socket", 3 );
			Logger.logException( e );
			// Clearing m_running makes run skip the loop when the socket could not be created.
			m_running = false;
		}

	}

}
