/*
 * Reads a heat meter through a gateway device. readData stores the meter and opens the read on
 * both gateway and meter. It then sends each of the meter's commands, hands every reply to
 * meter.parse in order and validates both. The protocol used for sending comes from the stored
 * meter, so readData must run before getProtocol is called. The gateway keeps an empty data array,
 * and its data access methods return fixed values.
 */
package eu.evverix.remotecontrol.ehc602.devices.mbusGtw;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.DataPoint;
import eu.evverix.remotecontrol.ehc602.devices.VirtualDevice;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.GenericHeatMeter;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.util.UUID;

public class GenericMbusGateway extends VirtualDevice
{
	/**
	 * Meter of the current or most recent readData call; getProtocol depends on it.
	 */
	private GenericHeatMeter m_meter;
	
	public GenericMbusGateway(int addr, UUID uuid, String model, int baudrate, int parity, String name, BaseDevice parent) {
		super(0, addr, uuid, "mbusgtw", model, baudrate, parity, name, parent);
		
		m_meter = null;
	}

	@Override
	protected void initData() {
		super.initData();
		
		m_data = new DataPoint[0];
	}
	
	public boolean readData(GenericHeatMeter meter) {
		return readData(meter, false);
	}
	
	public boolean readData(GenericHeatMeter meter, boolean forced) {
		m_meter = meter;
		boolean res = false;
		
		try {
			Logger.log("Read device (gateway: " + m_address + ", m-bus address: " + meter.getAddress() + ")");
			beginRead(meter, forced);
			
			int cn;
			byte[][] commands = meter.getCommands();
			
			for (cn = 0; cn < commands.length; cn++) {
				// The reply to commands[cn] is parsed with the same index cn, so the meter's
				// command order matters.
				byte[] data = sendAndRecv(commands[cn], m_baudrate, m_parity, m_recvTimeout, getProtocol());
				meter.parse(cn, data);
			}
			
			Logger.log("Read device OK");
			validateDataRead(meter);
			res = true;
		}
		catch (Exception e) {
			Logger.log("Read device " + m_id + " address = " + m_address + " failed!", 3);
			Logger.logException(e);
			
			// Fallback error code, kept when the connection statistics cannot be read; that
			// failure is only logged.
			int err = 3;
			
			try {
				err = getProtocol().getConnection().getStats().getLastError();
			}
			catch (Exception e1) {
				Logger.logException(e1);
			}
			// Both gateway and meter are told of the error, and readData then returns false.
			errorDetected(meter, decodeConnectionError(err), e.getMessage());
		}
		
		return res;
	}
	
	public void beginRead(GenericHeatMeter meter, boolean forced) {
		super.beginRead(forced);
		meter.beginRead(forced);
	}
	
	public void validateDataRead(GenericHeatMeter meter) {
		super.validateDataRead();
		meter.validateDataRead();
	}
	
	public void errorDetected(GenericHeatMeter meter, int error, String msg) {
		super.errorDetected(error, msg);
		meter.errorDetected(error, msg);
	}
	
	@Override
	public void parse(int cn, byte[] data) throws Exception {
	}

	@Override
	public byte[][] getCommands() throws Exception {
		return null;
	}
	
	@Override
	public int getRegister(int reg) {
		return 0;
	}

	@Override
	public Number getData(int i) {
		return 0f;
	}
	
	@Override
	public Protocol getProtocol() throws Exception {
		return m_meter.getProtocolForGateway();
	}
	
	@Override
	public String[] getCloudData() {
		return null;
	}
	
	// Gateway in the high 16 bits, address in the low 16 bits
	public static Integer gatewayKey(int gtw, int addr) {
		// E.g. gateway 2 and address 5 give 0x20005 = 131077; each part is masked to 16 bits
		// first, so any higher bits are dropped.
		return ((gtw & 0xFFFF) << 16) + (addr & 0xFFFF);
	}
	
	public static int getGatewayFromKey(int key) {
		// Masking after the shift recovers the gateway even when the key is negative, e.g. for
		// gateway 0x8001.
		return (key >> 16) & 0xFFFF;
	}

	@Override
	protected void clearData() {
	}
	
	@Override
	protected void updateData() {
	}
	
	@Override
	public String getMeasureUnit(int cn) {
		return null;
	}
	
	@Override
	protected String getDataName(int cn) {
		return null;
	}
	
	@Override
	protected int getDiagnosticOffset() {
		return 0;
	}
	
	@Override
	public Connection getPort() {
		// The port belongs to the parent device.
		return m_parent.getPort();
	}
	
	@Override
	protected String getDataDescr(int cn)  {
		return "";
	}
}
