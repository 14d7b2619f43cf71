package eu.evverix.remotecontrol.ehc602.devices.wiredSensor;

import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.DataPoint;
import eu.evverix.remotecontrol.ehc602.devices.VirtualDevice;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;

import java.util.UUID;

/**
 * Classe astratta per la gestione di sensori di grandezze ambientali
 */
public abstract class GenericWiredSensor extends VirtualDevice
{
	// numero di misure fisiche e virtuali in totale
	public static final int NUM_MEASURES = 6;
	// sensori generici
	public static final int TEMPERATURE = 0;
	/**
	 * Indices 0 to 5 are slots in m_data; getData, getDataName, getDataDescr, getMeasureUnit and
	 * getCloudData all switch on these same values, so renumbering one means updating every
	 * switch.
	 */
	public static final int HUMIDITY_REL = 1;
	public static final int CO2 = 2;
	public static final int PRESSURE = 3;
	public static final int FLOW_VELOCITY = 4;
	public static final int VOLUME_FLOW = 5;
	/**
	 * Sits above the six measure slots (0 to 5), so diagnostic indices never overlap a measure
	 * index.
	 */
	public static final int DIAGNOSTICS_OFFSET = 8;
	// nomi dei dati
	protected static final String DP_NAME_Temperature = "temperature";
	protected static final String DP_NAME_HumidityRel = "humidity";
	protected static final String DP_NAME_CO2 = "co2";
	protected static final String DP_NAME_DiffPressure = "pressure";
	protected static final String DP_NAME_FlowVelocity = "flowvelocity";
	protected static final String DP_NAME_VolumeFlow = "volumeflow";

	/**
	 * Costruttore
	 *
	 * @param virtualAddress numerico identificativo del device virtuale
	 * @param address indirizzo del device sul bus
	 * @param baudrate codice del baudrate (SerialBus.BAUDRATE_*)
	 * @param parity parita' (SerialConnection.PARITY_*)
	 * @param uuid id alfanumerico del device virtuale
	 * @param model tipo testuale del device
	 * @param description nome di default del device
	 * @param parent riferimento al device padre
	 */
	public GenericWiredSensor(int virtualAddress, int address, int baudrate, int parity, UUID uuid, String model, String description,
	                          BaseDevice parent)
	{
		// The category is always "mdbsensor", whatever baudrate and parity the subclass passes
		// in.
		super(virtualAddress, address, uuid, "mdbsensor", model, baudrate, parity,
		      description, parent);
	}

	/**
	 * Inizializza le strutture dati interne
	 */
	@Override
	protected void initData()
	{
		super.initData();

		// Sized by NUM_MEASURES; every subclass indexes m_data with the constants above, so all
		// six slots must exist.
		m_data = new DataPoint[NUM_MEASURES];

		// The calls nest, so TEMPERATURE is created first and VOLUME_FLOW last, each one taking
		// the previous result as its second argument. Only temperature uses its own tag set
		// (getTemperatureHisTags).
		createDataPoint(VOLUME_FLOW,
		    createDataPoint(FLOW_VELOCITY,
		        createDataPoint(PRESSURE,
		            createDataPoint(CO2,
		                createDataPoint(HUMIDITY_REL,
		                    createDataPoint(TEMPERATURE,
		                        0, 3, "air zone " + getTemperatureHisTags(), "\u00b0C"), // 0
		                    0, "sensor humidity air zone " + getHisTags(), "%"), // 1
		                0, "sensor co2 air zone " + getHisTags(), "ppm"), // 2
		            0, "sensor air pressure " + getHisTags(), null), // 3
		        2, "sensor air velocity " + getHisTags(),
		        null), // 4
		    2, "sensor air flow " + getHisTags(), null); // 5


		// Every slot starts reset; subclasses then mark the measures they do not supply as
		// unavailable.
		for(int i = 0; i < m_data.length; i++)
		{
			m_data[i].reset();
		}
	}

	/**
	 * Restituisce il valore della misura/grandezza
	 *
	 * @param index indice della grandezza
	 * @return valore della grandezza
	 */
	@Override
	public Number getData(int index)
	{
		Number valore = null;

		switch(index)
		{
			case TEMPERATURE:
				valore = m_data[TEMPERATURE].getValue();
				break;

			case HUMIDITY_REL:
				valore = m_data[HUMIDITY_REL].getValue();
				break;

			case CO2:
				valore = m_data[CO2].getValue();
				break;

			case PRESSURE:
				valore = m_data[PRESSURE].getValue();
				break;

			case FLOW_VELOCITY:
				// The stored flow velocity is divided by ten here, so a raw 35 reads as 3.5. Only
				// getData scales; getCloudData and getDecodedData do not go through this path.
				valore = m_data[FLOW_VELOCITY].getValue().floatValue() / 10.0f;
				break;

			case VOLUME_FLOW:
				valore = m_data[VOLUME_FLOW].getValue();
				break;

			default:
				// An unknown index yields 0, not null, so callers can't tell it apart from a real
				// zero reading.
				valore = 0;
		}
		return valore;
	}

	/**
	 * Restituisce il valore della variabile come stringa
	 *
	 * @param index indice della grandezza
	 * @return testo della variabile
	 */
	@Override
	public String getDecodedData(int index)
	{
		switch(index)
		{
			case HUMIDITY_REL:
			case CO2:
				// Humidity and CO2 are shown as whole numbers, with no decimals.
				return Integer.toString(m_data[index].getIntValue());
		}

		// default -> anything else
		return super.getDecodedData(index);
	}

	/**
	 * Lettore del protocollo
	 * 
	 * @return istanza del protocollo
	 * @throws Exception 
	 */
	@Override 
	public Protocol getProtocol() throws Exception
	{
		if(m_protocol == null)
		{
			// Without a port on the parent there is no bus to talk on, so this fails before any
			// protocol object is built.
			if(m_parent.getPort() == null)
			{
				throw new Exception("Error: comm port not specified!");
			}
			
			m_protocol = new ModbusMasterRtuProtocol(m_parent.getPort());
		}

		// The protocol is created once and reused on later calls. Subclasses that override this
		// method may hold a different protocol type in m_protocol.
		return (ModbusMasterRtuProtocol)m_protocol;
	}

	/**
	 * Restituisce il numero di dati salvabili sulla History per questo device
	 *
	 * @return numero di dati
	 */
	@Override
	public int getNumData()
	{
		// Every subclass reports six history values, including those marked unavailable.
		return NUM_MEASURES;
	}

	/**
	 * Restituisce i dati in forma di stringa codificata per trasmissione cloud
	 * 
	 * @return dati codificati
	 */
	@Override 
	public String[] getCloudData()
	{
		String valore[] = new String[NUM_MEASURES];
		// Array positions match the index constants, so slot k always carries measure k.
		valore[0] = get(TEMPERATURE, -1); // temperature
		valore[1] = get(HUMIDITY_REL, -1); // humidity
		valore[2] = get(CO2, -1); // co2
		valore[3] = get(PRESSURE, -1); 
		valore[4] = get(FLOW_VELOCITY, -1); 
		valore[5] = get(VOLUME_FLOW, -1); 
		return valore;
	}

	/**
	 * Restituisce il nome della misura/grandezza
	 *
	 * @param index indice della grandezza
	 * @return nome della grandezza
	 */
	@Override
	protected String getDataName(int index)
	{
		// An unknown index returns an empty name, not null.
		String nome = "";

		switch(index)
		{
			case TEMPERATURE: nome = DP_NAME_Temperature; break;
			case HUMIDITY_REL: nome = DP_NAME_HumidityRel; break;
			case CO2: nome = DP_NAME_CO2; break;
			case PRESSURE: nome = DP_NAME_DiffPressure; break;
			case FLOW_VELOCITY: nome = DP_NAME_FlowVelocity; break;
			case VOLUME_FLOW: nome = DP_NAME_VolumeFlow; break;
		}
		return nome;
	}

	/**
	 * Restituisce la descrizione della misura/grandezza
	 *
	 * @param index indice della grandezza
	 * @return descrizione della grandezza
	 */
	@Override
	protected String getDataDescr(int index)
	{
		String nome = "";

		switch(index)
		{
			case TEMPERATURE:
				nome = Messages.getString("CO2S.Desc_Temperature");
				break;

			case HUMIDITY_REL:
				nome = Messages.getString("CO2S.Desc_HumidityRel");
				break;

			case CO2:
				nome = Messages.getString("CO2S.Desc_CO2");
				break;

			case PRESSURE:
				nome = Messages.getString("PRESS.Desc_DiffPressure");
				break;

			case FLOW_VELOCITY:
				nome = Messages.getString("AIRFLOW.Desc_FlowVelocity");
				break;

			case VOLUME_FLOW:
				nome = Messages.getString("AIRFLOW.Desc_VolumeFlow");
				break;
		}
		return nome;
	}

	/**
	 * Restituisce la misura della variabile
	 * 
	 * @param index indice della variabile
	 * @return unita' di misura
	 */
	@Override 
	public String getMeasureUnit(int index)
	{
		String unit = "";

		// An index at or above NUM_MEASURES, such as a diagnostic index, gets an empty unit.
		if(index < NUM_MEASURES)
		{
			switch(index)
			{
				case TEMPERATURE: unit = Messages.getString("MEASURE.def_Degree"); break;
				case HUMIDITY_REL: unit = Messages.getString("MEASURE.def_Perc"); break;
				case CO2: unit = Messages.getString("MEASURE.def_ppm"); break;
				case PRESSURE: unit = Messages.getString("MEASURE.def_Pressure"); break;
				case FLOW_VELOCITY: unit = Messages.getString("MEASURE.def_AirSpeed"); break;
				case VOLUME_FLOW: unit = Messages.getString("MEASURE.def_m3h"); break;
			}
		}
		return unit;
	}

	/**
	 * Indice di base per la diagnostica, -1 se non usata
	 *
	 * @return indice di base per la diagnostica, -1 se non usata
	 */
	@Override
	protected int getDiagnosticOffset()
	{
		// Diagnostics start at index 8 for all subclasses.
		return DIAGNOSTICS_OFFSET;
	}
}
