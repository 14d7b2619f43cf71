/*
 * Reads a radio sensor carrying CO2, CO and NO2 plus RSSI in compact registers. It accepts only
 * product model 6 and reports its probe period from the non-volatile value.
 */
package eu.evverix.remotecontrol.ehc602.devices.radio;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class COP868 extends Sensor {

	public COP868(int bridgeId, int remoteAddr, UUID key, String descr, BaseDevice declaringDevice) {
		super(bridgeId, remoteAddr, key, "cop868", descr, declaringDevice);
	}
	
	@Override
	protected void initData() {
		super.initData();
		
		// parseCompactRegs fills only slots 0 to 2, so slots 3 to 6 are marked unavailable up
		// front.
		m_data[3].setUnavailable();
		m_data[4].setUnavailable();
		m_data[5].setUnavailable();
		m_data[6].setUnavailable();
	}

	@Override
	public void parseCompactRegs(int[] regs) {
		beginRead(false);
		// The loop follows regs.length, so a short array leaves later values unchanged and
		// registers past index 6 are ignored.
		for (int i = 0; i < regs.length; i++) {
			switch(i) {
			case 0: //product model
				parseCompactReg0(regs[i]);
				break;
			case 1: //pcb version + battery
				parseCompactReg1(regs[i]);
				break;
			case 2: //period + model + version
				parseCompactReg2(regs[i]);
				break;
			case 3: //CO2
				setDataFromReg(0, regs[i]);
				break;
			case 4: //CO
				//Highest bit in CO byte represents battery signal
				setDataFromReg(1, regs[i] & 0x007F);
				break;
			case 5: //NO2
				setDataFromReg(2, regs[i]);
				break; 
			case 6: //RSSI
				m_rssiRaw = regs[i];
				break;
			default:								
				break;
			}
		}
		endRead();
	}

	@Override
	public String[] getCloudData() {
		String[] cloudDataArray = new String[7];
		cloudDataArray[0] = "" + m_data[0].getValue();
		cloudDataArray[1] = "" + m_data[1].getValue();
		cloudDataArray[2] = "" + m_data[2].getValue();
		// Slots with no reading are sent as the string 10000.
		cloudDataArray[3] = "10000";
		cloudDataArray[4] = "10000";
		cloudDataArray[5] = "10000";
		cloudDataArray[6] = "10000";
		
		return cloudDataArray;
	}

	@Override
	protected int getProbePeriod() {
		// This uses the non-volatile period rather than m_period.
		return m_periodNv;
	}

	@Override
	protected boolean checkModel() {
		return (m_productModel == 6);
	}
}
