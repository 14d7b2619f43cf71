/*
 * Models an expansion module that has two temperature points and four inputs, each digital or
 * analog, held in 14 data points. getCommands issues a configuration read and a measurement read.
 * parse decodes each reply by idData into the Copy configuration arrays and the data points, and
 * updateData later copies that configuration into the live arrays that getInputValueComputed
 * reads. Each analog input also gets a computed point through AnalogInputParametrization, which
 * supplies the names and units of those points from configuration.
 */
package eu.evverix.remotecontrol.ehc602.devices.expModules;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.DataPoint;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;

import java.util.UUID;

public class Esp442 extends GenericExpModule {
	public final static int NUM_MEASURES=14;

	public final static int SENSOR_CFG_GENERIC= 0;
	public final static int SENSOR_CFG_TDA5= 1;
	public final static int SENSOR_CFG_PT1000_150= 2;
	public final static int SENSOR_CFG_PT1000_500= 3;
	public final static int SENSOR_CFG_NTC_1K= 4;
	public final static int SENSOR_CFG_NTC_10K= 5;

	public final static int INPUT_CFG_DIGITAL= 0;
	public final static int INPUT_CFG_ANALOG= 1;

	public final static int NUM_INPUT= 4;

	/**
	 * In the m_data layout, input n (0 to 3) sits at INPUT_1_DIGITAL + n, INPUT_1_ANALOG + n and
	 * INPUT_1_COMPUTED + n.
	 */
	public final static int TEMPERATURE_1= 0;
	public final static int TEMPERATURE_2= 1;

	public final static int INPUT_1_DIGITAL= 2;
	public final static int INPUT_2_DIGITAL= 3;
	public final static int INPUT_3_DIGITAL= 4;
	public final static int INPUT_4_DIGITAL= 5;

	public final static int INPUT_1_ANALOG= 6;
	public final static int INPUT_2_ANALOG= 7;
	public final static int INPUT_3_ANALOG= 8;
	public final static int INPUT_4_ANALOG= 9;


	public final static int INPUT_1_COMPUTED= 10;
	public final static int INPUT_2_COMPUTED= 11;
	public final static int INPUT_3_COMPUTED= 12;
	public final static int INPUT_4_COMPUTED= 13;

	public final static int DIAGNOSTICS_OFFSET= 18;
	/**
	 * parse writes only the Copy arrays; the arrays without the suffix change only in updateData
	 * and clearData.
	 */
	protected int[] m_sensorsConfig= new int[2];
	protected int[] m_sensorsConfigCopy= new int[2];
	/**
	 * Each entry holds one configuration bit: 0 for INPUT_CFG_DIGITAL or 1 for INPUT_CFG_ANALOG.
	 */
	protected int[] m_inputsConfig= new int[4];
	protected int[] m_inputsConfigCopy= new int[4];

	public Esp442(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent) {
		super(virtualAddress, address, uuid, "esp442", description, parent);

		clearData();
	}

	@Override
	protected void initData() {
		super.initData();

		// The parent's array is replaced by one with a slot for each of the 14 indices created
		// below.
		m_data= new DataPoint[NUM_MEASURES];

		// each call returns the value passed on to the next data point
		int instance = createDataPoint(TEMPERATURE_1, 0, 3, getTemperatureTags("ai", 5), "°C");
		instance = createDataPoint(TEMPERATURE_2, instance, 3, getTemperatureTags("ai", 6), "°C");

		instance = createDataPoint(INPUT_1_DIGITAL, instance, 0, getObjTags("bi", 1), null);
		instance = createDataPoint(INPUT_2_DIGITAL, instance, 0, getObjTags("bi", 2), null);
		instance = createDataPoint(INPUT_3_DIGITAL, instance, 0, getObjTags("bi", 3), null);
		instance = createDataPoint(INPUT_4_DIGITAL, instance, 0, getObjTags("bi", 4), null);

		instance = createDataPoint(INPUT_1_ANALOG, instance, 0, getObjTags("ai", 1), null);
		instance = createDataPoint(INPUT_2_ANALOG, instance, 0, getObjTags("ai", 2), null);
		instance = createDataPoint(INPUT_3_ANALOG, instance, 0, getObjTags("ai", 3), null);
		instance = createDataPoint(INPUT_4_ANALOG, instance, 0, getObjTags("ai", 4), null);

		// The computed unit is read once here with the 0-based input number, while
		// getMeasureUnit(int) reads it again on each call.
		instance = createDataPoint(INPUT_1_COMPUTED, instance, 2, getObjTags("av", 1),
				AnalogInputParametrization.getMeasureUnit(m_id, INPUT_1_COMPUTED-INPUT_1_COMPUTED));
		instance = createDataPoint(INPUT_2_COMPUTED, instance, 2, getObjTags("av", 2),
				AnalogInputParametrization.getMeasureUnit(m_id, INPUT_2_COMPUTED-INPUT_1_COMPUTED));
		instance = createDataPoint(INPUT_3_COMPUTED, instance, 2, getObjTags("av", 3),
				AnalogInputParametrization.getMeasureUnit(m_id, INPUT_3_COMPUTED-INPUT_1_COMPUTED));
		createDataPoint(INPUT_4_COMPUTED, instance, 2, getObjTags("av", 4),
				AnalogInputParametrization.getMeasureUnit(m_id, INPUT_4_COMPUTED-INPUT_1_COMPUTED));

		for(int i = 0; i < m_data.length; i++)
		{
			m_data[i].reset();
		}
	}

	@Override
	protected void clearData()
	{
		super.clearData();

		// Only the live arrays are zeroed, so every input counts as digital until updateData
		// copies parsed values in.
		m_sensorsConfig[0]= 0;
		m_sensorsConfig[1]= 0;

		for(int i = 0; i < m_inputsConfig.length; i++)
		{
			m_inputsConfig[i] = 0;
		}
	}

	@Override
	protected void updateData()
	{
		super.updateData();

		// The sensor and input configurations are copied from their parsed copies here.
		m_sensorsConfig[0]= m_sensorsConfigCopy[0];
		m_sensorsConfig[1]= m_sensorsConfigCopy[1];

		for(int i = 0; i < m_inputsConfig.length; i++)
		{
			m_inputsConfig[i]= m_inputsConfigCopy[i];
		}
	}

	@Override
	public int getNumData()
	{
		return NUM_MEASURES;
	}

	@Override
	public void parse(int idData, byte[] data) throws Exception
	{
		int[] values = getProtocol().parse(data);

		if(values == null)
		{
			throw new Exception("Risposta non valida");
		}

		switch (idData) {

		case 0:
			// Reply 0 has three registers: values[1] and values[2] are the sensor settings, and
			// bits 0 to 3 of values[0] are the input types, so 0b0101 makes inputs 1 and 3 analog.
			for(int i = 0; i < m_sensorsConfigCopy.length; i++)
			{
				m_sensorsConfigCopy[i]= values[1 + i];
			}

			for(int i = 0; i < m_inputsConfigCopy.length; i++)
			{
				m_inputsConfigCopy[i]= (values[0] >> i) & 0x01;
			}
			break;

		case 1:
			// Reply 1 has 24 registers: the version is at 0, the digital input word at 2, the
			// temperatures at 3 and 4, and the raw analog values at 20 to 23.
			m_version= values[0];

			for(int i = 0; i < 2; i++)
			{
				// The values 65535 and 65534 become 10001 and 10000 with the error flag set. Any
				// other raw value maps as (raw - 400) / 10, so 650 gives 25.0.
				if(values[3 + i] == 65535)
				{
					m_data[TEMPERATURE_1 + i].setFloatValue(10001.0f);
					m_data[TEMPERATURE_1 + i].setError();
				}
				else if(values[3 + i] == 65534)
				{
					m_data[TEMPERATURE_1 + i].setFloatValue(10000.0f);
					m_data[TEMPERATURE_1 + i].setError();
				}
				else
				{
					m_data[TEMPERATURE_1 + i].setFloatValue((values[3 + i] - 400) / 10.0f);
				}
			}

			for(int i = 0; i < 4; i++)
			{
				// Input types come from the Copy array, so reply 0 must be parsed before this one
				// for its settings to apply. A digital input also marks its computed point
				// unavailable.
				if(m_inputsConfigCopy[i] == INPUT_CFG_DIGITAL)
				{
					m_data[INPUT_1_DIGITAL + i].setFloatValue(getDigitalValue(values[2], i));
					m_data[INPUT_1_COMPUTED + i].setUnavailable();
				}
				else
				{
					m_data[INPUT_1_DIGITAL + i].setUnavailable();
				}
			}

			// Because each type is 0 or 1, every input gets exactly one of its digital or analog
			// points set, and the other is marked unavailable.
			for(int i = 0; i < 4; i++)
			{
				if(m_inputsConfigCopy[i] == INPUT_CFG_ANALOG)
				{
					m_data[INPUT_1_ANALOG + i].setFloatValue(values[20 + i]);
					// The computed value is 0 when the device has no configuration entry.
					m_data[INPUT_1_COMPUTED + i].setFloatValue(AnalogInputParametrization.getData(m_id, i, values[20 + i]));
				}
				else
				{
					m_data[INPUT_1_ANALOG + i].setUnavailable();
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public byte[][] getCommands() throws Exception
	{
		byte[][] cmds = new byte[2][];

		// The index order matches parse, and 0x18 is 24 registers, which is enough to reach
		// values[23].
		cmds[0] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x0002, 0x0003);
		cmds[1] = getProtocol().createReadInputRegisterCommand(m_address, 0x0000, 0x0018);

		return cmds;
	}

	@Override
	public String[] getCloudData()
	{
		// Sends ten values: both temperatures, the four digital inputs and the four raw analog
		// inputs, with no computed points. INPUT_CFG_DIGITAL is 0, so in both getters it selects
		// input 1.
		return new String[] {
				"" + m_data[TEMPERATURE_1].getValue(),
				"" + m_data[TEMPERATURE_2].getValue(),
				"" + getDigitalInputValue(INPUT_CFG_DIGITAL),
				"" + getDigitalInputValue(INPUT_2_DIGITAL - INPUT_1_DIGITAL),
				"" + getDigitalInputValue(INPUT_3_DIGITAL - INPUT_1_DIGITAL),
				"" + getDigitalInputValue(INPUT_4_DIGITAL - INPUT_1_DIGITAL),
				"" + getAnalogInputValue(INPUT_CFG_DIGITAL),
				"" + getAnalogInputValue(INPUT_2_ANALOG - INPUT_1_ANALOG),
				"" + getAnalogInputValue(INPUT_3_ANALOG - INPUT_1_ANALOG),
				"" + getAnalogInputValue(INPUT_4_ANALOG - INPUT_1_ANALOG)
		};
	}

	@Override
	public String getDecodedData(int idData)
	{
		String text = "";

		switch(idData)
		{
		case INPUT_1_DIGITAL:
		case INPUT_2_DIGITAL:
		case INPUT_3_DIGITAL:
		case INPUT_4_DIGITAL:
			// Digital inputs print as plain integers, and every other id uses the parent's text.
			text = "" + m_data[idData].getIntValue();
			break;

		default:
			text = super.getDecodedData(idData);
		}

		return text;
	}

	@Override
	protected int getNumInput() {
		return NUM_INPUT;
	}

	/**
	 * Reads the live configuration set by updateData. An index of 4 or more gives 65535.0f;
	 * otherwise a digital input gives its state and an analog one gives its parametrized raw
	 * reading.
	 */
	public float getInputValueComputed(int index)
	{
		if(index >= m_inputsConfig.length)
			return 65535.0f;

		if(m_inputsConfig[index] == INPUT_CFG_DIGITAL)
		{
			return getDigitalInputValue(index);
		}
		else
		{
			return AnalogInputParametrization.getData(m_id, index, getAnalogInputValue(index));
		}
	}

	/**
	 * Indices of 4 and up return 65535 without touching m_data, and getAnalogInputValue does the
	 * same.
	 */
	private int getDigitalInputValue(int index)
	{
		if(index < NUM_INPUT)
			return m_data[INPUT_1_DIGITAL + index].getIntValue();

		return 65535;
	}

	private int getAnalogInputValue(int index)
	{
		if(index < NUM_INPUT)
			return m_data[INPUT_1_ANALOG + index].getIntValue();

		return 65535;
	}

	@Override
	protected String getDataName(int idData)
	{
		String name = null;

		// Names use the 1-based input number, so idData 4 gives "digitalInput3"; unknown ids give
		// null.
		switch(idData)
		{
		case TEMPERATURE_1:
		case TEMPERATURE_2:
			name = String.format("temperature%d", idData - TEMPERATURE_1 + 1);
			break;

		case INPUT_1_DIGITAL:
		case INPUT_2_DIGITAL:
		case INPUT_3_DIGITAL:
		case INPUT_4_DIGITAL:
			name = String.format("digitalInput%d", idData - INPUT_1_DIGITAL + 1);
			break;

		case INPUT_1_ANALOG:
		case INPUT_2_ANALOG:
		case INPUT_3_ANALOG:
		case INPUT_4_ANALOG:
			name = String.format("analogInput%d", idData - INPUT_1_ANALOG + 1);
			break;

		case INPUT_1_COMPUTED:
		case INPUT_2_COMPUTED:
		case INPUT_3_COMPUTED:
		case INPUT_4_COMPUTED:
			name = String.format("computedInput%d", idData - INPUT_1_COMPUTED + 1);
			break;
		}

		return name;
	}

	@Override
	protected String getDataDescr(int idData)
	{
		String descr = null;

		switch(idData)
		{
		case TEMPERATURE_1:
		case TEMPERATURE_2:
			descr = Messages.getDynamicString("EXP.Desc_Temperature", idData - TEMPERATURE_1 + 1);
			break;

		case INPUT_1_DIGITAL:
		case INPUT_2_DIGITAL:
		case INPUT_3_DIGITAL:
		case INPUT_4_DIGITAL:
			descr = Messages.getDynamicString("EXP.Desc_DigitalInput", idData - INPUT_1_DIGITAL + 1);
			break;

		case INPUT_1_ANALOG:
		case INPUT_2_ANALOG:
		case INPUT_3_ANALOG:
		case INPUT_4_ANALOG:
			descr = Messages.getDynamicString("EXP.Desc_AnalogInput", idData - INPUT_1_ANALOG + 1);
			break;

		case INPUT_1_COMPUTED:
		case INPUT_2_COMPUTED:
		case INPUT_3_COMPUTED:
		case INPUT_4_COMPUTED:
			// Uses the configured description, or a localized text with the input number when none
			// is set.
			descr = AnalogInputParametrization.getDataExtendedDescr(m_id, idData - INPUT_1_COMPUTED);
			break;
		}

		return descr;
	}

	@Override
	public String getDataNameDescr(int idData)
	{
		String nameDescr = null;

		switch(idData)
		{
		case INPUT_1_COMPUTED:
		case INPUT_2_COMPUTED:
		case INPUT_3_COMPUTED:
		case INPUT_4_COMPUTED:
			// Computed inputs show their configured description, or the generated name when none
			// is set.
			nameDescr=AnalogInputParametrization.getDataDescr(m_id, idData-INPUT_1_COMPUTED,getDataName(idData));
			break;
		default:
			nameDescr=getDataName(idData);
		}

		return nameDescr;
	}

	@Override
	public String getMeasureUnit(int idData)
	{
		// Ids of 14 or more give an empty string. A computed unit is read from configuration on
		// each call and is null for an unconfigured device.
		if(idData < NUM_MEASURES)
		{
			String uom = "";

			switch(idData)
			{
			case TEMPERATURE_1:
			case TEMPERATURE_2:
				uom = Messages.getString("MEASURE.def_Degree");
				break;

			case INPUT_1_DIGITAL:
			case INPUT_2_DIGITAL:
			case INPUT_3_DIGITAL:
			case INPUT_4_DIGITAL:
				uom = "";
				break;

			case INPUT_1_ANALOG:
			case INPUT_2_ANALOG:
			case INPUT_3_ANALOG:
			case INPUT_4_ANALOG:
				uom = Messages.getString("MEASURE.def_mV");
				break;

			case INPUT_1_COMPUTED:
			case INPUT_2_COMPUTED:
			case INPUT_3_COMPUTED:
			case INPUT_4_COMPUTED:
				uom = AnalogInputParametrization.getMeasureUnit(m_id, idData - INPUT_1_COMPUTED);
				break;

			default:
				uom = "";
			}

			return uom;
		}

		return "";
	}

	@Override
	protected int getDiagnosticOffset()
	{
		return DIAGNOSTICS_OFFSET;
	}
}
