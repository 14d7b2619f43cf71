/*
 * Acts as a sensor concentrator that sets product model 3 and sizes its sensor table from it. It
 * builds sensor objects by product model, and routes flat holding-register indexes to an ATR868 in
 * the matching slot.
 */
package eu.evverix.remotecontrol.ehc602.devices.radio;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.EditableDeviceInterface;

import java.util.UUID;

public class CSW868 extends SensorConcentrator implements EditableDeviceInterface {
	public CSW868(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent) {
		super(virtualAddress, address, uuid, "csw868", 8, 0, description, parent);
		m_productModel = 0x03;
		// This is recomputed after the model is set, so model 3 gives 40 slots.
		setNumOfSensors();
	}
	
	@Override
	protected void setNumOfSensors() {
		if (getProductModel() < 3) {
			m_numSensors = 32;
		} else {
			m_numSensors = 40;
		}
	}
	
	@Override
	protected Sensor createDevice(int productModel, int productVersion, int bridgeId, int addr, UUID key, String descr) {
		Sensor sensor = null;
		switch (productModel) {
			case 1: // STT868
				sensor = new STT868(bridgeId, addr, key, descr, this);
				break;
			case 3: // THP868
				// Product version is only set in THP868 for versions greater or equal than 107. Use STU868 for versions
				// previous to 107
				if (productVersion >= 107) {
					sensor = new THP868(bridgeId, addr, key, descr, this);
				} else {
					sensor = new STU868(bridgeId, addr, key, descr, this);
				}
				break;
			case 5: // PCP868
				sensor = new PCP868(bridgeId, addr, key, descr, this);
				break;
			case 6: // COP868
				sensor = new COP868(bridgeId, addr, key, descr, this);
				break;
			case 7: // ATR868
				sensor = new ATR868(bridgeId, addr, key, descr, this);
				break;
		}
		return sensor;	
	}

	@Override
	protected String getDataDescr(int i) {
		return "";
	}

	@Override
	public void setHoldingReg(int i, int value) {
		// Slots start at 1; for a size of 16, index 35 selects sensor 3, register 3.
		int sensor = (i / Sensor.getRegistersSize()) + 1;
		int reg = i % Sensor.getRegistersSize();
		Sensor s = m_sensors.get(sensor);
		if (s != null && s instanceof ATR868)
			((ATR868)s).setHoldingReg(reg, value);
	}
	
	@Override
	public int getHoldingReg(int i) {
		int sensor = (i / Sensor.getRegistersSize()) + 1;
		int reg = i % Sensor.getRegistersSize();
		Sensor s = m_sensors.get(sensor);
		if (s != null && s instanceof ATR868) {
			return ((ATR868)s).getHoldingReg(reg);
		} else {
			// Empty or non-ATR868 slots read as 0xFFFF, and writes to them are dropped.
			return 0xFFFF;
		}
	}
	
	@Override
	public boolean writeReady() {
		// Always returning false tells callers there is never a pending write.
		return false;
	}

	@Override
	public void resetWrite() {}
}
