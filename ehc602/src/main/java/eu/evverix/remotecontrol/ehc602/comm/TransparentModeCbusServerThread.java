package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.comm.net.SocketConnection;

/**
 * Gestisce la modalita' transparent mode per il protocollo C-Bus.
 * Core gestionale in TransparentModeServerThread.
 *
 */

public class TransparentModeCbusServerThread extends TransparentModeServerThread {
	
	private static final String SERVICE_NAME = "C-Bus transparent";
	
	public TransparentModeCbusServerThread(String portName) {
		// "cbus_transparent" matches the service key the connection thread passes to the timeout
		// lookup.
		super(portName, "cbus_transparent", "cbus");
	}		
	
	/**
	 * One new thread per accepted connection. m_portName also keys its timeout configuration.
	 */
	protected void startConnectionThread(SocketConnection connection, Connection port) {
		// Gestisce la connessione (e il dialogo seriale)		
		new TransparentModeCbusConnectionThread(connection, port, m_portName).start();
	}

	public String getServiceName() {
		return SERVICE_NAME;
	}
}
