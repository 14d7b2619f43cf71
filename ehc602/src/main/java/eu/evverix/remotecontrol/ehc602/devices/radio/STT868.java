/*
 * Models a single-value sensor. After the three common status words, register word 3 fills data
 * entry 0, which is reported in degrees. Entries 1 to 6 are marked unavailable and sent to the
 * cloud as "10000".
 */
package eu.evverix.remotecontrol.ehc602.devices.radio;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;

import java.util.UUID;

public class STT868 extends Sensor {

	public STT868(int portAddr, int sensorAddr, UUID uuid, String path, BaseDevice parent){
		super(portAddr, sensorAddr, uuid, "stt868", path, parent);
	}


	
	/**
	 * Leaves only entry 0 available.
	 */
	protected void initData() {
		super.initData();
		
		m_data[1].setUnavailable();
		m_data[2].setUnavailable();
		m_data[3].setUnavailable();
		m_data[4].setUnavailable();
		m_data[5].setUnavailable();
		m_data[6].setUnavailable();
	}
	
	
	public void parseCompactRegs(int[] rsp){	
		
		beginRead(false);

		// Words after index 3 are ignored.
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

			default:
					break;
			}

		}

		endRead();
	}
	

	public String[] getCloudData() {
		String[] cdata = new String[7];
		
		cdata[0] = m_data[0].getValue()+"";
		cdata[1] = "10000";
		cdata[2] = "10000";
		cdata[3] = "10000";
		cdata[4] = "10000";
		cdata[5] = "10000";
		cdata[6] = "10000";	
		
		return cdata;
	}
	
	
	public String getMeasureUnit(int entry){
		if (entry == 0){
		
			return Messages.getString("MEASURE.def_Degree");
		}else{
			return "";

		}
	}
	

	/**
	 * Reports one value, matching the single available entry.
	 */
	public int getDataSize(){
		return 1;
	}
	
	
	@Override
	protected int getProbePeriod() {
		
		// Uses m_period, whereas the pulse counter uses m_periodNv.
		return m_period;
	}
	
	

	@Override
	protected boolean checkModel(){
		// Accepts only product model 1.
		return m_productModel == 1;

	}


}
