/*
 * Converts raw analog-input readings of expansion modules into configured values, units and
 * labels. Each method looks the device up by UUID in the "exp" configuration map, wraps the entry
 * in an ExpItem and queries it for the 1-based input idxInput + 1. An unknown device yields null,
 * or 0 from getData.
 */
package eu.evverix.remotecontrol.ehc602.devices.expModules;

import eu.evverix.remotecontrol.ehc602.config.helpers.VirtualDevConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ExpItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.MonitoringItem;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;

import java.text.DecimalFormat;
import java.util.UUID;

public class AnalogInputParametrization {
	public static String getPrintableData(UUID idDevice, int idxInput, int dataRaw ) {
		String retVal = null;
		MonitoringItem item=VirtualDevConfigurationHelper.getDeviceMap("exp").get(idDevice);
		if (item!=null) {
			ExpItem eI=new ExpItem(item);
			if (eI.getParamEnable(idxInput+1)) {
				float alfa=eI.getAngCoeff(idxInput+1);
				float beta=eI.getOffset(idxInput+1);
				String uM=eI.getUom(idxInput+1);
				// The slope is stored times 1000: slope 2000, offset -5 and raw 100 give 2 * 100 -
				// 5 = 195, printed as "195.0" followed by the unit.
				float data= ((float)alfa/1000f)*dataRaw+beta;
				// With no pattern, DecimalFormat follows the default locale for its separators and
				// grouping, and exactly one fractional digit is shown.
				DecimalFormat numberFormat = new DecimalFormat();
				numberFormat.setMinimumFractionDigits(1);
				numberFormat.setMaximumFractionDigits(1);
				retVal= (numberFormat.format(data))+" "+uM;
			} else {
				// When parametrization is off, the raw value is shown unchanged with an mV suffix.
				retVal=dataRaw+" mV";
			}

		}
		return retVal;
	}
	public static float getData(UUID idDevice, int idxInput, int dataRaw ) {
		float retVal=0;
		MonitoringItem item=VirtualDevConfigurationHelper.getDeviceMap("exp").get(idDevice);
		if (item!=null) {
			ExpItem eI=new ExpItem(item);
			if (eI.getParamEnable(idxInput+1)) {
				float alfa=eI.getAngCoeff(idxInput+1);
				float beta=eI.getOffset(idxInput+1);
				float data= ((float)alfa/1000f)*dataRaw+beta;
				retVal= data;
			} else {
				// When parametrization is off, the raw value is returned unchanged as a float.
				retVal=dataRaw;
			}
		}
		return retVal;
	}
	public static String getMeasureUnit(UUID idDevice, int idxInput) {
		String retVal=null;
		MonitoringItem item=VirtualDevConfigurationHelper.getDeviceMap("exp").get(idDevice);
		if (item!=null) {
			ExpItem eI=new ExpItem(item);
			if (eI.getParamEnable(idxInput+1)) {
				return eI.getUom(idxInput+1);
			}
			else {
				return "mV";
			}
		}
		return retVal;
	}
	public static String getDataDescr(UUID idDevice, int idxInput, String defaultDataName) {
		String retVal=null;
		MonitoringItem item=VirtualDevConfigurationHelper.getDeviceMap("exp").get(idDevice);
		if (item!=null) {
			ExpItem eI=new ExpItem(item);
			String descr=eI.getDescr(idxInput+1);
			// A null or empty configured description falls back to defaultDataName.
			if (descr!=null && descr.length()!=0)
				retVal=descr;
			else
				retVal=defaultDataName;
		}
		return retVal;
	}
	public static String getDataExtendedDescr(UUID idDevice, int idxInput) {
		String retVal=null;
		MonitoringItem item=VirtualDevConfigurationHelper.getDeviceMap("exp").get(idDevice);
		if (item!=null) {
			ExpItem eI=new ExpItem(item);
			String descr=eI.getDescr(idxInput+1);
			if (descr!=null && descr.length()!=0)
				retVal=descr;
			else
				retVal=Messages.getDynamicString("EXP.Desc_InputComputed",idxInput+1);
		}
		return retVal;
	}


}
