package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.comm.net.SocketConnection;
import eu.evverix.remotecontrol.ehc602.config.helpers.TransparentModeConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Questa classe supporta la modalita' transparent mode per i server TCP.
 * 
 *
 */
public abstract class TransparentModeServerThread extends Thread implements Service {
	
	protected String m_portName = null;
	protected String m_service = null;
	protected String m_protocol = null;
	
	// Connessione alla seriale (riutilizzata)
	protected Connection m_connection = null;	
	
	private boolean m_running = true;	
	private boolean m_error = false;
	
	private ServerSocket m_serverSocket = null;
	
	public TransparentModeServerThread(String portName, String service, String protocol) {
		m_portName = portName;
		m_service = service;		
		m_protocol = protocol;
	}

	/**
	 * Each pass acquires the serial port and serves until server() returns. The thread ends when
	 * the port cannot be acquired or stopService() is called. It also ends when the configured
	 * address or port changes, or the server socket could not be created.
	 */
	public void run() {

		// Acquisisce la porta e avvia il server; termina se la porta e' indisponibile o in caso di errore
		while(m_running && !m_error) {
			
			m_connection = TransparentModeConfigurationHelper.getPort(m_portName, m_service);
			if (m_connection != null && !m_error) {
				server();
			}
			else
				m_running = false;
		}
	}
	
	public void server() {
		
		Logger.log("Transparent mode server started for port: " + m_portName + " service: " + m_service);
		
    	String ipAddress = getAddress();
    	int ipPort = getPort();
    	
		// ipPort -1 means no usable port is configured.
		if (ipAddress != null && ipPort != -1) {
    	
			Socket socket = null;
	    	
			try {
				// "all" binds every interface. Any other value binds only that address, with a
				// backlog of 16.
				if (ipAddress.equals("all"))
					m_serverSocket = new ServerSocket(ipPort);
				else {
					InetAddress iAddress = InetAddress.getByName(ipAddress);
					m_serverSocket = new ServerSocket(ipPort, 16 /* backlog */, iAddress);
				}
										
				// Controlla periodicamente se e' cmabiata la porta o indirizzo ip con timeout 10 secondi (per task di riconfiguraizone periodico)
				m_serverSocket.setSoTimeout(10000);
				
				Logger.log("Server accept connections on port " + ipPort);
				
				while(m_running) {
					try {
						socket = m_serverSocket.accept();
						
						// Imposta timeout di 5 secondi per l'inattivita'
						socket.setSoTimeout(5000);
						
						Logger.log("New connection on port " + ipPort + " from " + socket.getRemoteSocketAddress());
										
						// Gestisce la connessione
						startConnectionThread(new SocketConnection(socket), m_connection);
					}
					catch (SocketTimeoutException  e) {
						// Verifica se la porta e' cambiata
						m_running = (getPort() == ipPort && getAddress().equals(ipAddress));
						if (!m_running)
							break;
					} 
				}				
			} catch (IOException e) {				
				Logger.logException(e);
				// Server socket non creato (es. porta gia' in uso): termina invece di riprovare
				if (m_serverSocket == null)
					m_error = true;
			}
			
			// Chiude prima la connessione al dispositivo
			// Il thread connectionThread puo' ancora riscrivere dati alla seriale, ma per questioni di semplicita' la chiudo
			m_connection.close();

			// Chiude il server socket
			if (m_serverSocket != null) {
				try {
					m_serverSocket.close();
					m_serverSocket = null;
				} catch (IOException e1) {
					Logger.logException(e1);
				}
			}
			
			// Rilascia la seriale
			TransparentModeConfigurationHelper.releasePort(m_portName);
			
			Logger.log("Transparent mode server for port: " + m_portName + " service: " + m_service + " exiting");
		}
		else {			
			Logger.log("Invalid IP address or port for transparent mode service", 3);
			m_error = true;
		}
	}	
	
	/**
	 * Closing the server socket makes a blocked accept() throw at once instead of waiting out the
	 * 10 second timeout.
	 */
	public void stopService() {
		m_running = false;
		
		try {
			if (m_serverSocket != null) {
				m_serverSocket.close();
				m_serverSocket = null;
			}
		} catch (IOException e) {
			Logger.logException(e);
		}
	}	
				
	protected String getAddress() {
		return TransparentModeConfigurationHelper.getIpAddress(m_portName, m_protocol, m_service);        
    } 
				
    protected int getPort() {
    	return TransparentModeConfigurationHelper.getIpPort(m_portName, m_protocol, m_service);
	}
    
    /**
     * Every client connection is handed the same serial Connection.
     */
    protected abstract void startConnectionThread(SocketConnection connection, Connection port);
       
	private void sleepMs(long millis) {
		try {
			Thread.sleep(millis);
		}
		catch(InterruptedException e) {
		}
	}
}
