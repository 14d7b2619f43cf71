/*
 * Base class for actuator devices that talk Modbus RTU through their parent's port. It exposes
 * four readings: a set point and three temperature sensors, with diagnostic data placed after
 * them. Subclasses fill these readings in tenths of a degree. getCloudData turns the stored
 * readings into strings for cloud export and maps marker values to cloud-specific codes first.
 * getProtocol creates the protocol object on first use and caches it.
 */
package eu.evverix.remotecontrol.ehc602.devices.actuator;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.DataPoint;
import eu.evverix.remotecontrol.ehc602.devices.EditableDeviceInterface;
import eu.evverix.remotecontrol.ehc602.devices.VirtualDevice;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;

import java.util.UUID;

/**
 * Classe Base per i dispositivi Attuatori.
 */
public abstract class GenericActuator 
    extends VirtualDevice
    implements EditableDeviceInterface {
    
    /**
     * The four measure indices fill m_data exactly; DIAGNOSTICS_OFFSET equals NUM_OF_MEASURES, so
     * diagnostic entries begin right after the last sensor.
     */
    public static final int NUM_OF_MEASURES     = 4;
    public static final int MEASURE_SET_POINT   = 0;
    public static final int MEASURE_SENSOR_1    = 1;
    public static final int MEASURE_SENSOR_2    = 2;
    public static final int MEASURE_SENSOR_3    = 3;
    /** Indice di offset dei dati relativi allo stato di diagnostica nell'array dei dati */
    public static final int DIAGNOSTICS_OFFSET      = 4;
    
    protected static final String DP_NAME_Temperature = "temperature%d";
    protected static final String DP_NAME_SetPoint    = "setPoint";
    
    /** attuatore non specificato */
    protected static final int WORKING_MODE_UNDEFINED = -1;
    
    /** Valori di sistema per l'indicazione dello stati di Sensori */
    public static final int SONDA_ASSENTE = 10000;
    /**
     * Stored marker values that getTemperatureForCloud replaces with the two *_CLOUD codes below.
     */
    protected static final int TEMPERATURE_DISABLED     = 65535;
    protected static final int TEMPERATURE_ERROR        = 65534;
    
    protected static final int TEMPERATURE_DISABLED_CLOUD = -999998;  
    protected static final int TEMPERATURE_ERROR_CLOUD    = -999999;

    
    /**
     * Costruttore
     * 
     * @param virtualAddress -indirizzo virtuale del dispositivo
     * @param address        -indirizzo del dispositivo
     * @param uuid           -chiave identificativa del dispositivo
     * @param model
     * @param baudrate       -codice del baudrate (SerialBus.BAUDRATE_*)
     * @param parity         -parita' (SerialConnection.PARITY_*)
     * @param description    -descrizione del dispositivo
     * @param parent         -parent del dispositivo
     */
	public GenericActuator(int virtualAddress, int address, UUID uuid, String model,
			int baudrate, int parity, String description,
			BaseDevice parent) {
		// The device type "act" is passed here alongside the subclass's model string.
		super(virtualAddress, address, uuid, "act", model, baudrate, parity, description, parent);
		clearData();
	}

    @Override
    protected void initData() {
        super.initData();
        // Java evaluates the innermost call first, so the set point is created before sensors 1 to
        // 3.
        m_data = new DataPoint[NUM_OF_MEASURES];
        createDataPoint(MEASURE_SENSOR_3,
        createDataPoint(MEASURE_SENSOR_2,
        createDataPoint(MEASURE_SENSOR_1, createDataPoint(MEASURE_SET_POINT, 0, 3, "curConvert:\"/10\" aux sp temp", "\u00B0C"),
          		3, getTemperatureTags("ai", 1), "\u00B0C"),
          		3, getTemperatureTags("ai", 2), "\u00B0C"),
          		3, getTemperatureTags("ai", 3), "\u00B0C");
        // Every reading starts in its reset state until a subclass stores a value.
        for(int i = 0; i < m_data.length; i++)
            m_data[i].reset();
    }

	@Override
	protected void clearData() {
		super.clearData();
	}

	@Override
	public String getDataName(int index) {
        String val = null;
        switch (index) {
            case MEASURE_SET_POINT:
                val = DP_NAME_SetPoint;
                break;
            case MEASURE_SENSOR_1:
            case MEASURE_SENSOR_2:
            case MEASURE_SENSOR_3:
                // Converts the index to a 1-based sensor number; for example, MEASURE_SENSOR_2 (2)
                // gives "temperature2".
                int offset = index - MEASURE_SENSOR_1 + 1;
                val = String.format(DP_NAME_Temperature, offset);
                break;
            default:
                val = "";
                break;
        }
        return val;
    }

	@Override
	protected String getDataDescr(int index) {
        String val = null;
        switch (index) {
            case MEASURE_SET_POINT:
                val = Messages.getString("ACT.Desc_SetPoint");
                break;
            case MEASURE_SENSOR_1:
            case MEASURE_SENSOR_2:
            case MEASURE_SENSOR_3:
                int offset = index - MEASURE_SENSOR_1 + 1;
               val = Messages.getDynamicString("ACT.Desc_Temperature", offset);
                break;
            default:
                val = "";
                break;
        }
        return val;
    }
	
    @Override
    public String getMeasureUnit(int index) {
        String val = "";
        // Indices outside 0 to 3 get an empty unit.
        if(index < NUM_OF_MEASURES){
            switch(index) {
                case MEASURE_SET_POINT:
                case MEASURE_SENSOR_1:
                case MEASURE_SENSOR_2:
                case MEASURE_SENSOR_3:
                    val = Messages.getString("MEASURE.def_Degree");
                    break;
            }
        }
        return val;
    }
    
	@Override
	public String[] getCloudData() {
		// One entry per measure, in the same index order as m_data.
		String[] res = new String[NUM_OF_MEASURES];
		res[MEASURE_SET_POINT] = getTemperatureForCloud(m_data[MEASURE_SET_POINT].getIntValue());
		res[MEASURE_SENSOR_1]  = getTemperatureForCloud(m_data[MEASURE_SENSOR_1].getIntValue());
		res[MEASURE_SENSOR_2]  = getTemperatureForCloud(m_data[MEASURE_SENSOR_2].getIntValue());
		res[MEASURE_SENSOR_3]  = getTemperatureForCloud(m_data[MEASURE_SENSOR_3].getIntValue());
		return res;
	}

	protected String getTemperatureForCloud(int value) {
		// Markers are swapped before scaling. For example, 65535 becomes -999998 and is sent as
		// "-99999.8", while an ordinary 215 is sent as "21.5".
		if(value == TEMPERATURE_DISABLED) value = TEMPERATURE_DISABLED_CLOUD;
		else if(value == TEMPERATURE_ERROR) value = TEMPERATURE_ERROR_CLOUD;
		return Float.toString(value / 10f);
	}

    @Override
    public ModbusMasterProtocol getProtocol() throws Exception {
        // Created once from the parent's port and then reused, so a port change after the first
        // call has no effect here. It throws if the parent has no port yet.
        if(m_protocol == null) {
            if(m_parent.getPort() == null) throw new Exception("Error: comm port not specified!");
            m_protocol = new ModbusMasterRtuProtocol(m_parent.getPort());
        }
        return ((ModbusMasterRtuProtocol)m_protocol);
    }

	@Override
	protected int getDiagnosticOffset() {
		// Tells the base class where diagnostic data begins in the data array.
		return DIAGNOSTICS_OFFSET;
	}

}
