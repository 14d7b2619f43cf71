/*
 * Runs a discovery and forwarding bridge for radio concentrators. A nested UDP listener on port
 * 7553 answers a fixed discovery request with a reply that lists each radio sensor and radio
 * bridge concentrator known to the monitoring manager, each one advertised on TCP port 7554. The
 * outer thread accepts one TCP client at a time on 7554 and builds Modbus RTU masters over
 * whichever RS485 ports are configured. It suspends the monitoring thread and forwards each chunk
 * of received data to every master, writing back any replies. create() starts both threads once.
 */
package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.config.helpers.VirtualDevConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.devices.DeviceModels;
import eu.evverix.remotecontrol.ehc602.devices.PhysicalDevice;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class RadioConcentratorsDiscoveryThread extends Thread {
	
	private static final String MESSAGGIO_RICERCA_DISPOSITIVO = "CLIMATEL_ETHERNET_DEVICE_DISCOVERY";
	private static final String MESSAGGIO_RISPOSTA_DISPOSITIVO_RILEVATO = "CLIMATEL_ETHERNET_DEVICE_MOD_1_9";
	
	
	/**
	 * Set only by create(); once it is non-null, both listeners have already been started.
	 */
	private static RadioConcentratorsDiscoveryThread m_instance = null;
	
	// Avviato una sola volta: le porte 7553/7554 sono fisse e i thread non terminano
	public static void create() {		
		if (m_instance == null) {
			m_instance = new RadioConcentratorsDiscoveryThread();
			m_instance.start();
			
			DevicesSearchThread thr = m_instance.new DevicesSearchThread();
			thr.start();
		}
	}

	public void run() throws IllegalStateException {

		Socket socket = null;
		ServerSocket serverSocket = null;
		
		try {			
			// If this bind fails, run returns for good, and create() will not start the thread
			// again because m_instance is already set.
			serverSocket = new ServerSocket(7554);				
		}
		catch (Exception e) {
			Logger.log("Error creating socket: " + e.getMessage(), 4);
			return;
		}		
		
 		while (true) {
			try {
				Logger.log("Waiting on port 7554", 1);
				
				socket = serverSocket.accept();																				
				
				Logger.log("Opened socked on port 7554", 1);
				
				// Le porte RS485 sono riprese ad ogni connessione (il riavvio dei servizi le rilascia)
				Vector<ModbusMasterRtuProtocol> masterRtuProtocols = new Vector<ModbusMasterRtuProtocol>();
				// The list stays empty when neither rs485_1 nor rs485_2 is configured; incoming
				// data is then read and logged, but nothing is written back.
				ModbusMasterRtuProtocol masterRtuProtocol = null;
				
				Connection conn = VirtualDevConfigurationHelper.getPort("rs485_1");
				if (conn != null) {
					masterRtuProtocol = new ModbusMasterRtuProtocol(conn); 
					masterRtuProtocols.add(masterRtuProtocol);
				}				
				
				conn = VirtualDevConfigurationHelper.getPort("rs485_2");
				if (conn != null) {
					masterRtuProtocol = new ModbusMasterRtuProtocol(conn);
					masterRtuProtocols.add(masterRtuProtocol);
				}
				
				// Paired with resumeActivity in the finally block, which runs even when the
				// session ends with an exception.
				MonitoringThread.get().suspendActivity();
				
           		Logger.log("MonitoringThread is suspended", 1);								

				InputStream inputStream = socket.getInputStream();
				OutputStream outputStream = socket.getOutputStream();
				
				// Legge i dati ricevuti e li passa al protocollo				
				byte[] buffer = null;
				byte[] responsePacket = null;
				int lenBuffer = 0;
				// Idle time in milliseconds, reset on every read; 500 idle polls of 10 ms end the
				// session.
				int elapsed = 0;
				
				// Termina dopo 5 secondi senza dati ricevuti
				while(elapsed < 5000) {
					if((lenBuffer = inputStream.available()) > 0) {
						
						// Sized to available(), so bytes that arrive later are forwarded as a
						// separate chunk.
						buffer = new byte[lenBuffer];
						
						// Legge tutti i dati ricevuti e li mette
						// nel vettore
						inputStream.read(buffer);

						elapsed = 0;

						Logger.log("Received: " + (new String(buffer.length + "")), 0);
						Logger.log(ModbusProtocol.trace(buffer), 0);		
						
						for (int ind=0; ind < masterRtuProtocols.size(); ind++) {
							masterRtuProtocol = masterRtuProtocols.get(ind);
							// Send packet. L'oggetto MasterProtocol si occupa di ottenere la risposta dal dispositivo remoto e ritornarlo direttamente							
							responsePacket = masterRtuProtocol.sendAndRecv(buffer, 1000);
							if(responsePacket != null) {									
								outputStream.write(responsePacket);
							}
						}							
					}
					
					Thread.sleep(10);
					// Only sleep time is counted, not time spent in sendAndRecv, so the real idle
					// limit is 5 s or more.
					elapsed += 10;
				}				

				Logger.log("Disconnect", 1);
			}
			catch (Exception e) {
				Logger.logException(e);
			}
			finally {
				if (socket != null) {
					try {
						socket.close();
					}
					catch (IOException e) {
						Logger.logException(e);
					}
				}
				MonitoringThread.get().resumeActivity();
			}
		}
	}
	
	public class DevicesSearchThread extends Thread {

		DatagramSocket socket;
		
		public void run() {
			
			try {
				socket = new DatagramSocket(7553, InetAddress.getByName("0.0.0.0"));

				socket.setBroadcast(true);

				while (true) {
					// Allocated anew for each datagram; data past 15000 bytes is dropped.
					byte[] recvBuf = new byte[15000];
					DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
					socket.receive(packet);

					// The whole buffer is decoded, and trim() removes the trailing NUL bytes after
					// the datagram's length, so the equals check can match.
					String data = (new String(packet.getData())).trim();

					if (data != null) {
						Logger.log("Received discovery message: " + data);

						if (data.equals(MESSAGGIO_RICERCA_DISPOSITIVO)) {
							String msgRisposta = MESSAGGIO_RISPOSTA_DISPOSITIVO_RILEVATO;
							
							MonitoringManager monMgr = MonitoringManager.get();
							// If there is no manager, only the bare reply constant is sent.
							if (monMgr != null) {
								PhysicalDevice[] scs = monMgr.getDevicesList(DeviceModels.CATEGORY_RADIO_SENSOR_CONCENTRATOR);								
								if (scs != null) {
									for (PhysicalDevice sc: scs) {
										// Each entry has the form ";7554:<address>:<label>
										// #<address>". Concentrators at addresses 3 and 5 append
										// two such entries, in list order.
										msgRisposta += ";7554:" + sc.getAddress() + ":Concentratore sonde radio #" + sc.getAddress();
									}
								}
								
								PhysicalDevice[] bcs = monMgr.getDevicesList(DeviceModels.CATEGORY_RADIO_BRIDGE_CONCENTRATOR);								
								if (bcs != null) {
									for (PhysicalDevice bc: bcs) {
										msgRisposta += ";7554:" + bc.getAddress() + ":Concentratore bridge radio #" + bc.getAddress();
									}
								}								
							}
							
							Logger.log("Sending response to discovery message: " + msgRisposta);
							
							byte[] sendData = msgRisposta.getBytes();
	                        // The reply is sent to the sender's own address and source port.
	                        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, packet.getAddress(), packet.getPort());
	                        socket.send(sendPacket);
						}						
					}
				}								
			} catch (IOException e) {
				Logger.logException(e);
			}			
		}		
	}
}
