/*
 * Reads one meter behind a Modbus RTU gateway. getCommands issues an input-register read and a
 * holding-register read, both offset by the device index taken from the constructor's address.
 * parse maps the input-register reply (command 0) to data points and the holding-register reply
 * (command 1) to m_address. Reads are delegated to the parent GenericMbusGateway, which the
 * constructor requires.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.mbusGtw.GenericMbusGateway;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.util.UUID;

public class CMCHeatMeter extends GenericHeatMeter {
	/**
	 * For device index 2 the input registers start at 0x0FD2 + 2 * 0x32 = 0x1036.
	 */
	private static final int REGS_BASE_ADDRESS = 0x0FD2;			/* Base address of registers of first device */
	private static final int REGS_STEP = 0x32;								/* Offset between devices */
	private static final int NUM_REGS = 0x1E;				/* number of input registers read per device */
	/**
	 * For device index 2 the holding registers start at 0x07D9 + 2 * 3 = 0x07DF.
	 */
	private static final int REGS_HOLD_BASE_ADDRESS = 0x07D9;			/* Base address of holding registers of first device */
	private static final int REGS_HOLD_STEP = 3;								/* Offset between devices */
	private static final int NUM_HOLD_REGS = 3;				/* number of holding registers read per device */
	private int m_deviceIndex = 0;	
	
	public CMCHeatMeter(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent) {
		super(virtualAddress, address, uuid, "cmcmeter", 0, 0, description, parent);
		// Captured here because parse later overwrites m_address; this keeps the register offsets
		// fixed.
		m_deviceIndex = address;
		// Throws NullPointerException both when the parent is null and when it is not a
		// GenericMbusGateway.
		if( m_parent == null || !(m_parent instanceof GenericMbusGateway) )
			throw new NullPointerException("Gateway is null");
	}
	@Override
	protected void initData() {
		super.initData();
		// parse never fills data points 8 to 10, so they are marked unavailable.
		m_data[8].setUnavailable();
		m_data[9].setUnavailable();
		m_data[10].setUnavailable();
	}
	
	@Override
	public byte[][] getCommands() throws Exception {
		byte[][] commands = null;
		
		if (getProtocol() instanceof ModbusMasterRtuProtocol ) {
			ModbusMasterRtuProtocol protocol = (ModbusMasterRtuProtocol)getProtocol();
			// The Modbus slot is the gateway's address, not this meter's.
			int slot = m_parent.getAddress();
			commands = new byte[2][];		
			byte[] cmd = protocol.createReadInputRegisterCommand(slot, computeAddress(m_deviceIndex), NUM_REGS);
			commands[0] = cmd;
			cmd = protocol.createReadHoldingRegisterCommand(slot, computeHoldingAddress(m_deviceIndex), NUM_HOLD_REGS);
			commands[1] = cmd;	
		} else {
			throw new Exception("Invalid protocol");
		}
		return commands;
	}
	
	public void parse(int command, byte[] buffer) throws Exception {
		int[] registers = null;
		
		if (getProtocol() instanceof ModbusMasterRtuProtocol ) {
			registers = ((ModbusMasterRtuProtocol)getProtocol()).parse(buffer);
			
			if( registers != null ) {
				/*
				*	Parse reception buffer (registers token into Data point) 
				*/
				switch(command) {
					// Needs all 30 requested registers. Registers 0-1 carry the BCD meter id, and
					// pairs 8-9 through 28-29 become floats for data points 0-7 and 11-13.
					case 0 : 
						// Response to Request made with FunctionCode = 4 
						m_data[0].setFloatValue(ModbusProtocol.toFloat(
									new int[] {registers[8],registers[9]}, 1));
						m_data[1].setFloatValue(ModbusProtocol.toFloat(
									new int[] {registers[10],registers[11]}, 1));
						m_data[2].setFloatValue(ModbusProtocol.toFloat(
									new int[] {registers[12],registers[13]}, 1));
						m_data[3].setFloatValue(ModbusProtocol.toFloat(
									new int[] {registers[14],registers[15]}, 1));
						m_data[4].setFloatValue(ModbusProtocol.toFloat(
									new int[] {registers[16],registers[17]}, 1));
						m_data[5].setFloatValue(ModbusProtocol.toFloat(
									new int[] {registers[18],registers[19]}, 1));
						m_data[6].setFloatValue(ModbusProtocol.toFloat(
									new int[] {registers[20],registers[21]}, 1));
						m_data[7].setFloatValue(ModbusProtocol.toFloat(
									new int[] {registers[22],registers[23]}, 1));
						m_data[11].setFloatValue(ModbusProtocol.toFloat(
									new int[] {registers[24],registers[25]}, 1));
						m_data[12].setFloatValue(ModbusProtocol.toFloat(
									new int[] {registers[26],registers[27]}, 1));
						m_data[13].setFloatValue(ModbusProtocol.toFloat(
									new int[] {registers[28],registers[29]}, 1));
							
						int meterId = (int) ModbusProtocol.fromBCD(new int[] {registers[0],registers[1]},1);
						m_data[14].setFloatValue(meterId);
						
						Logger.log("Meter ID: "+meterId);
						Logger.log("Energy heat: "+m_data[0]);
						Logger.log("Energy cool: "+m_data[1]);
						Logger.log("Flow temp.: "+m_data[5]);
						Logger.log("Return temp.: "+m_data[6]);
						break;
					case 1 :		
						// Response to Request made with FunctionCode = 3 
						m_address = registers[2];
						break;
				}
			} else {
				throw new Exception("Invalid response");
			}
		} else {
			throw new Exception("Invalid protocol");
		}			
	}
	public boolean readData() {
		return readData(false);
	}
	
	/**
	 * Returns false when the parent is not a GenericMbusGateway.
	 */
	public boolean readData(boolean forceRead) {
		if( m_parent instanceof GenericMbusGateway )
			return ((GenericMbusGateway)m_parent).readData(this, forceRead);
		return false;
	}
        
        
        /**
         * Unlisted codes give "Model # n (CMC 42x)", e.g. code 9 gives "Model # 9 (CMC 42x)".
         */
        private String getRealModelDescr(int model){
		String name;
		switch (model){
		case 0:
			name = "--";
			break;
		case 1:
			name = "Generic (CMC 42x)";
			break;
		case 2:
			name = "IEF 276 (CMC 42x)";
			break;
		case 3:
			name = "IEW 278 (CMC 42x)";
			break;
		case 4:
			name = "UHF (CMC 42x)";
			break;
		case 5:
			name = "UHR (CMC 42x)";
			break;
		case 6:
			name = "MHF (CMC 42x)";
			break;
		case 7:
			name = "MHR (CMC 42x)";
			break;
		case 50:
			name = "Sontex Supercal 531 (CMC 42x)";
			break;
		case 51:
			name = "Kamstrup Multical 403 (CMC 42x)";
			break;
		case 52:
			name = "Diehl SHARKY 775 (CMC 42x)";
			break;
		default:
			name = "Model # "+model+" (CMC 42x)";
			break;
		}
		
		return name;
	}
        
	private int computeAddress(int deviceIndex) {
		return (REGS_BASE_ADDRESS + (REGS_STEP * deviceIndex));
	}
	private int computeHoldingAddress(int deviceIndex) {
		return REGS_HOLD_BASE_ADDRESS + (REGS_HOLD_STEP * deviceIndex);
	}
	
}
