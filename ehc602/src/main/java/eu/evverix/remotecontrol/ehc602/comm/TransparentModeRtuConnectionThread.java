package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusSlaveRtuProtocol;

/**
 * Thread creato dal thread del server TCP quando c'e' la connessione;
 * fa il forwarding dei dati tra il master e lo slave.
 * 
 *
 */
public class TransparentModeRtuConnectionThread extends TransparentModeConnectionThread {
	
	public TransparentModeRtuConnectionThread(Connection connection, Connection port, String portConfiguration) {
		super(connection, port, portConfiguration, "modbus_transparent");
	}

	protected Protocol getMasterProtocol(Connection port) {
		// A new master protocol is created for each connection thread, unlike the C-Bus variant.
		return new ModbusMasterRtuProtocol(port);
	}
	
	protected Protocol getSlaveProtocol(Connection connection) {
		return new ModbusSlaveRtuProtocol(connection, null);
	}

	/**
	 * Short wait so run() regains control to check for disconnection and the idle timeout.
	 */
	protected byte[] getRequestPacket(Protocol protocol) {
		// Cerca il pacchetto
		// Timeout breve perche' e' un thread (verra' usato dopo il timeout per capire se l'utente si e' disconnesso)
		return protocol.recv(1000);
	}

	protected void sendResponsePacket(Protocol protocol, byte[] packet) {
		if (packet != null)
			protocol.send(packet);
	}

	/**
	 * Only ModbusMasterRtuProtocol is forwarded. Any other type returns null, and no reply is
	 * sent.
	 */
	protected byte[] sendAndRecvToBus(Protocol protocol, byte[] packet, int timeout, Protocol slaveProtocol) throws Exception {
		if (protocol instanceof ModbusMasterRtuProtocol) {
			ModbusMasterRtuProtocol rtuProtocol = (ModbusMasterRtuProtocol)protocol;
			
			return rtuProtocol.sendAndRecv(packet, timeout); 
		}
		
		return null;
	}		
}
