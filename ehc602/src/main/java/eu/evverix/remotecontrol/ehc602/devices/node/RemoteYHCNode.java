/*
 * Reads one float per configured remote-device label over Modbus TCP and caches it by label id.
 * readData walks every label of the remote-devices category and calls readDevice for each one. A
 * failure on one device is logged and the loop moves on to the next label. getData then serves the
 * cached values, and most other overrides return null, zero or empty.
 */
package eu.evverix.remotecontrol.ehc602.devices.node;

import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterTcpProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.PacketSizeTooBigException;
import eu.evverix.remotecontrol.ehc602.comm.net.SocketConnection;
import eu.evverix.remotecontrol.ehc602.config.helpers.Label;
import eu.evverix.remotecontrol.ehc602.config.helpers.LabelsConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.devices.DeviceModels;
import eu.evverix.remotecontrol.ehc602.devices.VirtualDevice;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

public class RemoteYHCNode extends VirtualDevice {
	private final static int ADDRESS_LABELS_BASE_TBC = 60000;
	
	/**
	 * Cache keyed by the local label id, not the remote one. Entries are only ever put, never
	 * removed, so a failed read leaves the last good value in place.
	 */
	private HashMap<Integer, Float> m_data = new HashMap<>();
	
	private static final String DEVICE_NAME = Messages.getString("LBL.RemoteYhcDevice");
	/**
	 * Costruttore
	 */
	public RemoteYHCNode(UUID uuid) {
		super(250, 0, uuid, "", "",
	            7,   // stato dei dati
	            0, // periodo di rinfresco dati di default
	            DEVICE_NAME, null);

		
	}

	@Override
	public byte[][] getCommands() throws Exception {
		return null;
	}
	
	@Override
	public Protocol getProtocol() throws Exception {
		return null;
	}

	@Override
	protected void clearData() {
		
	}

	@Override
	protected void updateData() {
		
	}

	/**
	 * Legge i dati dai dispositivi remoti associati alle label di categoria 21
	 * @return sempre true
	 */
	@Override
	public boolean readData(boolean activeRead) {
		// Pairs with validateDataRead at the end. Together they bracket the whole pass over all
		// labels.
		beginRead(false);
		
		for(Label label : LabelsConfigurationHelper.get().getLabels()) {
			if(label.getCategory()==DeviceModels.CATEGORY_REMOTE_DEVICES) {
				// Each label is read inside its own try, so an unreachable host only costs its own
				// value and does not stop the other labels.
				try {
					if(!readDevice(label)) {
						Logger.log("No data retrieved from device: "+label.getRemoteIp(), 3);
					}
					
				}catch(Exception e) {
					Logger.log("Error communicating to device: "+label.getRemoteIp(), 3);
					Logger.logException(e);
				}
			}
		}
		
		validateDataRead();
		return true;
	}
	
	/**
	 * Reads two holding registers from unit 250 on the label's host and decodes them as one float.
	 * Returns false, leaving the cache untouched, when there is no answer or fewer than two
	 * values. IO and packet errors go up to readData.
	 */
	protected boolean readDevice(Label label) throws IOException, PacketSizeTooBigException{
		boolean retrieved = false;
		int id = label.getId();
		String ip = label.getRemoteIp();
		// Each remote label takes two registers, so the offset is doubled. For example, remote
		// label 3 gives 60000 + 6 = 60006.
		int startAddress = ADDRESS_LABELS_BASE_TBC + (2 * label.getRemoteLabelId());
		
		// A new connection goes to 502, the standard Modbus TCP port, on every call. The finally
		// block closes it whether the read succeeds or throws.
		SocketConnection conn = new SocketConnection(ip, 502);
		try {
			ModbusMasterTcpProtocol man = new ModbusMasterTcpProtocol(conn);
			byte[] cmd = man.createReadHoldingRegisterCommand(250, startAddress, 2);
			byte[] ans = null;
			ans = man.sendAndRecv(cmd, 2000);
			if(ans!=null) {
				int[] values = man.parse(ans);
				if(values.length>=2) {
					int[] data = new int[2];
					data[0] = values[0];
					data[1] = values[1];
					
					float f = ModbusProtocol.toFloat(data, 0);
					m_data.put(id, f);
					retrieved = true;
				}
			}
		} finally {
			if(conn!=null)
				conn.close();
		}
		
		return retrieved;
	}

	@Override
	public void parse(int cmdId, byte[] data) throws Exception {
		
	}

	@Override
	protected String getDataName(int idx) {
		return null;
	}

	@Override
	protected String getDataDescr(int idx) {
		return "";
	}


	@Override
	public int getRegister(int idx) {
		return 0;
	}
	
	@Override
	public Number getData(int idx){
		// idx is the label id used as the key in readDevice. Labels never read successfully yield
		// NaN instead of null.
		Float value = m_data.get(idx);
		return value!=null?value:Float.NaN;
	}

	@Override
	public String[] getCloudData() {
		return null;
	}

	@Override
	public String getMeasureUnit(int idx) {
		return null;
	}
	@Override
	protected int getDiagnosticOffset() {
		return 0;
	}

	
}
