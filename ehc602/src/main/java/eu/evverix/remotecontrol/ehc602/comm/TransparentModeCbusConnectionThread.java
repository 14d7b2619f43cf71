package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.comm.cbus.CbusMasterProtocol;
import eu.evverix.remotecontrol.ehc602.comm.cbus.CbusMasterProtocolForAlarms;
import eu.evverix.remotecontrol.ehc602.comm.cbus.CbusSlaveProtocol;

/**
 * Thread creato dal thread del server TCP quando c'e' la connessione;
 * fa il forwarding dei dati tra il master e lo slave.
 * 
 *
 */
public class TransparentModeCbusConnectionThread extends TransparentModeConnectionThread {
	
	public TransparentModeCbusConnectionThread(Connection connection, Connection port, String portConfiguration) {
		super(connection, port, portConfiguration, "cbus_transparent");
	}

	/**
	 * Obtained through getSingleton on the port instead of being built per connection, unlike the
	 * slave protocol.
	 */
	protected Protocol getMasterProtocol(Connection port) {
		return CbusMasterProtocolForAlarms.getSingleton(port);
	}
	
	protected Protocol getSlaveProtocol(Connection connection) {
		return new CbusSlaveProtocol(connection);
	}

	/**
	 * Short wait so run() regains control to check for disconnection and the idle timeout.
	 */
	protected byte[] getRequestPacket(Protocol protocol) {
		// Cerca il pacchetto
		// Timeout breve perche' e' un thread (verra' usato dopo il timeout per capire se l'utente si e' disconnesso)
		return protocol.recv(1000);
	}

	/**
	 * A null packet, from a multi-packet request or an unexpected protocol type, sends nothing
	 * back.
	 */
	protected void sendResponsePacket(Protocol protocol, byte[] packet) {
		if (packet != null)
			protocol.send(packet);
	}

	protected byte[] sendAndRecvToBus(Protocol protocol, byte[] packet, int timeout, Protocol slaveProtocol) throws Exception {
		if (protocol instanceof CbusMasterProtocol) {
			CbusMasterProtocol cbusProtocol = (CbusMasterProtocol)protocol;
			
			// slaveProtocol is handed to the multi-packet call, and null is returned so the caller
			// sends no reply of its own.
			if (cbusProtocol.isMultiPacketRequest(packet)) {
				// TODO: per la richiesta di monitoring ritorna piu' messaggi
				// PROBLEMA: cosa deve rispondere la seriale quando riceve il pacchetto?
				// devo per forza di cose fare accesso diretto alla seriale..
				cbusProtocol.sendAndRecvMultiPacket(packet, timeout, slaveProtocol);				
				return null;
			}
			else {				
				return cbusProtocol.sendAndRecv(packet, timeout); 
			}
		}
		
		// Any master protocol that is not a CbusMasterProtocol yields no reply.
		return null;
	}		
}
