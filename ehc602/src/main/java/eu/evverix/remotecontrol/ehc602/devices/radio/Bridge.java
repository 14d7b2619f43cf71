/*
 * Radio bridge reached through a BridgeConcentrator parent. It holds identity data (model,
 * version, serial number, frequency), radio link figures and transmission counters. The fields are
 * filled by set, parseNonVolatileRegs or parseExtendedRegs, each of which decodes 16-bit register
 * words. Commands are not sent directly but forwarded through the parent concentrator with this
 * bridge's address. The link figures come back out through getRegister, and the counters feed the
 * success and collision percentages.
 */
package eu.evverix.remotecontrol.ehc602.devices.radio;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.PhysicalDevice;
import eu.evverix.remotecontrol.ehc602.devices.SlaveRadioDeviceInterface;

import java.util.UUID;

/**
 * Classe interrogazione dispositivo sorgente radio
 *
 */

public class Bridge extends PhysicalDevice implements SlaveRadioDeviceInterface {
	
	public static final int DEFAULT_MODEL = 0;
	public static final int DEFAULT_VERSION = 0;
	
	
	private int m_productModel = DEFAULT_MODEL;
	private int m_productVersion = DEFAULT_VERSION;
	private int m_rssi = 0;
	private int	m_rssiBrg = 0;
	private int m_dbmConc = 0;
	private int m_dbm = 0;
	private SSN m_ssn = new SSN();
	// dati relativi alla comunicazione
	private long m_numTotTransmissions = 0;
	private long m_numOkTransmissions = 0;
	private long m_numFailedTransmissions = 0;
	private long m_numCollisions = 0;
	
	
	
	private double m_freq = 0;
	/**
	 * Costruttore
	 * @param address indirizzo interno
	 * @param name nome uscita dispositivo
	 * @param parent genitore
	 */
	public Bridge(UUID uuid, int address, String name, BaseDevice parent) {
		super(address, uuid, "bridge", "brg868",
				DEFAULT_MODEL,
				DEFAULT_VERSION,
				name, parent);
	}
	
	public void set(int versionAndModel, int rssi, int rssiBrg, int dbmConc, int dbm) {
		// The high byte holds the model and the low byte the version. For example, 0x3301 gives
		// model 51 and version 1.
		m_productModel = (versionAndModel >> 8) & 0xff;
		m_productVersion = versionAndModel & 0xff;
		
		m_rssi = rssi;
		m_rssiBrg = rssiBrg;
		m_dbmConc = dbmConc;
		m_dbm = dbm;
	}

	/**
	 * Only indexes present in regs are parsed. Register 0 updates the model but leaves the version
	 * alone. Registers 1 to 4 become serial digits 0 to 3.
	 */
	public void parseNonVolatileRegs(int[] regs) {
		for(int idx = 0; idx < regs.length; idx++) {
			switch(idx) {
			case 0:
				m_productModel = getModel(regs[idx]);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				m_ssn.setDigit(idx - 1, regs[idx]);
				break;
			case 5:
				m_freq = getFreqMHZ(regs[idx]);
				break;
			}
		}
	}
	
	/**
	 * Unlike the non-volatile block, register 0 here also sets the version. Only indexes 0, 2, 3,
	 * 13 and 14 are read.
	 */
	public void parseExtendedRegs(int[] regs) {
		for(int idx = 0; idx < regs.length; idx++) {
			switch(idx) {
			case 0:
				m_productModel = getModel(regs[idx]);
				m_productVersion = regs[idx] & 0xff;
				break;
			case 2:
				m_rssi = regs[idx];
				break;
			case 3:
				m_dbm = regs[idx];
				break;
			case 13:
				m_rssiBrg = regs[idx];
				break;
			case 14:
				m_dbmConc = regs[idx];
				break;
			}
		}
	}

	@Override
	protected byte[] sendAndRecv(byte[] cmd, int sendTimeout, int recvTimeout, int numRetry, Protocol protocol) throws Exception {
		byte[] ans = null;
		if (m_parent != null && (m_parent instanceof BridgeConcentrator)) {
			ans = ((BridgeConcentrator) m_parent).sendToRemoteDevice(cmd, m_address, sendTimeout,
					recvTimeout);
		} else {
			throw new Exception("Parent is null");
		}
		return ans;
	}
	
	@Override
	public Connection getPort() {
		// Needs a non-null parent, since the bridge has no port of its own.
		return m_parent.getPort();
	}

	// indirizzo composto: indirizzo del concentratore * 100 + indirizzo interno
	public int getBridgeAddress() {
		// For example, concentrator 3 with internal address 7 gives 307.
		return m_parent.getAddress() * 100 + m_address;
	}
	
	@Override
	public String getSSN() {
		return m_ssn.getAsString();
	}
	
	/**
	 * Ritorna il modello del dispositivo (scritto)
	 * @return modello dispositivo
	 */
	public String getProductModelDescr() {
		String modelDescr = null;
		
		switch(m_productModel) {
		case 51:
		case 52:
		case 53:
		case 55:
		case 57:
			modelDescr = "BRG 868";
			break;
		case 54:
			modelDescr = "TEM 868";
			break;
		
		default:
			// Unknown models show their raw number, for example "N/D (60)".
			modelDescr = "N/D (" + m_productModel + ")";
			break;
		}
		return modelDescr;
	}
	
	@Override
	public int getProductModel() {
		return m_productModel;
	}

	@Override
	public int getProductVersion() {
		return m_productVersion;
	}

	@Override
	public int getRssi() {
		return m_rssi;
	}
	
	public int getRssiBridge() {
		return m_rssiBrg;
	}
	
	public int getDbmConcentrator() {
		return m_dbmConc;
	}
	
	@Override
	public int getTxPower() {
		return m_dbm;
	}
	
	@Override
	public double getFrequency() {
		return m_freq;
	}
	
	@Override
	public boolean hasBattery() {
		return false;
	}
	
	@Override
	public int getBatteryCharge() {
		return 0;
	}

	@Override
	public int getBatteryVoltage() {
		return 0;
	}
	
	@Override
	public int getRegister(int idx) {
		// A bridge at address 1000 reports 0xFFFF for every index.
		if(getAddress() == 1000)
			return 0xFFFF;
		
		// Indexes 0 to 3 give RSSI, bridge RSSI, concentrator dBm and transmit power. Any other
		// index gives 0xFFFF.
		switch(idx) {
		case 0:
			return getRssi();
		case 1:
			return getRssiBridge();
		case 2:
			return getDbmConcentrator();
		case 3:
			return getTxPower();
		default:
			return 0xFFFF;
		}
	}
	
	protected static int getModel(int ver) {
		return (ver >> 8) & 0xff;
	}
	
	protected static double getFreqMHZ(int ver) {
		// The high byte adds 1000 and the low byte adds 5 per step to 868000, then the sum is
		// divided by 1000. For example, 0x0102 gives (868000 + 1000 + 10) / 1000 = 869.01. The
		// math is done in float, so small rounding can appear.
		return (868000.0f + ((ver >> 8) & 0xff) * 1000.0f + (ver & 0xff) * 5.0f) / 1000.0f;
	}
	
	protected static int getFreqChannel(int ver) {
		return (ver >> 8) & 0xff;
	}

	
	/**
	 * Orders bridges by internal address. The cast throws ClassCastException if other is not a
	 * Bridge.
	 */
	public int compareTo(Object other) {
		int address = ((Bridge) other).getAddress();
		
		if(m_address > address)
			return 1;
		
		if(m_address < address)
			return -1;
		
		return 0;
	}
	

	@Override
	protected void clearData() {
		
	}

	@Override
	public Number getData(int idx) {
		return 0.0f;
	}
	
	@Override
	public String[] getCloudData() {
		return null;
	}

	@Override
	protected void updateData() {
	}

	@Override
	public void parse(int cmdId, byte[] data) throws Exception {
		
	}

	@Override
	public byte[][] getCommands() throws Exception {
		return null;
	}

	public void setTransmissionOk(int numRetry) {
		m_numOkTransmissions++;
		// numRetry is added to the collision count on every call, whether the transmission
		// succeeded or failed.
		m_numCollisions += (long)numRetry;
	}

	public void setTransmissionFailed(int numRetry) {
		m_numFailedTransmissions++;
		m_numCollisions += (long)numRetry;
	}
	
	public long getNumTotalTransmission() {
		return m_numOkTransmissions+ m_numFailedTransmissions;
	}
	
	public long getNumOkTransmission() {
		return m_numOkTransmissions;
	}
	
	public long getNumFailedTransmissions() {
		return m_numFailedTransmissions;
	}
	
	public long getNumCollisions() {
		return m_numCollisions;
	}
	
	@Override
	public double getCommunicationSuccessPerc() {
		// Success share of all finished transmissions, as a percentage. For example, 9 ok and 1
		// failed give 90.0, and no transmissions give 0.
		double sumTrans = (double)m_numOkTransmissions + (double)m_numFailedTransmissions;
		double valTrans = (double)m_numOkTransmissions;
		
		double percTrans = 0;
		if(sumTrans>0)
			percTrans = (valTrans/sumTrans)*100.0;
		return percTrans;
	}
	
	public double getCollisionsPerc() {
		// Collisions count retries, so this can exceed 100. For example, 2 transmissions with 3
		// retries each give 6 / 2 = 300.
		double sumTrans = (double)m_numOkTransmissions + (double)m_numFailedTransmissions;
		double valTrans = (double)m_numCollisions;
		
		double percTrans = 0;
		if(sumTrans>0)
			percTrans = (valTrans/sumTrans)*100.0;
		return percTrans;
	}
	
	@Override
	protected void setDataError() {
		
	}

}
