package eu.evverix.remotecontrol.ehc602.devices;

import eu.evverix.remotecontrol.ehc602.config.helpers.TAWConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.VirtualDevConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.GspItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.HmrItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.MonitoringItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.SensorItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.Upx798Item;
import eu.evverix.remotecontrol.ehc602.devices.actuator.ACEp;
import eu.evverix.remotecontrol.ehc602.devices.bus.CBus;
import eu.evverix.remotecontrol.ehc602.devices.bus.MBus;
import eu.evverix.remotecontrol.ehc602.devices.bus.Rs485Bus;
import eu.evverix.remotecontrol.ehc602.devices.bus.SerialBus;
import eu.evverix.remotecontrol.ehc602.devices.cbus.UPX798;
import eu.evverix.remotecontrol.ehc602.devices.emr.ElectrexAttoD4;
import eu.evverix.remotecontrol.ehc602.devices.emr.GenericEmr;
import eu.evverix.remotecontrol.ehc602.devices.emr.ImeContoD2;
import eu.evverix.remotecontrol.ehc602.devices.emr.ImeContoD2Mid;
import eu.evverix.remotecontrol.ehc602.devices.emr.ImeContoD4Mid;
import eu.evverix.remotecontrol.ehc602.devices.emr.ImeContoD4Pd;
import eu.evverix.remotecontrol.ehc602.devices.emr.ImeContoD4PtMidNew;
import eu.evverix.remotecontrol.ehc602.devices.emr.ImeNemoD4EC;
import eu.evverix.remotecontrol.ehc602.devices.emr.ImeNemoD4LPlus;
import eu.evverix.remotecontrol.ehc602.devices.emr.ImeNemoD4LeMP;
import eu.evverix.remotecontrol.ehc602.devices.emr.ImeNemoD4LeTP;
import eu.evverix.remotecontrol.ehc602.devices.emr.SchneiderIEM2055;
import eu.evverix.remotecontrol.ehc602.devices.emr.SchneiderIEM3x55;
import eu.evverix.remotecontrol.ehc602.devices.expModules.Esp442;
import eu.evverix.remotecontrol.ehc602.devices.expModules.Est482;
import eu.evverix.remotecontrol.ehc602.devices.expModules.GenericExpModule;
import eu.evverix.remotecontrol.ehc602.devices.expModules.Pec442;
import eu.evverix.remotecontrol.ehc602.devices.gsp.Gsp485;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.CMCHeatMeter;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.EvverixIEF176Resi;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.EvverixIEF276Mbus;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.EvverixIEF276Resi;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.EvverixIEM277;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.EvverixMHFResi;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.EvverixUHFResi;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.EHEngyCalRH33;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.GenericHeatMeter;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.IsoilIFxF100;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.IsoilIsofluxIfxM4E3Modbus;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.IsoilIsofluxIfxM4E3Resi;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.IsoilMV311;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.KamstrupMultical403;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.KamstrupMultical403Resi;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.SensusPolluStatResi;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.StandardMbusHeatMeter;
import eu.evverix.remotecontrol.ehc602.devices.mbusGtw.CMCGateway;
import eu.evverix.remotecontrol.ehc602.devices.mbusGtw.GenericMbusGateway;
import eu.evverix.remotecontrol.ehc602.devices.mbusGtw.ResiMbusModbusGtw;
import eu.evverix.remotecontrol.ehc602.devices.radio.ATR868;
import eu.evverix.remotecontrol.ehc602.devices.radio.Bridge;
import eu.evverix.remotecontrol.ehc602.devices.radio.BridgeConcentrator;
import eu.evverix.remotecontrol.ehc602.devices.radio.COP868;
import eu.evverix.remotecontrol.ehc602.devices.radio.CSW868;
import eu.evverix.remotecontrol.ehc602.devices.radio.ESE00015;
import eu.evverix.remotecontrol.ehc602.devices.radio.ESE0C015;
import eu.evverix.remotecontrol.ehc602.devices.radio.EnerBrainRSIOT;
import eu.evverix.remotecontrol.ehc602.devices.radio.PCP868;
import eu.evverix.remotecontrol.ehc602.devices.radio.STT868;
import eu.evverix.remotecontrol.ehc602.devices.radio.STU868;
import eu.evverix.remotecontrol.ehc602.devices.radio.Sensor;
import eu.evverix.remotecontrol.ehc602.devices.radio.SensorConcentrator;
import eu.evverix.remotecontrol.ehc602.devices.radio.THP868;
import eu.evverix.remotecontrol.ehc602.devices.rfg.RFG44x;
import eu.evverix.remotecontrol.ehc602.devices.wiredSensor.GenericWiredSensor;
import eu.evverix.remotecontrol.ehc602.devices.wiredSensor.ProdualPelM;
import eu.evverix.remotecontrol.ehc602.devices.wiredSensor.RheasgardKLGFVT;
import eu.evverix.remotecontrol.ehc602.devices.wiredSensor.SAC002;
import eu.evverix.remotecontrol.ehc602.devices.wiredSensor.SAC002Mbus;
import eu.evverix.remotecontrol.ehc602.devices.wiredSensor.SAC020;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.util.UUID;

/**
 * Factory creating monitoring devices from their configuration.
 *
 */
public class MonitoringDeviceFactory {

	/**
	 * Creates a device on the basis of its category and model name.
	 *
	 * @param monitoringItem The MonitoringItem device configuration
	 * @param parent The parent BaseDevice
	 *
	 * @return A new object BaseDevice
	 */
	public static BaseDevice create(MonitoringItem monitoringItem, BaseDevice parent) {

		BaseDevice baseDevice = null;

		// The driver and the polling period are both looked up by model name, and every value is
		// logged before dispatch so a failed creation can be traced to its configuration.
		UUID id = monitoringItem.getId();
		Logger.log("ID: "+id);
		String model = monitoringItem.getModel();
		Logger.log("model: "+model);
		// The driver may be null; only createHeatMeter uses it to choose between driver-based and
		// model-based selection, and the other creators accept it without using it.
		String driver = VirtualDevConfigurationHelper.getModelDriver(monitoringItem.getModel());
		Logger.log("driver: "+driver);
		int period = VirtualDevConfigurationHelper.getPollingPeriod(monitoringItem.getModel());
		Logger.log("period: "+period);
		int address = monitoringItem.getAddress();
		Logger.log("address: "+address);
		int vaddress = monitoringItem.getVirtualAddress();
		Logger.log("virtualAddress: "+vaddress);
		String description = monitoringItem.getDescription();
		Logger.log("description: "+description);
		String category = monitoringItem.getCategory();
		Logger.log("category: "+category);

		// Unknown categories fall through to default and return null. Switching on a null category
		// throws NullPointerException, because Java string switches dereference the value.
		switch(category) {
		case "bus":
			baseDevice = createBus(id, model,driver,address, description,parent);
			break;
		case "emr1":
		case "emr3":
			baseDevice = createEmr(id, model,driver,address,vaddress,description,parent);
			break;
		case "hmr":
			baseDevice = createHeatMeter(id, model,driver,address,vaddress,description,parent,monitoringItem);
			break;
		case "gsp":
			baseDevice = createGsp(id, model,driver,address,vaddress,description,monitoringItem,parent);
			break;
		case "exp":
			baseDevice = createExpModule(id, model,driver,address,vaddress,description,parent);
			break;
		case "bridge":
			baseDevice = createRadioBridge(id, model, driver, address, description,parent);
			break;
		case "brgc":
			baseDevice = createRadioBridgeConcentrator(id, model, driver, address, description,parent);
			break;
		case "csw":
			baseDevice = createRadioSensorConcentrator(id, model, driver, address, vaddress, description,parent);
			break;
		case "sensor":
			baseDevice = createRadioSensor(id, model, driver, address, vaddress,description,monitoringItem,parent);
			break;
		case "mdbsensor":
			baseDevice = createModbusSensor(id, model, driver, address, vaddress,description,parent);
			break;
		case "act":
			baseDevice = createActuator(id, model, driver, address, vaddress,description,parent);
			break;
		case "rfg":
			baseDevice = createRFG(id, model, driver, address, vaddress,description,parent);
			break;
		case "mbusgtw":
			baseDevice = createMbusGateway(id, model, driver, address, description,parent);
			break;
		case "cbusdev":
			baseDevice = createUpx798(id, model, driver, address, vaddress, description,parent,monitoringItem);
			break;
		default: 
			break;
		}

		// The polling period is applied after construction and only to PhysicalDevice instances;
		// other BaseDevice types keep whatever their constructor set. A null result from an
		// unknown category or model skips this step and is returned as null.
		if (baseDevice!=null) {
			if (baseDevice instanceof PhysicalDevice) {
				// Only the direct parent is checked. A device nested deeper under a Bridge, or one
				// whose parent is not itself a Bridge, gets the model period looked up from the
				// configuration helper.
				if (parent!=null && parent instanceof Bridge) // devices under a bridge use the radio polling period
					((PhysicalDevice)baseDevice).setPollingPeriod(monitoringItem.getRadioPollingPeriod());
				else 
					((PhysicalDevice)baseDevice).setPollingPeriod(period);	
			}
		}

		return baseDevice;
	}

	/**
	 * Creates a bus object.
	 *
	 * @param id The ID object
	 * @param model The model name
	 * @param driver The driver name
	 * @param address The address
	 * @param description The description
	 * @param parent The parent device
	 *
	 * @return The bus device
	 */
	private static BaseDevice createBus(UUID id, String model,String driver, int address, String description, BaseDevice parent) {

		SerialBus dev = null;

		// Each creator below returns null for a model it does not list, and a null model throws
		// NullPointerException at the switch.
		switch(model) {

		case "rs485":
			// Buses are built without a virtual address, since only the physical address is
			// passed.
			dev = new Rs485Bus(address, id, description, parent);
			break;
		case "mbus":
			dev = new MBus(address, id, description,parent);
			break;
		case "cbus":
			dev = new CBus(address, id, description,parent);
			break;

		}

		return dev;
	}

	/**
	 * Creates a bridge concentrator.
	 *
	 * @param id The ID object
	 * @param model The model name
	 * @param driver The driver name
	 * @param address The address
	 * @param description The description
	 * @param parent The parent device
	 *
	 * @return The bridge concentrator
	 */
	private static BaseDevice createRadioBridgeConcentrator(UUID id, String model,String driver, int address, String description, BaseDevice parent) {

		BridgeConcentrator concentrator = null;

		switch(model) {

		case "brg868c":
			concentrator = new BridgeConcentrator(address, id,description, parent); 
			break;

		}

		return concentrator;

	}



	/**
	 * Creates a radio sensor concentrator.
	 *
	 * @param id The ID object
	 * @param model The model name
	 * @param driver The driver name
	 * @param address The address
	 * @param vaddress The virtual address
	 * @param description The description
	 * @param parent The parent device
	 *
	 * @return The radio sensor concentrator
	 */
	private static BaseDevice createRadioSensorConcentrator(UUID id, String model,String driver, int address, int vaddress, String description, BaseDevice parent) {

		SensorConcentrator concentrator = null;

		switch(model) {

		case "csw868":
			// The virtual address comes first and the physical address second, matching the other
			// virtual device constructors here but not Bridge, which takes the id before the
			// address.
			concentrator = new CSW868(vaddress, address, id, description,parent); 
			break;
		case "ebrsiot":
			concentrator = new EnerBrainRSIOT(vaddress, address, id, description,parent);
			break;

		}

		return concentrator;
	}

	/**
	 * Creates a radio sensor.
	 *
	 * @param id The ID object
	 * @param model The model name
	 * @param driver The driver name
	 * @param address The address
	 * @param vaddress The virtual address
	 * @param description The description
	 * @param monitoringItem The monitoring item object
	 * @param parent The parent device
	 *
	 * @return The radio sensor
	 */
	private static BaseDevice createRadioSensor(UUID id, String model,String driver, int address, int vaddress, String description, MonitoringItem monitoringItem, BaseDevice parent) {

		Sensor sensor = null;

		switch(model) {

		case "stt868": 
			sensor = new STT868(vaddress, address, id, description,parent); 
			break;
		case "stu868": 
			sensor = new STU868(vaddress, address, id, description,parent); 
			break;
		case "thp868": 
			sensor = new THP868(vaddress, address, id, description,parent); 
			break;
		case "pcp868":

			PCP868 p = new PCP868(vaddress, address, id, description,parent); 
			sensor = p;
			// This SensorItem is built from the same monitoringItem that holds the device
			// settings, and it supplies the per-channel description, multiplier, unit and offset.
			SensorItem pcp868Conf = new SensorItem(monitoringItem);
			// two input channels
			for(int i=0; i<2;i++) {
				// The channel index passed to the device is zero-based, while SensorItem getters
				// are one-based. Channel 0 therefore takes getDescr(1), getMult(1) and so on.
				p.setMultiplier(i, pcp868Conf.getDescr(i+1), pcp868Conf.getMult(i+1), pcp868Conf.getUom(i+1), pcp868Conf.getOffset(i+1));
			}
			break;
		case "cop868": 
			sensor = new COP868(vaddress, address, id, description,parent); 
			break;
		case "atr868": 
			sensor = new ATR868(vaddress, address, id, description,parent); 
			break;
		case "ese00015": 
			sensor = new ESE00015(vaddress, address, id, description,parent); 
			break;
		case "ese0c015": 
			sensor = new ESE0C015(vaddress, address, id, description,parent); 
			break;
		}

		return sensor;
	}

	/**
	 * Creates a radio bridge.
	 *
	 * @param id The ID object
	 * @param model The model name
	 * @param driver The driver name
	 * @param address The address
	 * @param description The description
	 * @param parent The parent device
	 *
	 * @return The radio bridge
	 */
	private static BaseDevice createRadioBridge(UUID id,String model, String driver, int address, String description, BaseDevice parent) {

		Bridge bridge = null;

		switch(model) {

		case "brg868":
			// Unlike the other constructors in this factory, Bridge takes the id before the
			// address.
			bridge = new Bridge(id,address,description, parent); 
			break;
		}

		return bridge;
	}

	/**
	 * Creates an EMR device.
	 *
	 * @param id The ID object
	 * @param model The model name
	 * @param driver The driver name
	 * @param address The address
	 * @param vaddress The virtual address
	 * @param description The description
	 * @param parent The parent device
	 *
	 * @return The EMR meter
	 */
	private static VirtualDevice createEmr(UUID id,String model,String driver,int address, int vaddress, String description,BaseDevice parent) {
		GenericEmr dev=null; 

		switch(model) {
		// The model keys do not all match the class names. For example, "mfd418" builds an
		// ImeNemoD4EC and "contod2v1" builds the Mid variant, so adding a model means adding its
		// exact configuration key here.
		case "mfd418"   : dev = new ImeNemoD4EC(vaddress, address, id, description,parent); 
		break;
		case "iem3x55"   : dev = new SchneiderIEM3x55(vaddress, address, id, description,parent); 
		break;
		case "iem2055" : dev = new SchneiderIEM2055(vaddress, address, id, description,parent); 
		break;
		case "contod4pd" : dev = new ImeContoD4Pd(vaddress, address, id, description,parent); 
		break;
		case "contod2v2" : dev = new ImeContoD2(vaddress, address, id, description,parent); 
		break;
		case "contod2v1" : dev = new ImeContoD2Mid(vaddress, address, id, description,parent); 
		break;
		case "nemod4plus": dev = new ImeNemoD4LPlus(vaddress, address, id, description,parent);
		break;
		case "mfd548v2" : dev = new ImeContoD4PtMidNew(vaddress, address, id, description,parent); 
		break;
		case "mfd548v1" : dev = new ImeContoD4Mid(vaddress, address, id, description,parent); 
		break;
		case "mfd428" : dev = new ImeNemoD4LeMP(vaddress, address, id, description,parent); 
		break;
		case "mfd448" :	dev = new ImeNemoD4LeTP(vaddress, address, id, description,parent); 
		break;
		case "attod4":  dev = new ElectrexAttoD4(vaddress, address, id, description,parent);
		break;

		}

		return dev;
	}

	/**
	 * Creates a GSP device.
	 *
	 * @param id The ID object
	 * @param model The model name
	 * @param driver The driver name
	 * @param address The address
	 * @param vaddress The virtual address
	 * @param description The description
	 * @param monitoringItem The monitoring item object
	 * @param parent The parent device
	 *
	 * @return The GSP sensor
	 */
	private static VirtualDevice createGsp(UUID id,String model,String driver, int address, int vaddress, String description, MonitoringItem monitoringItem, BaseDevice parent) {
		Gsp485 dev =null; 
		switch(model) {
		case "gsp485": 
			// Only two inputs are configured, numbered 1 and 2 in the GspItem, and they are passed
			// as two flat groups of description, multiplier, unit and offset in that order.
			GspItem gspItem = new GspItem(monitoringItem);
			dev = new Gsp485(vaddress, address, id, description,parent); 
			// Argument order is description, multiplier, unit, offset for each input. The heat
			// meter array version below takes description, multiplier, unit, offset arrays in the
			// same order, but the offset comes last in both.
			dev.setMultiplierInfo(gspItem.getDescr(1), 
					gspItem.getMult(1), 
					gspItem.getUom(1),
					gspItem.getOffset(1),
					gspItem.getDescr(2), 
					gspItem.getMult(2), 
					gspItem.getUom(2),
					gspItem.getOffset(2));
			break;
		}

		return dev;
	}

	/**
	 * Creates an expansion module.
	 *
	 * @param id The ID object
	 * @param model The model name
	 * @param driver The driver name
	 * @param address The address
	 * @param vaddress The virtual address
	 * @param description The description
	 * @param parent The parent device
	 *
	 * @return The expansion module
	 */
	private static VirtualDevice createExpModule(UUID id,String model,String driver, int address, int vaddress, String description,BaseDevice parent) {
		GenericExpModule dev =null; 

		switch(model) {
		case "pec442": 
			dev = new Pec442(vaddress, address, id, description,parent); 
			break;
		case "esp442": 
			dev = new Esp442(vaddress, address, id, description,parent); 
			break;	
		case "est482": 
			dev = new Est482(vaddress, address, id, description,parent); 
			break;

		}

		return dev;
	}

	/**
	 * Creates a heat meter.
	 *
	 * @param id The ID object
	 * @param model The model name
	 * @param driver The driver name
	 * @param address The address
	 * @param vaddress The virtual address
	 * @param description The description
	 * @param parent The parent device
	 * @param monitoringItem The monitoring item object
	 *
	 * @return The heat meter
	 */
	private static VirtualDevice createHeatMeter(UUID id,String model,String driver, int address, int vaddress, String description, BaseDevice parent, MonitoringItem monitoringItem) {

		GenericHeatMeter dev =null; 

		// Any exception while building or configuring a heat meter is logged and swallowed, so
		// callers see only a null or partially configured device and never an exception.
		try {

			// When a driver is configured it takes precedence and the model name is ignored for
			// selection. A driver other than "stdmbusmeter" yields null even if the model alone
			// would match a case below.
			if (driver != null) {
				// a driver is configured for the model
				switch(driver) {
				case "stdmbusmeter"	: 
					// The constant arguments 4 and 2 are passed unchanged for every model using
					// this driver. Both this branch and the model branch below must keep the same
					// values to build identical meters.
					dev = new StandardMbusHeatMeter(vaddress, address, id, model, description, 4, 2, parent); 
					break;
				}
			} else {
				// otherwise select by model name
				switch(model) {
				case "ifxf100"   : dev = new IsoilIFxF100(vaddress, address, id, description,parent); 
				break;
				case "ief176"    : dev = new EvverixIEF176Resi(vaddress, address, id, description,parent);
				break;
				case "ief276"    : 
					// The same model maps to two classes depending on the parent. Under an M-Bus
					// gateway it is built as the Resi variant, and under any other parent,
					// including null, as the M-Bus variant.
					if(parent instanceof GenericMbusGateway) {
						dev = new EvverixIEF276Resi(vaddress, address, id, description,parent);
					} else dev = new EvverixIEF276Mbus(vaddress, address, id, description,parent);
					break;
				case "pollustat" : dev = new SensusPolluStatResi(vaddress, address, id, description,parent);
				break;
				case "engycalrh33": dev = new EHEngyCalRH33(vaddress, address, id, description,parent);
				break;
				case "uhf": dev = new EvverixUHFResi(vaddress, address, id, description,parent);
				break;
				case "mhf": dev = new EvverixMHFResi(vaddress, address, id, description,parent);
				break;
				case "kam403mbus"  : dev = new KamstrupMultical403Resi(vaddress, address, id, description,parent);
				break;
				case "kam403modbus"  : dev = new KamstrupMultical403(vaddress, address, id, description,parent);
				break;
				case "iem277" : dev = new EvverixIEM277(vaddress, address, id, description,parent); 

				// try to set automatically the energy uom parameter
				if (dev!=null) {
					// The energy unit is read from the "hmr" device map by id, not from the
					// monitoringItem passed in. If the id is missing from that map, the cast or
					// the HmrItem construction can throw. The catch below then logs it and returns
					// null, because dev is reset to null only when the exception is thrown before
					// assignment; here dev is already set, so the half-configured meter is still
					// returned.
					HmrItem hmrItem = new HmrItem((MonitoringItem) VirtualDevConfigurationHelper.getDeviceMap("hmr").get(id));
					((EvverixIEM277) dev).setEnergyUnit(hmrItem.getEnergyUom());
				}

				break;	
				case "isofluxm4" : dev = new IsoilIsofluxIfxM4E3Resi(vaddress, address, id, description,parent);
				break;
				case "isofluxm4modbus" : dev = new IsoilIsofluxIfxM4E3Modbus(vaddress, address, id, description,parent);
				break;
				case "isoilmv311" : dev = new IsoilMV311(vaddress, address, id, description,parent);
				break;
				case "cmcmeter" : dev = new CMCHeatMeter(vaddress, address, id, description,parent);
				break;
				case "stdmbusmeter"	: 
					dev = new StandardMbusHeatMeter(vaddress, address, id, model, description, 4, 2, parent); 
					break;
				}
			}

			if (dev!=null) {
				// Only these two models get fixed settings: three unnamed inputs with multiplier
				// 1, offset 0 and unit m3, so a raw reading of 12.5 is stored as 12.5 m3. Every
				// other heat meter reads its three inputs from the HmrItem.
				if (model.equals("cmcmeter") || model.equals("kam403modbus")) { // no multipliers needed
					dev.setMultiplierInfo(
							new String[] {"","",""},
							new double[] {1,1,1}, 
							new String[] {"m3","m3","m3"},
							new double[] {0,0,0});
				} else {
					// Inputs are numbered from 1 in the configuration, so array slot i holds input
					// i+1. For example, desc[0] is getDescr(1).
					HmrItem hmrItem = new HmrItem(monitoringItem);
					// three configurable inputs
					String[] desc = new String[3];
					double[] mult = new double[3];
					double[] offs = new double[3];
					String[] uom = new String[3];
					for(int i=0;i<3;i++) {
						desc[i] = hmrItem.getDescr(i+1);
						mult[i] = hmrItem.getInputMultiplier(i+1);
						offs[i] = hmrItem.getInputOffset(i+1);
						uom[i] = hmrItem.getInputUom(i+1);
					}
					dev.setMultiplierInfo(desc,mult,uom,offs);
				}
			}

		} catch (Exception e) {
			Logger.logException(e);
		}

		return dev;
	}

	
	/**
	 * Creates a Modbus sensor.
	 *
	 * @param id The ID object
	 * @param model The model name
	 * @param driver The driver name
	 * @param address The address
	 * @param vaddress The virtual address
	 * @param description The description
	 * @param parent The parent device
	 *
	 * @return The Modbus sensor
	 */
	private static VirtualDevice createModbusSensor(UUID id,String model,String driver, int address, int vaddress, String description, BaseDevice parent) {
		GenericWiredSensor dev = null; 

		switch(model) {
		case "sac020": 
			dev = new SAC020(vaddress, address, id, description, parent);
			break;
		case "sac002": 
			dev = new SAC002(vaddress, address, id, description, parent);
			break;
		case "sac002mbus": 
			dev = new SAC002Mbus(vaddress, address, id, description, parent);
			break;
		case "rheasgardklgfvt": 
			dev = new RheasgardKLGFVT(vaddress, address, id, description,parent); 
			break;
		case "produalpelm": 
			dev = new ProdualPelM(vaddress, address, id, description,parent); 
			break;
		}

		return dev;
	}


	/**
	 * Creates an actuator.
	 *
	 * @param id The ID object
	 * @param model The model name
	 * @param driver The driver name
	 * @param address The address
	 * @param vaddress The virtual address
	 * @param description The description
	 * @param parent The parent device
	 *
	 * @return The actuator
	 */
	private static VirtualDevice createActuator(UUID id,String model,String driver, int address, int vaddress, String description, BaseDevice parent) {
		ACEp dev = null; 	

		switch(model) {
		case "acep": 
			dev = new ACEp(vaddress, address, id, description,parent); 
			break;
		}

		return dev;
	}


	/**
	 * Creates an RFG44x device.
	 *
	 * @param id The ID object
	 * @param model The model name
	 * @param driver The driver name
	 * @param address The address
	 * @param vaddress The virtual address
	 * @param description The description
	 * @param parent The parent device
	 *
	 * @return The RFG44x device
	 */
	private static VirtualDevice createRFG(UUID id, String model, String driver, int address, int vaddress, String description, BaseDevice parent) {
		RFG44x dev = null; 

		switch (model) {
		case "rfg44x":

			dev = new RFG44x(vaddress, address,id,description, parent);
			break;
		}
		return dev;
	}


	/**
	 * Creates an mbus gateway.
	 *
	 * @param id The ID object
	 * @param model The model name
	 * @param driver The driver name
	 * @param address The address
	 * @param description The description
	 * @param parent The parent device
	 *
	 * @return The MBUS gateway
	 */
	private static VirtualDevice createMbusGateway(UUID id,String model, String driver, int address, String description, BaseDevice parent) {
		GenericMbusGateway dev = null; 

		switch(model) {
		case "cmc42x": 
			dev = new CMCGateway(address, id, description,parent);
			break;
		// Both protocol versions share one class; the model string is passed through so the
		// gateway can tell them apart.
		case "cdpv1":
		case "cdpv2": 
			// Unlike the CMC gateway, this constructor also receives the model name.
			dev = new ResiMbusModbusGtw(address, id, model, description,parent);
			break;

		}


		return dev;
	}

	/**
	 * Creates an UPX798c1 device
	 *
	 * @param id The ID object
	 * @param model The model name
	 * @param driver The driver name
	 * @param address The address
	 * @param vaddress The virtual address
	 * @param description The description
	 * @param parent The parent device
	 * @param monitoringItem The MonitoringItem object
	 *
	 * @return The UPX798c1 driver object
	 */
	private static VirtualDevice createUpx798(UUID id, String model, String driver, int address, int vaddress, String description, BaseDevice parent, MonitoringItem monitoringItem) {

		UPX798 dev = null; 

		switch (model) {
		case "upx798c1":
			Upx798Item upx798Item = new Upx798Item(monitoringItem);
			// The apartment count from the configuration is fixed at construction.
			dev = new UPX798(vaddress, address, id,upx798Item.getNumApartments(), description, parent);

			// The automatic date update flag comes from global configuration, not from this item,
			// so every UPX798 built here gets the same setting.
			boolean automaticDateUpdate = TAWConfigurationHelper.getDateAutomaticUpdate(); 
			((UPX798)dev).setAutomaticDateUpdateEnbl(automaticDateUpdate);

			break;
		}
		return dev;
	}



}
