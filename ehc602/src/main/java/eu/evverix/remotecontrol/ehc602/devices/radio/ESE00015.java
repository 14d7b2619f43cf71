/*
 * Reads the eSense probe identified by model 0 and version 15, which carries two readings in
 * compact registers 3 and 4; data slots 2 to 4 are marked unavailable and sent as 10000.
 */
package eu.evverix.remotecontrol.ehc602.devices.radio;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class ESE00015 extends ESenseProbe {
	public ESE00015(int bridgeId, int addr, UUID key, String descr,
			BaseDevice declaringDevice) {
		super(bridgeId, addr, key, "ese00015", descr, declaringDevice);
	}

	@Override
	protected void initData() {
		super.initData();
		
		m_data[2].setUnavailable();
		m_data[3].setUnavailable();
		m_data[4].setUnavailable();
	}

	@Override
	public void parseCompactRegs(int[] regs) {
		beginRead(false);
		// Registers past index 4 are ignored, and a short array leaves later slots unchanged.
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
			default:								
				break;
			}
		}
		endRead();
	}

	@Override
	protected boolean checkModel() {
		// Both fields must match; ESE0C015 differs only by model 1.
		return (m_productModel == 0 && 
				m_productVersion == 15);
	}

	@Override
	public String[] getCloudData() {
		String[] cloudData = new String[7];
		cloudData[0] = "" + m_data[0].getValue();
		cloudData[1] = "" + m_data[1].getValue();
		cloudData[2] = "10000";
		cloudData[3] = "10000";
		cloudData[4] = "10000";
		cloudData[5] = "10000";
		cloudData[6] = "10000";
		
		return cloudData;
	}
}
