/*
 * Reads the eSense probe identified by model 1 and version 15, which carries three readings in
 * compact registers 3 to 5; slots 3 and 4 are unavailable and sent as 10000.
 */
package eu.evverix.remotecontrol.ehc602.devices.radio;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class ESE0C015 extends ESenseProbe {

	public ESE0C015(int bridgeId, int addr, UUID key, String descr,
			BaseDevice declaringDevice) {
		super(bridgeId, addr, key, "ese0c015", descr, declaringDevice);
	}

	@Override
	protected void initData() {
		super.initData();

		// Only slots 0 to 2 are ever filled by parseCompactRegs.
		m_data[3].setUnavailable();
		m_data[4].setUnavailable();
	}

	@Override
	public void parseCompactRegs(int[] regs) {
		beginRead(false);
		for (int i = 0; i < regs.length; i++) {
			switch(i) {
			case 0: 
				parseCompactReg0(regs[i]);
				break;
			case 1:
				parseCompactReg1(regs[i]);
				break;
			case 2: 
				parseCompactReg2(regs[i]);
				break;
			case 3: //CO2
				setDataFromReg(0, regs[i]);
				break;
			case 4: //NO
				//Highest bit in NO byte represents battery signal
				setDataFromReg(1, regs[i] & 0x007F);
				break;
			case 5: //NO2
				setDataFromReg(2, regs[i]);
				break;
			default:								
				break;
			}
		}
		endRead();
	}

	@Override
	protected boolean checkModel() {
		// Version 15 with model 0 instead selects ESE00015.
		return (m_productModel == 1 && 
				m_productVersion == 15);
	}

	@Override
	public String[] getCloudData() {
		String[] cloudDataArray = new String[7];
		cloudDataArray[0] = "" + m_data[0].getValue();
		cloudDataArray[1] = "" + m_data[1].getValue();
		cloudDataArray[2] = "" + m_data[2].getValue();
		cloudDataArray[3] = "10000";
		cloudDataArray[4] = "10000";
		cloudDataArray[5] = "10000";
		cloudDataArray[6] = "10000";
		
		return cloudDataArray;
	}
}
