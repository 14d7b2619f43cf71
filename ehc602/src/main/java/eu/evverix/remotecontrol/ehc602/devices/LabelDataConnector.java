package eu.evverix.remotecontrol.ehc602.devices;

import eu.evverix.remotecontrol.ehc602.comm.MonitoringManager;
import eu.evverix.remotecontrol.ehc602.config.helpers.Label;
import eu.evverix.remotecontrol.ehc602.devices.cbus.Apartment;
import eu.evverix.remotecontrol.ehc602.devices.cbus.UPX798;
import eu.evverix.remotecontrol.ehc602.devices.node.RemoteYHCNode;
import eu.evverix.remotecontrol.ehc602.devices.radio.Sensor;
import eu.evverix.remotecontrol.ehc602.devices.radio.SensorConcentrator;

import java.util.HashMap;

/**
 * Class implementing importing (getData) of input labels and exporting
 * of output labels (setData)
 * 
 */
public class LabelDataConnector {
	
	/**
	 * Keyed by label ID and static, so all labels with the same ID share one stored value across
	 * the application.
	 */
	private static HashMap<Integer, Float> m_lblWriteStorage = new HashMap<Integer, Float>();

	/**
	 * @param lbl label object used to retrieve data
	 */
	public static float getData(Label lbl) {
		// NaN stands for no data: unknown device index, missing sensor or invalid data all return
		// it.
		float fval = Float.NaN; //Default invalid
		if( lbl.getType() == 0 ) { //Input label
			int cat = lbl.getCategory();
			int dv = lbl.getDevice();
			int var = lbl.getVariable();
			
			if( cat == DeviceModels.CATEGORY_YLC ) {
				//YLC labels are read from the write storage
				fval = retrieveFromWriteStorage(lbl);
			}else {
				PhysicalDevice[] dList = MonitoringManager.get().getDevicesList(cat);
				
				if( dList != null ) {
					switch(cat) {
					case DeviceModels.CATEGORY_RADIO_SENSOR:
							// Radio sensor and CBUS labels pack two indexes: device 305 means
							// concentrator 3, sub-device 5.
							int srcDv = dv / 100;
							int subDv = dv % 100;
							
							// Only the upper bound is checked, so a negative device number throws
							// ArrayIndexOutOfBoundsException.
							if( srcDv < dList.length) {
								PhysicalDevice pd = dList[srcDv];
								
								if( pd != null && pd instanceof SensorConcentrator) {
									Sensor[] sensors = ((SensorConcentrator)pd).getSensors();
									
									if( sensors != null) {
										for( Sensor snsr : sensors ) {
											if( snsr.getAddress() == subDv) {
												fval = snsr.getData(var).floatValue();
												break;
											}
										}
									}
								}
							}
							
						break; //CATEGORY_RADIO_SENSOR
					case DeviceModels.CATEGORY_CBUS_DEVICES:
						srcDv = dv / 100;
						subDv = dv % 100;
						
						if( srcDv < dList.length) {
							PhysicalDevice pd = dList[srcDv];
							
							if( pd != null && pd instanceof UPX798) {
								Apartment[] apts = ((UPX798)pd).getApartments();
								
								if( apts != null) {
									if( subDv < apts.length )
										fval = apts[subDv].getData(var).floatValue();
								}
							}
						}
						
						break;
					case DeviceModels.CATEGORY_REMOTE_DEVICES:
						{
							// Remote values are looked up by label ID on the first node only, not
							// by device or variable.
							if( dList.length > 0 && dList[0] instanceof RemoteYHCNode) {
								RemoteYHCNode mdl = (RemoteYHCNode)dList[0];

								fval = mdl.getData(lbl.getId()).floatValue();
							}
							break;
						}
					default: //Other sources
						// A null entry in the list throws here, unlike the other branches, which
						// check for null.
						if( dv < dList.length && dList[dv].hasValidData() ) {
							fval = dList[dv].getData(var).floatValue();
						}
						break;
					} //Switch
				} //if dList
			}
		}else {
			//Read the value from storage
			fval = retrieveFromWriteStorage(lbl);
			
		} //End of if for input/output type
		
		return fval;
	}
	
	/**
	 * Set data to output label
	 * @param lbl configuration of the label
	 * @param data data to be stored
	 */
	public static void setData(Label lbl, float data) {
		//Store the data by label ID
		m_lblWriteStorage.put(lbl.getId(), Float.valueOf(data));
	}
	
	private static float retrieveFromWriteStorage(Label lbl) {
		float ret = Float.NaN;
		Float data = m_lblWriteStorage.get(lbl.getId());
		
		if( data != null)
			ret = data.floatValue();
		
		return ret;
	}

}
