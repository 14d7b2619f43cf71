package eu.evverix.remotecontrol.ehc602.comm.cbus;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.comm.net.SocketConnection;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/*******************************************************************************
 * Protocol for CBUS messages used by Master. 
 ******************************************************************************/
public class CbusMasterProtocol extends CbusProtocol {

	protected static final long CBUS_STD_TIMEOUT_MS = 250;
	protected static final int PKT_RECV_MIN_SIZE_MASTERCBUS = 5;
	/**
	 * Index 3 holds the byte count after it: 2 (register byte counted by the builders plus
	 * command) plus data length. A read command built by createReadCommand therefore carries 2
	 * there.
	 */
	protected static final int PKT_POS_LENGHT_MASTERCBUS=3;	// packet lenght is "embedded" in packet in master cbus messages
	protected static final int PKT_POS_CMD_MASTERCBUS=4;	// Position and type of command
	
	private static final byte MULTI_PACKET_REQUEST = (byte)0xb8;			// packet used as multipacket request
	private static final byte END_MULTI_PACKET_REQUEST = (byte)0xbc;		// End of multipacket request
	private static final byte ALARM_OPCODE = (byte)0xb0;
	
	protected long m_lastReceivedPacketTm=0;
	protected List<byte[]> m_storedAlarms=null;					// Stored alarms queue

	/***************************************************************************
	 * Constructor
	 * @param connection
	 **************************************************************************/
	public CbusMasterProtocol(Connection connection) {
		super(connection, 0, 1);
		m_storedAlarms=new ArrayList<byte[]>();
	}
	
	@Override
	protected int getRecvPacketMinSize() {
		return PKT_RECV_MIN_SIZE_MASTERCBUS;
	}
	
	// Master CBUS protocol
	@Override
	protected int computeRecvPacketLength(byte[] minBytePacket) {
		int packetLenght;
		// Both branches compute the same value, so the low bit of the command byte does not change
		// the result. Example: length byte 2 gives 2 + 4 = 6, which matches the 6-byte packet of
		// createReadCommand. The length byte is signed, so values above 127 give a negative
		// length.
		if((minBytePacket[PKT_POS_CMD_MASTERCBUS]%2) == 0)
			// not multi-packet
			packetLenght=minBytePacket[PKT_POS_LENGHT_MASTERCBUS] + PKT_POS_CMD_MASTERCBUS;
		else
			// multi-packet
			packetLenght=minBytePacket[PKT_POS_LENGHT_MASTERCBUS] + PKT_POS_CMD_MASTERCBUS;
		Logger.log("Packet length: " + packetLenght);
		return packetLenght;
	}

	/***************************************************************************
	 * Release communication
	 **************************************************************************/
	public void release() {
		if(m_connection instanceof SocketConnection)
			m_connection.close();
	}
    
	/***************************************************************************
	 * Returns raw bytes of complete packett (w/o any conversions)
	 * @param timeoutMs
	 * @return byte array
	 **************************************************************************/
	@Override
    public byte[] recv(int timeoutMs) {
    	byte[] pkt = null;
		int pktMinSize = 0;
		int timeoutLeftMs=0;
    	// The whole read runs under the connection lock so a concurrent sendAndRecv cannot
    	// interleave bytes on the same connection.
    	synchronized (m_connection) {
	    	long start = SysTime.now();
	    	pktMinSize = getRecvPacketMinSize();
	
	        // Read min packet - then read can be controlled
	        pkt = readChunk(pktMinSize, timeoutMs);
	        
	        //calculate remaining time
	        long elapsed = SysTime.now() - start;
	        // timeoutLeftMs stays 0 when the first chunk used up the whole budget, so
	        // readPacketData gets no extra wait.
	        if (elapsed < timeoutMs)
	        	timeoutLeftMs = (int)(timeoutMs - elapsed);
        
	        if (pkt!=null){
	            if (pkt.length >= pktMinSize){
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
	        } else {
	            Logger.log("Recv timeout!", 3);
	            m_connection.getStats().addFailed(1);
	        }
	        
	        return null;
		}
    }
	
	/***************************************************************************
	 *  Open connection
	 **************************************************************************/
	@Override
	public void open() {
		if(m_connection instanceof SocketConnection){
			// reconnect to socket - if connection was closed after release()
			try {
				((SocketConnection)m_connection).connect();				
			} catch (Exception e) {
				Logger.log("Reconnect failed!", 3);
				Logger.logException(e);
			}
		}
	}
	
	/***************************************************************************
	 *  Close connection
	 **************************************************************************/
	@Override
	public void close() {
		if(m_connection instanceof SocketConnection)
			m_connection.close();
	}
	
	/***************************************************************************
	 * Send raw packet (w/o any conversions) and receive reply 
	 * @param send
	 * @param timeoutMs
	 * @return received packet or null
	 **************************************************************************/
	@Override
	public byte[] sendAndRecv(byte[] send, int timeoutMs) {
		byte[] packetRecv = null;
		synchronized (m_connection) {
			// Order matters: wait for the inter-packet gap, drop stale bytes, then send, so the
			// reply read next belongs to this request.
			waitToSend();
			clearRecvBuffer();
	
	    	send(send);
	        
	        packetRecv = recv(timeoutMs);
		}
		
		return packetRecv;
	}

	/*
	 * Sends request and checks received packets in the answer	
	 */
	public void sendAndRecvMultiPacket(byte[] request, int timeoutMs, Protocol proto) {
		synchronized(m_connection) {
			Logger.log("Multi packet request");
			waitToSend();
			clearRecvBuffer();
			// The requested opcodes are taken from the request itself, starting at the command
			// byte and excluding the trailing CRC.
			byte[] packetOpCodes = getMultiPacketOpCodes(request); 
			for(int i=0;i<packetOpCodes.length;i++)
				Logger.log("OPcode to recv: " + packetOpCodes[i]);
				
	    	send(request);
	    	boolean endOfTransmission = false;
	    	while(endOfTransmission == false) {
	    		byte[] receivedPacket = recv(timeoutMs);
	    		// A timeout ends the exchange without an end packet; the caller gets no separate
	    		// signal of this.
	    		if(receivedPacket==null)	// timeout waiting for answer
	    		{
	    			Logger.log("null packet received!");
	    			break;
	    		}
	    		if(endOfMultiPacket(receivedPacket))
	    		{
	    			// end packet is still forwarded, then the loop ends
	    			endOfTransmission = true;
	    		}
	    		else if(checkMultiPacketOpCode(receivedPacket, packetOpCodes) == false)
	    		{
	    			// Alarms arriving in the middle of a multi-packet answer are queued for
	    			// recvAlarm instead of being forwarded; any other unexpected opcode is logged
	    			// and still forwarded.
	    			if(isAlarm(receivedPacket))
	    			{
	    				Logger.log("Alarm received!");
	    				storeAlarm(receivedPacket);
	    				continue;
	    			}
	    			Logger.log("OpCode not found!");
	    		}
	    		// Every accepted packet, including the end packet, is passed to proto before the
	    		// loop checks for the end.
	    		proto.send(receivedPacket);
	    	}
		}
	}
	
	protected boolean isAlarm(byte[] packet)
	{
		// The packet must be at least 5 bytes long; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		if(packet[PKT_POS_CMD_MASTERCBUS] == ALARM_OPCODE)
			return true;
		return false;
	}
	
	protected void storeAlarm(byte[] packet)
	{
		m_storedAlarms.add(packet);
	}
	
	protected byte[] getStoredAlarm()
	{
		byte[] retVal = null;
		// Alarms are returned in arrival order (FIFO); null means the queue is empty.
		if(m_storedAlarms.size() > 0)
		{
			ListIterator<byte[]> iter = m_storedAlarms.listIterator();
			retVal = iter.next();
			iter.remove();
		}

		return retVal;
	}	
	
	// wait before sending the next packet to master procesor
	private void waitToSend() {
		// wait at least CBUS_STD_TIMEOUT_MS from previous recv
		long elapseFromLastSend = SysTime.now() - m_lastReceivedPacketTm;
		// Example: a reply received 100 ms ago causes a sleep of 150 ms before the next send. The
		// gap is measured from the last reply, not from the last send.
		if (elapseFromLastSend < CBUS_STD_TIMEOUT_MS){
			sleepMs(CBUS_STD_TIMEOUT_MS-elapseFromLastSend);
		}
	}
	/***************************************************************************
	 * Send raw packet (w/o any conversions) without reception 
	 * @param request
	 **************************************************************************/
	public void sendOnly(byte[] request) {
		synchronized (m_connection) {
			waitToSend();
			clearRecvBuffer();
	
			send(request);
		}
	}

	// check whether packet is a multi-packet request
	public boolean isMultiPacketRequest(byte[] packet) {
		return packet[PKT_POS_CMD_MASTERCBUS] == MULTI_PACKET_REQUEST;
	}

	// get requested opcodes
	public byte [] getMultiPacketOpCodes(byte[] packet)
	{
		int packetTrailingSize = 1; 
		// Example: a 9-byte request gives 9 - 4 - 1 = 4 opcodes, at indexes 4 to 7. The first one
		// is the multi-packet request code itself.
		int opcodeLen = packet.length-PKT_POS_CMD_MASTERCBUS-packetTrailingSize;
		byte [] opCodes = new byte[opcodeLen];
		for(int i=0;i<opcodeLen;i++)
			opCodes[i] = packet[PKT_POS_CMD_MASTERCBUS+i];
		return opCodes;
	}
	
	public boolean checkMultiPacketOpCode(byte[] packet, byte [] requestedOpcodes)
	{
		boolean retVal = false;
		Logger.log("Checking opcode: " + packet[PKT_POS_CMD_MASTERCBUS]);
		// cycle through all requested opcodes
		for(int i=0;i<requestedOpcodes.length;i++)
		{
			if(packet[PKT_POS_CMD_MASTERCBUS] == requestedOpcodes[i]) {
				retVal = true;
				break;
			}
		}
		return retVal;
	}
	
	public boolean endOfMultiPacket(byte[] packet)
	{
		if(packet[PKT_POS_CMD_MASTERCBUS] == END_MULTI_PACKET_REQUEST)
			return true;
		return false;
	}
	
	protected void checkError(byte[] send) {
		if (send[0]!=(byte)0xB1){
			Logger.log("Recv error the first byte isn't 0xB1", 3);
		}
	}
	
	
	// Transform byte received in a packet to -> into a "real command / output"
	@Override
	public byte[] parse(byte[] pkt) {
		// tansform to bytes and remove Stx + Addr + Register + Len + Command
		if (pkt!=null && pkt.length>=5){
			// Drops the five header bytes. The CRC stays at the end of the result because nothing
			// removes it.
			byte[] res = new byte[pkt.length-5];
			for (int i=0; i<res.length; i++){
				// The mask has no effect because the cast back to byte restores the same value.
				res[i]=(byte)(pkt[i+5] & 0xFF); 
			}
			return res;
		}else{
			return null;
		}
	}
	
	// *****************************************************************************************
	// 					Creation of packets for external Master CBUS messages 
	// *****************************************************************************************
	/***************************************************************************
	 * Handle auto ID register memory
	 * @param device_address - address of device
	 * @param register - register to be accessed
	 * @return packet for sending
	 **************************************************************************/
	public byte[] createAutoIdCommand(int device_address, int register) throws Exception {
		// Builds an ordinary read packet with command 0x80.
		return(createReadCommand(device_address, register, (byte)0x80));
	}
    
	/***************************************************************************
	 * Handle register memory - Write command
	 * @param device_address - address of device
	 * @param register - register to be accessed
	 * @param command - command
	 * @param reg_data - data to write
	 * @return packet for sending
	 **************************************************************************/
	public byte[] createExtWriteCommand(int device_address, int register, byte command, byte[] reg_data) {
		return(createWriteCommand(device_address, register, command, reg_data));
	}
	
	/***************************************************************************
	 * Handle register memory - Write command - broadcast
	 * @param device_address - address of device
	 * @param register - register to be accessed
	 * @param command - command
	 * @param reg_data - data to write
	 * @return packet for sending
	 **************************************************************************/
	public byte[] createExtWriteBroadcastCommand(int device_address, int register, byte command, byte[] reg_data) {
		return(createWriteBroadcastCommand(device_address, register, command, reg_data));
	}

	/***************************************************************************
	 * Handle register memory - external command - read
	 * @param device_address - address of device
	 * @param register - register to be accessed
	 * @param command - command
	 * @return packet for sending
	 **************************************************************************/
	public byte[] createExtReadCommand(int device_address, int register, byte command) {
		return(createReadCommand(device_address, register, command));
	}
	
	// creation of packets for reading data from Master
	/***************************************************************************
	 * Create read command - message with data being sent back from each slave
	 * @param device_address
	 * @param register
	 * @param command
	 * @return
	 **************************************************************************/
	protected byte[] createReadCommand(int device_address, int register, byte command) {
		// packet size = 5 bytes + CRC
		byte[] packet = new byte[6];
		packet[0] = (byte)0xB1; 							// STX global / servce group
		packet[1] = (byte)(device_address & 0xff); 			// Address of slave
		packet[2] = (byte)(register & 0xff);
		packet[3] = 2;
		packet[4] = command; 								// command CBU_CMD_xxx 
		
		// add CRC
		addCrc(packet);
		
		return packet;
	}
	
	/***************************************************************************
	 * Create write command
	 * @param device_address
	 * @param register
	 * @param command
	 * @param reg_data
	 * @return
	 **************************************************************************/
	protected byte[] createWriteCommand(int device_address, int register, byte command, byte[] reg_data) {
		// packet size = 5 bytes + data length + CRC
		byte[] packet = new byte[6+reg_data.length];
		packet[0] = (byte)0xB1;        	// Stx + command (command follows data and it is at beginning, when parsing byte array)
		packet[1] = (byte)(device_address & 0xff); 		// Address of slave
		packet[2] = (byte)(register & 0xff);
		packet[3] = (byte)(2+reg_data.length);
		packet[4] = command;
		for(int i=0;i<reg_data.length;i++)
			packet[i+5] = reg_data[i];    
		
		// add CRC
		addCrc(packet);
		
		return packet;
	}

	/***************************************************************************
	 * Create write broadcast command
	 * @param device_address
	 * @param register
	 * @param command
	 * @param reg_data
	 * @return
	 **************************************************************************/
	protected byte[] createWriteBroadcastCommand(int device_address, int register, byte command, byte[] reg_data) {
		// packet size = 5 bytes + data length + CRC
		byte[] packet = new byte[6+reg_data.length];
		packet[0] = (byte)0xB2;        	// Stx + command (command follows data and it is at beginning, when parsing byte array)
		packet[1] = (byte)(device_address & 0xff); 		// Address of slave
		packet[2] = (byte)(register & 0xff);
		packet[3] = (byte)(2+reg_data.length);
		packet[4] = command;
		for(int i=0;i<reg_data.length;i++)
			packet[i+5] = reg_data[i];    
		
		// add CRC
		addCrc(packet);
		
		return packet;
	}
			
	// add data and write mask
	public byte[] addDataWriteCommand(byte[] writePacket, byte[] data, int dataPos) {
		if(data!=null) {
			// add data to packet
			for(int i=0;i<data.length;i++)
				writePacket[dataPos+i] = data[i];
			// fill rest with mask value
			byte maskValue = getMaskByte(writePacket);
			// Data is written from dataPos onward, and every other payload byte between index 5
			// and the CRC is set to the mask byte. The CRC is recomputed last because the payload
			// changed.
			if(writePacket.length > 0) {
				// mask out words that are not filled with data
				for(int i=5;i<writePacket.length-1;i++)	// -1 is for CRC
				{
					if((i < dataPos) || (i >= dataPos + data.length))
						writePacket[i] = maskValue;
				}
			}
		} else {
			// fill packet with one mask (used for read data)
			byte maskValue = getMaskByte(writePacket);
			// With no data, the entire payload is set to the mask byte.
			for(int i=5;i<writePacket.length-1;i++)	// -1 is for CRC
			{
				writePacket[i] = maskValue;
			}
		}
		// recalculate CRC
		return addCrc(writePacket);
	}

	/* mask byte search, starting at 0xFF
	 * */
	protected byte getMaskByte(byte[] writePacket)
	{
		// pos in packet
		int PKT_CHAR_START_POS = 5;
		// Indexes are held as bytes, so this only works for packets of at most 128 bytes.
		byte PKT_CHAR_END_POS = (byte)(writePacket.length-1);
		byte maskValue;
		// maskValue starts at -1 and the condition maskValue > 0 is false straight away, so the
		// loop body never runs and 0xFF is always returned.
		for(maskValue=-1; maskValue > 0; maskValue--) { // char cycle
			byte charPos=(byte)PKT_CHAR_START_POS;
			for(;charPos < PKT_CHAR_END_POS && writePacket[charPos] != maskValue;charPos++) { // packet cycle
			}
			if(charPos == PKT_CHAR_END_POS)	// end of packet
				break;
		}
		return maskValue;
	}
}
