/*
 * Models a two-value sensor. After the three common status words, register 3 fills data entry 0
 * and the low seven bits of register 4 fill entry 1. The other entries are unavailable and sent to
 * the cloud as "10000". The model check accepts model 3 except version 107.
 */
package eu.evverix.remotecontrol.ehc602.devices.radio;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class STU868 extends Sensor {

	public STU868(int portAddr, int sensorAddr, UUID uuid, String path, BaseDevice parent){
		super(portAddr, sensorAddr, uuid, "stu868", path, parent);
	}

	/**
	 * Constructor with an explicit model name.
	 */
	public STU868(String model, int portAddr, int sensorAddr, UUID uuid, String path, BaseDevice parent){
		super(portAddr, sensorAddr, uuid, model, path, parent);
	}

	
	
	public void parseCompactRegs(int[] rsp){	
		
		beginRead(false);

		for (int i=0; i<rsp.length; i++){
			switch (i){

			case 0:
				parseCompactReg0(rsp[i]);
				break;
			
			case 1:
				parseCompactReg1(rsp[i]);
				break;

			case 2:
				parseCompactReg2(rsp[i]);
				break;

			case 3:
				setDataFromReg(0, rsp[i]);
				break;
				
			case 4:
				// For example, a raw word of 0xC5 is stored as 0x45 (69).
				setDataFromReg(1, rsp[i] & (0x7F)); //mask 7 LSB
				break;

			default:
					break;
			}

		}

		endRead();
	}
	
	/**
	 * Leaves only entries 0 and 1 available.
	 */
	protected void initData() {
		super.initData();
		
		m_data[2].setUnavailable();
		m_data[3].setUnavailable();
		m_data[4].setUnavailable();
		m_data[5].setUnavailable();
		m_data[6].setUnavailable();
	}
	
	
	public String[] getCloudData() {
		String[] cdata = new String[7];
		
		cdata[0] = m_data[0].getValue()+"";
		cdata[1] = m_data[1].getValue()+"";
		cdata[2] = "10000";
		cdata[3] = "10000";
		cdata[4] = "10000";
		cdata[5] = "10000";
		cdata[6] = "10000";		
				
		return cdata;
		
	}
	

	@Override
	protected int getProbePeriod() {
		
		return m_period;
	}
	

	@Override
	protected boolean checkModel(){
		// Version 107 of model 3 is rejected.
		return m_productModel == 3 && m_productVersion != 107;

	}


}
