/*
 * Talks Modbus RTU, through the parent's port, to a radio bridge concentrator, and keeps a table
 * of Bridge objects keyed by bridge address. readData first reads 36 global registers, with up to
 * three attempts; these set the slave address, product data, frequency, serial number and highest
 * bridge address. scanForBridges then uses that highest address to fetch each bridge's 16 input
 * and 16 non-volatile registers in blocks of six bridges. sendToRemoteDevice relays a command
 * through one bridge by writing the payload and a control block, polling a status register and
 * reading the answer back. Each entry point first forces a serial link to 38400 baud, and each
 * register read or write pauses 100 ms afterwards.
 */
package eu.evverix.remotecontrol.ehc602.devices.radio;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.comm.serial.SerialConnection;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.PhysicalDevice;
import eu.evverix.remotecontrol.ehc602.devices.RadioDeviceInterface;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.UUID;

public class BridgeConcentrator extends PhysicalDevice implements RadioDeviceInterface {
	public static final int CONC_BRIDGE_DEFAULT_SLAVE_ADDRESS = 83;

	private static final int CONC_BRIDGE_BAUD_RATE = 38400;
	private static final int CONC_BRIDGE_TIMEOUT_MS = 500;
	/**
	 * All 36 registers are read in one request; parseGlobalRegs uses indexes up to 30.
	 */
	private static final int NUM_GLOBAL_REGISTERS = 0x0024;

	/**
	 * These are values of the low three bits of status register 268, which sendToRemoteDevice
	 * polls; any other value keeps the poll waiting.
	 */
	private static final int CMD_STATUS_SERVICE_DISABLED = 0x00;
	private static final int CMD_STATUS_READY_TO_TRANSMIT = 0x01;
	private static final int CMD_STATUS_TRANSMITTED = 0x02;
	private static final int CMD_STATUS_ANSWER_RECEIVED = 0x03;
	private static final int CMD_STATUS_NO_ANSWER_RECEIVED = 0x04;
	
	/**
	 * These are the outcomes sendToRemoteDevice settles on after polling; each maps to a Bridge
	 * transmission call and an exception.
	 */
	private static final int REMOTE_COMM_OK = 0;
	private static final int REMOTE_COMM_BRIDGE_NOT_RESPONDING = 1;
	private static final int REMOTE_COMM_DEVICE_NOT_RESPONDING = 2;

	/**
	 * Keys are bridge addresses starting at 1, the same number passed as bridgeAddr to
	 * sendToRemoteDevice.
	 */
	private HashMap<Integer, Bridge> m_bridgeTable;
	private int m_bridgeCategory;
	private int m_productModel;
	private int m_productVersion;
	private int m_rssiWanted;
	private double m_frequency;
	/**
	 * This is set from global register 30; scanForBridges treats every address from 1 to this
	 * value as present.
	 */
	private int m_lastBridge;
	private SSN m_ssn;
	
	public BridgeConcentrator(int address, UUID uuid, String description, BaseDevice parent) {
		super(address, uuid, "brgc", "brg868c", 0, 0, description, parent);

		m_ssn = new SSN();
		m_bridgeTable = new HashMap<Integer, Bridge>();
		// The constructor reads the hardware at once, so the parent's port should already be set;
		// a failure is only reported and logged, leaving the parsed fields at zero and m_address
		// as given.
		readGlobalRegisters();
	}

	public void addBridge(Bridge bridge) {
		m_bridgeTable.put(bridge.getAddress(), bridge);
	}

	public void removeBridge(Bridge bridge) {
		m_bridgeTable.remove(bridge.getAddress());
	}

	@Override
	public boolean readData(boolean slow) {
		boolean retVal;

		Logger.log("Read global registers");

		retVal = readGlobalRegisters();

		// The scan size comes from m_lastBridge, which only a successful global read sets.
		if (retVal) {
			scanForBridges();
		}

		return retVal;
	}
	
	public boolean readGlobalRegisters() {
		int[] inputRegs;
		boolean retVal = false;
		int retries = 3;	//TODO add numofretries in dialog options
		
		// Each attempt repeats beginRead and baud setup; the first one that parses stops the loop,
		// and false comes back only after three reported failures.
		for (int i = 0; i < retries; i++) {
			try {
				beginRead(false);
				setBaudrate();
				inputRegs = readInputRegisters(0, NUM_GLOBAL_REGISTERS);
				validateDataRead();
				parseGlobalRegs(inputRegs);
				Logger.log("Read global registers OK");
				retVal = true;
				break;
			} catch(Exception e) {
				errorDetected(getErrorCode(), e.getMessage());
				Logger.log("Exception reading bridge conc. data", 4);
				Logger.logException(e);
			}
		}
				
		return retVal;
	}
	
	/**
	 * The connection's last error goes through decodeConnectionError; any exception on the way,
	 * such as a missing port, yields 3.
	 */
	private int getErrorCode() {
		try {
			return decodeConnectionError(getProtocol().getConnection().getStats().getLastError());
		} catch (Exception e) {
			return 3; 
		}
	}

	/**
	 * The returned map holds only bridges that were not yet in m_bridgeTable, keyed by address; it
	 * does not add them to the table, and known bridges are refreshed in place.
	 */
	public TreeMap<Integer, Bridge> scanForBridges() {
		int blockSize = 6;
		int numBlocks;
		TreeMap<Integer, Bridge> inverseMap = new TreeMap<Integer, Bridge>();

		try {
			setBaudrate();
			// This is ceiling division: m_lastBridge 14 gives 2 full blocks plus 1 for the
			// remainder of 2, so 3 blocks of 6, 6 and 2 bridges.
			numBlocks = m_lastBridge / blockSize;
			if (m_lastBridge % blockSize > 0) {
				numBlocks++;
			}
			int cur_bridge = 0;
			int start = 0;
			if (numBlocks > 0) {
				beginRead(false);
				for (int i = 0; i < numBlocks; i++) {
					int num_bridges = m_lastBridge - cur_bridge;
					if (num_bridges > blockSize)
						num_bridges = blockSize;
					// Each bridge takes 16 registers in the input area at 2000 and in the
					// non-volatile area at 12000. In the 14-bridge example the third block reads
					// 32 registers from 2192 and 12192.
					int[] input_regs = readInputRegisters(2000 + start, 16 * num_bridges);
					int[] non_volatile_regs = readInputRegisters(12000 + start, 16 * num_bridges);
					for (int j = 0; j < num_bridges; j++) {
						// Addresses start at 1; block 2, slot 1 gives address 14.
						int address = i * blockSize + j + 1;
						Logger.log("Found bridge id = " + address + " for concentrator " + m_address);
						Bridge bridge;
						if ((bridge = m_bridgeTable.get(address)) == null) {
							Logger.log("New bridge found: " + address);
							UUID key = UUID.randomUUID();
							String descr = Messages.getDynamicString("RADIO.Bridge", address);
							bridge = new Bridge(key, address, descr, this);
							inverseMap.put(address, bridge);
						}
						int start_conc = j * 16;
						int end_conc = start_conc + 16;
						int[] tempReg = Arrays.copyOfRange(input_regs, start_conc, end_conc);
						int[] nvStartReg = Arrays.copyOfRange(non_volatile_regs, start_conc, end_conc);
						bridge.parseExtendedRegs(tempReg);
						bridge.parseNonVolatileRegs(nvStartReg);
					}
					start = start + 16 * num_bridges;
					cur_bridge = cur_bridge + num_bridges;
				}
				
				// Reads are validated only after all blocks. An exception midway skips this and
				// returns whatever new bridges were collected; zero blocks reads nothing and
				// returns an empty map.
				validateDataRead();
			}
		} catch (Exception e) {
			errorDetected(getErrorCode(), e.getMessage());
			Logger.log("Exception reading bridge conc. data", 4);
			Logger.logException(e);
		}
		
		return inverseMap;
	}
	
	/**
	 * Returns the remote device's answer bytes. It throws when the bridge is not in the table,
	 * when the bridge or device does not answer, or when the Modbus exchange fails.
	 */
	public byte[] sendToRemoteDevice(byte[] cmd, int bridgeAddr, int remoteNum, int parity) throws Exception {
		int[] dataOut;
		int[] dataIn = null;
		int[] reg;
		byte[] retVal = null;
		int cmdStatus;
		boolean answerReceived = false;
		boolean rangeTestActive = false;
		
		int errorType = REMOTE_COMM_OK;
		
		Bridge bridge = m_bridgeTable.get(bridgeAddr);
		if (bridge != null) {
			// The control block takes the bridge as a zero-based index.
			int dest = bridgeAddr - 1;
			
			// The remote number sits above two parity bits; remoteNum 3 with parity 2 gives
			// (3<<2)|1 = 13.
			int ctrl = (remoteNum << 2) | brgcParity(parity);
			dataOut = ModbusProtocol.toIntArray(cmd);
			try {
				beginRead(bridgeAddr, false);
				setBaudrate();
				// The payload goes to register 200, and the answer is later read from the same
				// place.
				writeRegisters(200, dataOut);
				// This fills registers 264 to 268: control word, command length in bytes, bridge
				// index, 0, then 1, which puts CMD_STATUS_READY_TO_TRANSMIT into status register
				// 268.
				int[] twriteRegs = new int[] {ctrl, cmd.length, dest, 0, 1};
				writeRegisters(264, twriteRegs);
				answerReceived = false;
				// The poll runs at most 20 times, with 500 ms sleeps plus 100 ms per read, so it
				// waits roughly 12 s before giving up.
				for (int i=0; i<20;i++) {
					reg = readInputRegisters(268, 1);
					cmdStatus = reg[0] & 0x07;
					// A raw status above 64 sets rangeTestActive, which is passed as 1 or 0 to the
					// bridge's setTransmissionOk and setTransmissionFailed.
					if (reg[0] > 64) {
						rangeTestActive = true;
					}
					
					if (cmdStatus == CMD_STATUS_SERVICE_DISABLED) {
						// No bridge -- error connecting to bridge
						break;
					} else if (cmdStatus == CMD_STATUS_NO_ANSWER_RECEIVED) {
						// Remote device is not responding
						break;
					} else if (cmdStatus == CMD_STATUS_ANSWER_RECEIVED) {
						answerReceived = true;
						break;
					} else {
						Thread.sleep(CONC_BRIDGE_TIMEOUT_MS);
						continue;
					}
				}
				
				if (answerReceived) {
					// Register 265 now holds the answer size, and zero means the device stayed
					// silent; a fixed 30 registers are read and toByteArray cuts them using that
					// size.
					reg = readInputRegisters(265, 1);
					int numRegs = reg[0];
					int numOfOutRegs = 30;
					if (numRegs > 0 ) {
						dataIn = readInputRegisters(200, numOfOutRegs);
						retVal = ModbusProtocol.toByteArray(dataIn, numRegs);
					} else {
						errorType = REMOTE_COMM_DEVICE_NOT_RESPONDING;
						retVal = null;
					}
				} else {
					// Status 0, status 4 and an exhausted poll all end here.
					errorType = REMOTE_COMM_BRIDGE_NOT_RESPONDING;
					retVal = null;
				}
			} catch (Exception e) {
				// A failed exchange is charged to both the bridge and the concentrator, then
				// rethrown, so the status handling below never runs.
				errorDetected(bridgeAddr, getErrorCode(), e.getMessage(), true);
				
				bridge.setTransmissionFailed(rangeTestActive ? 1 : 0);
				throw e;
			}
		}
		
		// If the bridge is not in the table, it is reported as not responding.
		if (bridge == null) {
			throw new Exception(Messages.getDynamicString("MONERR.BridgeNotResp", bridgeAddr));
		}
		if (errorType == REMOTE_COMM_OK) {
			// Success validates the reads of both the bridge and the concentrator.
			bridge.setTransmissionOk(rangeTestActive ? 1 : 0);
			validateDataRead(bridgeAddr);
		} else if (errorType == REMOTE_COMM_BRIDGE_NOT_RESPONDING) {
			// Only the bridge records this error, because errorSource is false, so the
			// concentrator's own state stays valid.
			bridge.setTransmissionFailed(rangeTestActive ? 1 : 0);
			
			String errMsgDynamic = Messages.getDynamicString("MONERR.BridgeNotResp", bridgeAddr);
			errorDetected(bridgeAddr, getErrorCode(), errMsgDynamic, false);
			throw new Exception(errMsgDynamic);
		} else if (errorType == REMOTE_COMM_DEVICE_NOT_RESPONDING) {
			// The bridge did answer, so its transmission still counts as OK even though the device
			// stayed silent.
			bridge.setTransmissionOk(rangeTestActive ? 1 : 0);
			validateDataRead(bridgeAddr);
			throw new Exception(Messages.getString("MONERR.DeviceNotResp"));
		}
		
		return retVal;
	}
	
	/**
	 * Start reading internal data of a bridge / sensor connected by radio 
	 */
	private void beginRead(int remoteDeviceAddr, boolean cancellable) {
		// For an unknown address only the concentrator's read begins.
		Bridge bridge = m_bridgeTable.get(remoteDeviceAddr);
		if (bridge != null) {
			bridge.beginRead(cancellable);
		}
		// Reading data from Bridge Concentrator
		beginRead(cancellable);
	}

	/**
	 * End reading internal data of a bridge / sensor connected by radio 
	 */
	private void validateDataRead(int remoteDeviceAddr) {
		Bridge bridge = m_bridgeTable.get(remoteDeviceAddr);
		if (bridge != null) {
			bridge.validateDataRead();
		}
		// Reading data from Bridge Concentrator
		validateDataRead();
	}
	
	/**
	 * A known bridge always gets the error; the concentrator's state changes only when errorSource
	 * is true.
	 */
	private void errorDetected(int remoteDeviceAddr, int error, String errorDetails, boolean errorSource) {
		Bridge bridge = m_bridgeTable.get(remoteDeviceAddr);
		if (bridge != null) {
			bridge.errorDetected(error, errorDetails);
		}
		
		if (errorSource) {
			// Reading data from Bridge Concentrator
			errorDetected(error, errorDetails);
		}
	}
	
	/**
	 * Maps 0 to 0, 2 to 1 and any other value to 2, the two low bits of the control word.
	 */
	private int brgcParity(int parity) {
		if (parity == 0) {
			return 0;
		} else if (parity == 2) {
			return 1;
		} else {
			return 2;
		}
	}

	public void clearAllBridges() {
		m_bridgeTable.clear();
	}

	public Bridge[] getBridges() {
		Bridge[] bv = m_bridgeTable.values().toArray(new Bridge[0]);
		// Arrays.sort needs Bridge to be Comparable, and it orders only this snapshot, not the
		// map.
		Arrays.sort(bv);
		return bv;
	}

	/**
	 * Scanning by getAddress gives the same result as a key lookup, since addBridge keys entries
	 * by that address.
	 */
	public Bridge getBridge(int address) {
		for(Bridge bridge : m_bridgeTable.values()) {
			if (bridge.getAddress() == address) {
				return bridge;
			}
		}
		return null;
	}

	private void parseGlobalRegs(int[] regs) {
		//TODO parse rest of regs

		m_bridgeCategory = regs[0];
		// The device-reported address replaces the constructor's, so every later request goes to
		// it.
		m_address = regs[2];
		// Register 1 packs the model in its high byte and the version in its low byte; 0x0312
		// gives model 3, version 18.
		m_productModel = (regs[1] & 0xFF00) >> 8;
		m_productVersion = (regs[1] & 0xFF);
		m_rssiWanted = regs[12];
		m_frequency = getFreqMHZ(regs[22]);
		m_lastBridge = regs[30];
		Logger.log("Last bridge found: " + m_lastBridge);

		// Registers 26 to 29 become serial-number digits 0 to 3.
		for(int i = 0, j = 26; i < 4; j++, i++)
			m_ssn.setDigit(i, regs[j]);
	}

	protected static double getFreqMHZ(int freqWord) {
		// The high byte adds whole MHz and the low byte 5 kHz steps to 868 MHz; 0x0214 gives
		// (868000 + 2000 + 100) / 1000 = 870.1.
		return  (868000F + ((freqWord >> 8) & 0xFF)* 1000F + (freqWord & 0xFF) * 5F) / 1000F;
	}

	public String getProductModelDescr() {
		return Messages.getString("RADIO.BrgcModel");
	}

	@Override
	public int getProductModel() {
		return m_productModel;
	}

	@Override
	public int getProductVersion() {
		return m_productVersion;
	}

	public int getLastJoinedRemoteDevice () {
		return m_lastBridge;
	}

	@Override
	public double getFrequency() {
		return m_frequency;
	}

	public String getSsn() {
		return m_ssn.getAsString();
	}

	@Override
	public ModbusMasterProtocol getProtocol() throws Exception {
		// The RTU protocol is built once on the parent's port and cached; with no port set it
		// throws on every call.
		if (m_protocol == null) {
			if (getPort() == null)
				throw new Exception("Error: comm port not specified!");
            m_protocol = new ModbusMasterRtuProtocol(getPort());
		}
		return (ModbusMasterRtuProtocol) m_protocol;
	}

	@Override
	public Connection getPort() {
		return m_parent.getPort();
	}

	@Override
	public String getSSN() {
		return m_ssn.getAsString();
	}

	@Override
	public String[] getCloudData() {
		return null;
	}

	@Override
	protected void clearData() {

	}

	@Override
	protected void setDataError() {

	}

	@Override
	protected void updateData() {

	}

	@Override
	public byte[][] getCommands() throws Exception {
		return null;
	}

	@Override
	public Number getData(int i) {
		return 0F;
	}

	public static int getBridgeFromKey(int key) {
		// Returns the upper 16 bits; key 0x00050003 gives bridge 5.
		return (key >> 16) & 0xFFFF;
	}

	// TODO: move this two methods in PhysicalDevice
	private void setBaudrate() throws Exception {
		// Only serial links are touched, and they are reconfigured only when their baud rate
		// differs.
		if (getProtocol().getConnection() instanceof SerialConnection) {
			SerialConnection serialConn = (SerialConnection)getProtocol().getConnection();
 			if (serialConn.getBaudrate() != CONC_BRIDGE_BAUD_RATE) {
 				//TODO: set parity according to configuration
				serialConn.setParameters(CONC_BRIDGE_BAUD_RATE, 0);
 			}
		}
	}
	
	private int[] readInputRegisters(int start, int len) throws Exception {
		int[] response;

		byte[] request = getProtocol().createReadInputRegisterCommand(
				m_address, start, len);
		Logger.log("Read input registers start = " + start + " num regs = " + len + " ...", 0);
		byte[] data = getProtocol().sendAndRecv(request, CONC_BRIDGE_TIMEOUT_MS);
		// A null reply means no answer arrived within 500 ms, and it becomes an exception.
		if (data == null) {
			Logger.log("Error reading input registers start = " + start + " num regs = " + len, 3);
			throw new Exception(Messages.getString("MONERR.DeviceNotResp"));
		} else {
			response = getProtocol().parse(data);
		}
		// This 100 ms gap follows every successful read.
		Thread.sleep(CONC_BRIDGE_TIMEOUT_MS / 5);
		return response;
	}
	
	private int[] writeRegisters(int startAddress, int[] data) throws Exception {
		int[] response;

		byte[] request = getProtocol().createWriteMultipleRegisterCommand(m_address, startAddress, data);
		Logger.log("Write registers start = " + startAddress + " num regs = " + data.length + " ...", 0);
		// A write fails the same way a read does, and succeeds with the same 100 ms gap.
		byte[] respData = getProtocol().sendAndRecv(request, CONC_BRIDGE_TIMEOUT_MS);
		if (respData == null) {		
			Logger.log("Error writing registers start = " + startAddress + " num regs = " + data.length, 3);
			throw new Exception(Messages.getString("MONERR.DeviceNotResp"));
		} else {
			response = getProtocol().parse(respData);
		}
		Thread.sleep(CONC_BRIDGE_TIMEOUT_MS / 5);
		return response;
	}

	@Override
	public int getRegister(int index) {
		return 0;
	}

	@Override
	public void parse(int i, byte[] regs) throws Exception {
	}
}
