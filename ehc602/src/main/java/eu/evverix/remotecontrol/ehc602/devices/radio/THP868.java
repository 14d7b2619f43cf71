/*
 * Sensor variant that accepts model 3 from version 107 and always counts two batteries, so 3400 mV
 * is full charge on any PCB.
 */
package eu.evverix.remotecontrol.ehc602.devices.radio;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class THP868 extends STU868 {
	public THP868(
			int address,
			int dataLoggerAddress,
			UUID dataLoggerID,
			String description, 
			BaseDevice parent) {
		super("thp868",
			address,
			dataLoggerAddress, dataLoggerID,
			description,
			parent);
	
	}
	
	@Override
	protected int getProbePeriod() {
		// Uses the period code from non-volatile register 5, so it reads 0 until
		// parseNonVolatileRegs has run.
		return m_periodNv;
	}
	
	@Override
	protected boolean checkModel() {
		return (m_productModel == 3) && ( m_productVersion >= 107);
	}
	
	@Override
	protected int getNumBatteries(int pcbVersion) {
		// The THP868 always uses 2 batteries
		return 2;
	}
}
