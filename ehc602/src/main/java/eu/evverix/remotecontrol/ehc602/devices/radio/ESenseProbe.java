/*
 * Provides parsing shared by eSense probes. It decodes the serial number, joined flag and
 * non-volatile period from non-volatile registers, and model, version and battery state from
 * compact registers 0 and 1. getProbePeriod returns a fixed 12 set while parsing register 1.
 */
package eu.evverix.remotecontrol.ehc602.devices.radio;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public abstract class ESenseProbe extends Sensor {
	private static final int RECHARGEABLE_BATTERY = 0;
	private static final int NOT_RECHARGEABLE_BATTERY = 1;

	public ESenseProbe(int bridgeId, int addr, UUID key, String template,
			String descr, BaseDevice declaringDevice) {
		super(bridgeId, addr, key, template, descr, declaringDevice);
	}

	@Override
	public void parseNonVolatileRegs(int[] regs) {
		for (int i = 0; i < regs.length; i++) {
			switch (i) {
			case 1: // serial number
			case 2:
			case 3:
			case 4:
				// Registers 1 to 4 become serial digits 0 to 3.
				m_ssn.setDigit(i - 1, regs[i]);
				break;
			case 5:
				// Bit 0x10 is the joined flag, and the low nibble goes to computePeriod.
				m_isJoined = (regs[i] & 0x0010) != 0;
				m_periodNv = computePeriod(regs[i] & 0x000F);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected void parseCompactReg0(int reg) {
		m_productModel = getModel(reg);
		m_productVersion = reg & 0x00FF;
	}
	
	@Override
	protected void parseCompactReg1(int reg) {
		// The seven low bits are 25-unit steps above 3000, so 40 gives 4000; bits 8 to 11 are the
		// pcb version that picks the battery range.
		m_batteryVoltage = 3000 + 25 * (reg & 0x007F);
		m_pcbVersion = (reg >> 8) & 0x000F;
		m_batteryChargePerc = computeBatteryPerc(m_batteryVoltage, m_pcbVersion);
		m_period = 12;
	}

	@Override
	protected int computeBatteryPerc(int batteryVoltage, int pcbVersion) {
		int maxVoltage;
		int minVoltage;
		int levels;
	
		// PCB version 0 uses the range 3200 to 4100, and every other version uses 3200 to 3600.
		// For 4000, version 0 gives 800/900 = 88 and version 1 gives 100.
		if (pcbVersion == RECHARGEABLE_BATTERY) {
			maxVoltage = 4100;
			minVoltage = 3200;
		} else {
			// Not rechargeable battery
			maxVoltage = 3600;
			minVoltage = 3200;
		}
		
		levels = maxVoltage - minVoltage;
		if (batteryVoltage < minVoltage) {
			return 0;
		} else if (batteryVoltage < maxVoltage) {
			return (int) (((double)(batteryVoltage - minVoltage) / levels) * 100D);
		} else {
			return 100;
		}
	}
	
	@Override
	protected int getProbePeriod() {
		return m_period;
	}
}
