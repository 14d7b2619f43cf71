/*
 * Receives from the master connection either a queued alarm, a CBUS packet or an AT command line.
 * recvAlarm first hands out alarms that the inherited multi-packet loop queued, and only then
 * reads the connection. readFirstChunkOrAtCmd consumes two bytes and branches on them: readAtCmd
 * collects bytes up to the terminator, while readPartTwo completes the minimum CBUS packet, which
 * readPacketData then extends before the CRC check. The methods share one start time, so all reads
 * within a call come out of a single timeout budget. getSingleton and releaseSingleton manage one
 * shared instance.
 */
package eu.evverix.remotecontrol.ehc602.comm.cbus;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.io.IOException;

/***************************************************************************
 * Protocol cbus version with support for alarms 
 **************************************************************************/
public class CbusMasterProtocolForAlarms extends CbusMasterProtocol {

	/**
	 * isAtCmd compares the first two received bytes against these two values to tell an AT command
	 * from a CBUS packet.
	 */
	private static final byte AT_COMMAND_BYTE_1 = 65;
	private static final byte AT_COMMAND_BYTE_2 = 84;
	/**
	 * readAtCmd stops reading when this byte arrives and keeps it as the last byte of the returned
	 * array.
	 */
	private static final byte AT_COMMAND_TERMINATOR = 13;
	
	// Singleton instance
    private static CbusMasterProtocolForAlarms m_singleton = null;

    /***************************************************************************
     * Singleton - get instend.
     * @return CbusMasterProtocolForAlarms instance
     **************************************************************************/
    public static CbusMasterProtocolForAlarms getSingleton(Connection connection){
    	// The connection argument is used only when no instance exists yet; later calls return the
    	// first instance whatever connection they pass.
    	if( m_singleton == null )
    		m_singleton = new CbusMasterProtocolForAlarms(connection);

        return m_singleton;
    }
    
    /***************************************************************************
     * Set singleton to null to release resources
     **************************************************************************/
    public static void releaseSingleton(){
    	// Only drops the static reference and leaves the connection as it is; the next
    	// getSingleton call builds a new instance.
    	m_singleton = null;
    }
	
	/***************************************************************************
	 * Constructor
	 * @param connection
	 **************************************************************************/
	public CbusMasterProtocolForAlarms(Connection connection) {
		super(connection);
	}

	// alarm receive routine - stored alarms are returned first
	public byte[] recvAlarm(int timeoutMs) {
		
		synchronized (m_connection) {
	    	long start = SysTime.now();
	    	byte[] pkt = null;
	
	    	// Queued alarms are returned oldest first, one per call, before any byte is read, so
	    	// the connection is left untouched while the queue has entries.
	    	pkt = getStoredAlarm();
	    	if(pkt != null)
	    		return pkt;
	    	
	    	int pktMinSize = getRecvPacketMinSize();
	    	
	        // Read min packet - then read can be controlled
	        pkt = readFirstChunkOrAtCmd(pktMinSize, timeoutMs);
			
	        //calculate remaining time
	        int timeoutLeftMs=0;
	        long elapsed = SysTime.now() - start;
	        // Example: with timeoutMs 250 and a first read taking 100 ms, readPacketData gets 150
	        // ms; if the first read used the whole budget, it gets 0.
	        if (elapsed < timeoutMs)
	        	timeoutLeftMs = (int)(timeoutMs - elapsed);
	        
	        // Null here means no bytes were waiting or an I/O error occurred; unlike recv, this
	        // case is neither logged nor counted as a failure.
	        if (pkt!=null){
	        	// AT input bypasses the length, CRC and statistics handling and does not update
	        	// m_lastReceivedPacketTm, so it never delays waitToSend.
	        	if(isAtCmd(pkt)){
	        		Logger.log("Recv " + pkt.length + " bytes from " + m_connection.getPortName(), 0);
	                Logger.log("Data: " + trace(pkt), 0);
	                return pkt;
	        	}else if (pkt.length >= pktMinSize){
	        		byte[] fullPacket = readPacketData(pkt, timeoutLeftMs);
	        		
	            	// set time of last received packet
	                m_lastReceivedPacketTm=SysTime.now();
	                
	                // CRC
	                if (crcCheck(fullPacket)){
	                    Logger.log("Recv " + fullPacket.length + " bytes from " + m_connection.getPortName(), 0);
	                    Logger.log("Data: " + trace(fullPacket), 0);
	                    m_connection.getStats().addSuccess();
	                    return fullPacket;
	                }else{
	                    Logger.log("Recv " + fullPacket.length + " bytes from " + m_connection.getPortName() + " but CRC failed!", 3);
	                    Logger.log("Data: " + trace(fullPacket), 0);
	                    m_connection.getStats().addFailed(2);
	                }
	            }else{
	                Logger.log("Recv " + pkt.length + " bytes from " + m_connection.getPortName() + " packet too short!", 3);
	                Logger.log("Data: " + trace(pkt), 0);
	                m_connection.getStats().addFailed(2);
	                checkError(pkt);
	            }
	        } 
	        return null;
		}
	}
	
	/***************************************************************************
	 * Read characters from connection when prepared for receiving.
	 * Returns null at once when nothing is available.
	 * @param minSize Minimal packet size - dependent on protocol
	 * @param timeoutMs
	 * @return byte packet
	 **************************************************************************/
	protected byte[] readFirstChunkOrAtCmd(int minSize, long timeoutMs){
		long start = SysTime.now();
		
		do{
			try {
				do{
					int available = m_connection.available();
					// An empty buffer ends the call at once whatever the timeout, so recvAlarm
					// acts as a poll.
					if (available == 0){
						return null;
					}else if (available < 2){
						if (SysTime.now() - start > timeoutMs){
							byte[] incompletePacket = null;
							if (m_connection.available() > 0){
								incompletePacket = new byte[m_connection.available()];
								m_connection.read(incompletePacket);
								Logger.log("Incomplete packet, read length: " + incompletePacket.length);
							}
							return incompletePacket;
						}else{
							sleepMs(10);
						}
					}else{
						// read first two bytes
						byte[] eBytes = new byte[2];
						// The two bytes are consumed here, so both branches below receive them and
						// must prepend them to what they read next.
						m_connection.read(eBytes);
						
						if(CbusMasterProtocolForAlarms.isAtCmd(eBytes))
							return readAtCmd(eBytes, minSize, start, timeoutMs);
						else 
							return readPartTwo(eBytes, minSize, start, timeoutMs);
					}
				}while(true);
			} catch (IOException e) {
				// an I/O error is logged and treated as no data
				Logger.log("Read from " + m_connection.getPortName(), 4);
				Logger.logException(e);
				return null;
			}
		}while(true);
	}

	private byte[] readPartTwo(byte[] eBytes, int minSize, long start, long timeoutMs) throws IOException {
		byte[] completePacket=null;
		do{
			// Two bytes are already read, so with the minimum size of 5 this waits for 3 more.
			if (m_connection.available() >= minSize-2){
				// we got min packet - read it
				byte[] minPacket=new byte[minSize-2];
				m_connection.read(minPacket);

				// now combine
				completePacket = combine(eBytes, minPacket);	

				// we have full packet of min size - we cannot read any more data for sure -> no other packet could be in buffer ahead
				Logger.log("Read packet, length: " + completePacket.length);
				Logger.log("Data: " + trace(completePacket), 0);
				
				return completePacket;
			}
			if (SysTime.now() - start > timeoutMs)
				break;
			sleepMs(10);
		}while(true);
		
		// After the timeout, whatever is buffered is appended, which gives an array shorter than
		// the minimum; if nothing is buffered only the two leading bytes are returned.
		if (m_connection.available() > 0){
			byte[] minPacket=new byte[m_connection.available()];
			m_connection.read(minPacket);

			// now combine
			completePacket = combine(eBytes, minPacket);	

			Logger.log("Incomplete packet, read length: " + completePacket.length);
			Logger.log("Data: " + trace(completePacket), 0);
			
		}else
			completePacket = eBytes;
		return completePacket;
	}

	private byte[] readAtCmd(byte[] eBytes, int minSize, long start, long timeoutMs) throws IOException {
		byte[] completePacket;
		completePacket=eBytes;
		//read one by one, until termination byte arrives (that losely means end of command)
		do{
			// Bytes are read one at a time so that nothing past the terminator is consumed and a
			// following CBUS packet stays in the buffer.
			if(m_connection.available()<1){
				if (SysTime.now() - start > timeoutMs){
					if (m_connection.available() > 0){
						byte[] packetPart=new byte[m_connection.available()];
						m_connection.read(packetPart);
			
						// now combine
						completePacket = combine(completePacket, packetPart);	
						Logger.log("Incomplete packet, read length: " + completePacket.length);
						Logger.log("Data: " + trace(completePacket), 0);
						break;
					}else{
						break;
					}
				}else{
					sleepMs(10);
				}
			}else{
				byte[] nextLetter=new byte[1];
				m_connection.read(nextLetter);
				completePacket = combine(completePacket, nextLetter);
				if (nextLetter[0] == AT_COMMAND_TERMINATOR){
					Logger.log("Read packet, length: " + completePacket.length);
					Logger.log("Data: " + trace(completePacket), 0);
					break;
				}
			}
		}while(true);
		return completePacket;
	}
	
	/**
	 * Arrays shorter than two bytes never count as AT commands; longer ones are judged only by
	 * their first two bytes.
	 */
	public static boolean isAtCmd(byte[] bytes){
		if(bytes.length < 2)
			return false;
		
		if(bytes[0] == AT_COMMAND_BYTE_1 && bytes[1] == AT_COMMAND_BYTE_2)
			return true;
		
		return false;
	}
}
