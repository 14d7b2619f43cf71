package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.config.helpers.TransparentModeConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

/**
 * Serves one client. It reads a request on the slave side, forwards it on the bus and returns the
 * reply, until disconnect or idle timeout.
 */
public abstract class TransparentModeConnectionThread extends Thread {

	// Attende per un massimo 1 minuto per inattivita'
	private final int WAIT_DATA_MINUTES = 1;
	/**
	 * 1 * 60 = 60 seconds. It is compared against times reduced to seconds via SysTime.now() /
	 * 1000.
	 */
	private final long WAIT_DATA_TIMEOUT = WAIT_DATA_MINUTES * 60; // In secondi
	
	// Parametri di configurazione
	private Connection m_connection = null;
	private Connection m_port = null;
	private String m_portName = null;	
	private String m_service;
	
	// Indica il tempo dell'ultima ricezione (per la gestione del timeout)
	private long m_timeLastReceive = 0;
	
	public TransparentModeConnectionThread(Connection connection, Connection port, String portName, String service) {
		m_connection = connection;
		m_port = port;
		m_portName = portName;		
		m_service = service;
	}		
	
	public void run() {
		
		Logger.log("Thread [" + this.getId() + "] started for " + m_connection.getPortName());
		
		Protocol connProtocol = getSlaveProtocol(m_connection);		
		Protocol portProtocol = getMasterProtocol(m_port);
			
		// Poi verra' ricalcolato in caso di ricezione dati
		// Va gestito il caso che l'utente non si sconnette
		m_timeLastReceive = SysTime.now() / 1000;
		
		while(m_connection.connected()) {		
					
			byte[] frameReceived = getRequestPacket(connProtocol);
			
			if (frameReceived != null) {
				
				// Ricevuti dati, aggiorna il tempo di ricezione
				m_timeLastReceive = SysTime.now() / 1000;
				
				// Exceptions are only logged. The loop goes on with the next request.
				try {
					// Attende per i nuovi dati
					byte[] frameResponse = sendAndRecvToBus(portProtocol, frameReceived, TransparentModeConfigurationHelper.getTimeout(m_portName, m_service), connProtocol);
												
					// Invia i dati ricevuti dal bus
					sendResponsePacket(connProtocol, frameResponse);
				} catch (Exception e) {								
					Logger.logException(e);
				}
			}
			else {
				// The comparison is strict, so the thread ends only after more than 60 whole
				// seconds without a frame. The check runs on every empty receive.
				if (SysTime.now() / 1000 - m_timeLastReceive > WAIT_DATA_TIMEOUT) {
					Logger.log("Thread [" + this.getId() + "] Timeout waiting data from " + m_connection.getPortName());
					break;
				}				
			}
		}			
		
		Logger.log("Thread [" + this.getId() + "] terminated for " + m_connection.getPortName());
	}			

	protected abstract Protocol getSlaveProtocol(Connection port);
	
	protected abstract Protocol getMasterProtocol(Connection port);
	
	protected abstract byte[] getRequestPacket(Protocol protocol);
	
	protected abstract void sendResponsePacket(Protocol protocol, byte[] packet);
	
	protected abstract byte[] sendAndRecvToBus(Protocol protocol, byte[] packet, int timeout, Protocol slaveProtocol) throws Exception;	
}
