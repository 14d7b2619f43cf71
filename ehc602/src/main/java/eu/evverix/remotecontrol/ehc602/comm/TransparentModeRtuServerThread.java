package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.comm.net.SocketConnection;

/**
 * Gestisce la modalita' transparent mode per il protocollo Modbus RTU.
 * Core gestionale in TransparentModeServerThread.
 *
 */

public class TransparentModeRtuServerThread extends TransparentModeServerThread {
	
	private static final String SERVICE_NAME = "Modbus RTU transparent";
	
	public TransparentModeRtuServerThread(String portName) {
		// "modbus_transparent" matches the service key the connection thread passes to the timeout
		// lookup.
		super(portName, "modbus_transparent", "modbus_rtu");
	}		
	
	/**
	 * One new thread per accepted connection. m_portName also keys its timeout configuration.
	 */
	protected void startConnectionThread(SocketConnection connection, Connection port) {
		// Gestisce la connessione (e il dialogo seriale)		
		new TransparentModeRtuConnectionThread(connection, port, m_portName).start();
	}

	public String getServiceName() {
		return SERVICE_NAME;
	}
}
