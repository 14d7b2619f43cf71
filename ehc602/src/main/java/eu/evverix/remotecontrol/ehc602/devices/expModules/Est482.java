/*
 * Drives an eight-input expansion module over Modbus RTU. It sends two read-input-register
 * requests, decodes the replies into 32 data points, and exposes them by name, description, unit
 * and as cloud strings. Each input's configuration code, read in reply block 0, decides which of
 * its four data points (temperature, digital, raw analog, computed) gets a value and which is
 * marked unavailable. parse writes configurations into m_inputsConfigCopy, and updateData copies
 * them into m_inputsConfig, which getInputValue and getCloudData read. Block 1 is decoded against
 * the configurations stored by the latest block 0, so block 0 must be parsed first for block 1 to
 * see current settings.
 */
package eu.evverix.remotecontrol.ehc602.devices.expModules;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.DataPoint;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;

import java.util.UUID;

/**
 * Modulo di espansione: EST482
 */
public class Est482 extends GenericExpModule
{
    /**
     * Size of m_data: four groups of eight data points, indexed by the constants below
     * (temperatures 0–7, digital 8–15, raw analog 16–23, computed 24–31).
     */
    public static final int NUM_MEASURES = 32;

    /**
     * Physical input count; it sizes both configuration arrays and bounds the index checks in
     * getInputValue and its helpers.
     */
    public static final int NUM_INPUT = 8;

    /**
     * Each group constant is the data-point index of input 1, and input n of a group sits at that
     * constant plus n-1; parse and the name methods rely on this contiguous layout.
     */
    public static final int TEMPERATURE_1 = 0;
    public static final int TEMPERATURE_2 = 1;
    public static final int TEMPERATURE_3 = 2;
    public static final int TEMPERATURE_4 = 3;
    public static final int TEMPERATURE_5 = 4;
    public static final int TEMPERATURE_6 = 5;
    public static final int TEMPERATURE_7 = 6;
    public static final int TEMPERATURE_8 = 7;

    public static final int INPUT_1_DIGITAL = 8;
    public static final int INPUT_2_DIGITAL = 9;
    public static final int INPUT_3_DIGITAL = 10;
    public static final int INPUT_4_DIGITAL = 11;
    public static final int INPUT_5_DIGITAL = 12;
    public static final int INPUT_6_DIGITAL = 13;
    public static final int INPUT_7_DIGITAL = 14;
    public static final int INPUT_8_DIGITAL = 15;

    public static final int INPUT_1_ANALOG = 16;
    public static final int INPUT_2_ANALOG = 17;
    public static final int INPUT_3_ANALOG = 18;
    public static final int INPUT_4_ANALOG = 19;
    public static final int INPUT_5_ANALOG = 20;
    public static final int INPUT_6_ANALOG = 21;
    public static final int INPUT_7_ANALOG = 22;
    public static final int INPUT_8_ANALOG = 23;

    public static final int INPUT_1_COMPUTED = 24;
    public static final int INPUT_2_COMPUTED = 25;
    public static final int INPUT_3_COMPUTED = 26;
    public static final int INPUT_4_COMPUTED = 27;
    public static final int INPUT_5_COMPUTED = 28;
    public static final int INPUT_6_COMPUTED = 29;
    public static final int INPUT_7_COMPUTED = 30;
    public static final int INPUT_8_COMPUTED = 31;

    /**
     * Returned unchanged by getDiagnosticOffset; it lies past all 32 data-point indexes.
     */
    public static final int DIAGNOSTICS_OFFSET = 40;


    /**
     * Configuration codes as read from the first eight registers of block 0: parse and
     * getInputValue treat every code up to 5 as a temperature probe, 12 as a 0–10 V analog input
     * and 13 as a digital input, and any other code leaves the input's data points unavailable.
     */
    public static final int INPUT_CFG_SENSOR_T5 = 0;
    public static final int INPUT_CFG_SENSOR_PT1000 = 1;
    public static final int INPUT_CFG_SENSOR_NTC1K = 2;
    public static final int INPUT_CFG_SENSOR_NTC10K = 3;
    public static final int INPUT_CFG_SENSOR_PT1000_EXT = 4;
    public static final int INPUT_CFG_SENSOR_NI1000 = 5;
    public static final int INPUT_CFG_0_10V = 12;
    public static final int INPUT_CFG_DIGITAL = 13;
    public static final int INPUT_CFG_POT = 14;
    public static final int INPUT_CFG_DISABLED = 15;


    /**
     * Temperature register value that marks a broken probe; parse casts the register to short
     * first, so 0xFC18 compares equal to -1000.
     */
    public static final short SENSOR_ERROR = -1000;


    /**
     * Published configuration read by getInputValue; clearData sets it to all INPUT_CFG_DIGITAL,
     * and it changes only when updateData copies m_inputsConfigCopy into it.
     */
    protected int[] m_inputsConfig = new int[NUM_INPUT];
    /**
     * Configuration captured by the latest block-0 parse and used by parse itself. It starts
     * zeroed, so before the first block 0 every input counts as a temperature configuration, block
     * 1 marks all digital inputs unavailable, and an updateData would publish zeros.
     */
    protected int[] m_inputsConfigCopy = new int[NUM_INPUT];


    public Est482(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent)
    {
        super(virtualAddress, address, uuid, "est482", description, parent);
        // Sets every published configuration to digital, so getInputValue reports digital values
        // until updateData publishes what the module sent.
        clearData();
    }


    protected void initData()
    {
        super.initData();

        // Allocated here, so the array is rebuilt each time initData runs; the four loops below
        // fill all 32 slots (4 × 8) before the reset loop dereferences them.
        m_data = new DataPoint[NUM_MEASURES];

        // tipi dato: 3 = temperatura, 0 = digitale, 2 = analogico
        int i = 0;
        // createDataPoint returns a running counter that is passed into the next call, so the four
        // loops thread i through all 32 points in group order; the tags pair ai with temperatures
        // and raw analog inputs, bi with digital inputs and av with computed inputs.
        for (int j = 0; j < 8; j++)
            i = createDataPoint(TEMPERATURE_1 + j, i, 3, getTemperatureTags("ai", j + 1), "°C");
        for (int j = 0; j < 8; j++)
            i = createDataPoint(INPUT_1_DIGITAL + j, i, 0, getObjTags("bi", j + 1), null);

        for (int j = 0; j < 8; j++)
            i = createDataPoint(INPUT_1_ANALOG + j, i, 0, getObjTags("ai", j + 1), null);
        // Computed points take their unit from AnalogInputParametrization for this module's m_id
        // and the 0-based input number, the same source getMeasureUnit uses.
        for (int j = 0; j < 8; j++)
            i = createDataPoint(INPUT_1_COMPUTED + j, i, 2, getObjTags("av", j + 1), AnalogInputParametrization.getMeasureUnit(m_id, j));

        // i is reused as a plain index here, now that the counter threading is finished.
        for (i = 0; i < m_data.length; i++)
            m_data[i].reset();
    }


    protected void clearData()
    {
        super.clearData();

        for (int i = 0; i < m_inputsConfig.length; i++)
            m_inputsConfig[i] = INPUT_CFG_DIGITAL;
    }


    /**
     * Publishes the configuration gathered by parse after the inherited update. It copies element
     * by element, so later parses into m_inputsConfigCopy do not change the published array.
     */
    @Override
    protected void updateData()
    {
        super.updateData();

        // aggiorna la configurazione ingressi con quella letta durante il polling
        for (int i = 0; i < m_inputsConfig.length; i++)
            m_inputsConfig[i] = m_inputsConfigCopy[i];
    }

    public int getNumData()
    { return NUM_MEASURES; }


    /**
     * Decodes one reply. Block 0 holds 24 registers (eight configurations, eight temperatures,
     * eight analog readings) and block 1 holds eight digital states, matching the two requests in
     * getCommands. Other block numbers are validated and then ignored. A reply the protocol cannot
     * parse throws before any data point changes.
     */
    public void parse(int blockNumber, byte[] pkt) throws Exception
    {
        int[] blk = getProtocol().parse(pkt);
        if (blk == null)
            throw new Exception("Risposta non valida");

        switch (blockNumber)
        {
        case 0:
            // The configurations are stored first because both block-0 loops below, and later
            // block-1 calls, branch on them.
            for (int i = 0; i < m_inputsConfigCopy.length; i++)
                m_inputsConfigCopy[i] = blk[i];

            // Inputs not configured as a probe get their temperature point marked unavailable
            // rather than left with an old value.
            for (int i = 0; i < 8; i++)
            {
                // configurazioni 0..5: sonde di temperatura
                if (m_inputsConfigCopy[i] <= 5)
                {
                    // se il dato ritornato è 0xFC18, allora vuol dire che la sonda è rotta!!!
                    if ((short) blk[8 + i] == SENSOR_ERROR)
                    {
                        // A broken probe stores SONDA_ASSENTE + 1 (10001) before the error flag,
                        // so readers of the value see that number instead of the raw -1000.
                        m_data[TEMPERATURE_1 + i].setAsTemperature(SONDA_ASSENTE + 1);
                        m_data[TEMPERATURE_1 + i].setError();
                    }
                    else
                        m_data[TEMPERATURE_1 + i].setAsTemperature(blk[8 + i]);
                }
                else
                    m_data[TEMPERATURE_1 + i].setUnavailable();
            }


            // Analog input
            for (int i = 0; i < 8; i++)
                if (m_inputsConfigCopy[i] == INPUT_CFG_0_10V)
                {
                    // Only a 0–10 V configuration fills both analog points. The raw register goes
                    // into the analog point, and the value AnalogInputParametrization.getData
                    // returns for m_id, the input number and that same raw register goes into the
                    // computed point.
                    m_data[INPUT_1_ANALOG + i].setFloatValue(blk[16 + i]);
                    m_data[INPUT_1_COMPUTED + i].setFloatValue(AnalogInputParametrization.getData(m_id, i, blk[16 + i]));
                }
                else
                {
                    m_data[INPUT_1_ANALOG + i].setUnavailable();
                    m_data[INPUT_1_COMPUTED + i].setUnavailable();
                }
            break;


        case 1:
            for (int i = 0; i < 8; i++)
                if (m_inputsConfigCopy[i] == INPUT_CFG_DIGITAL)
                {
                    // Block 1 registers are the eight digital states in input order; each is
                    // stored only when the configuration from the latest block 0 is
                    // INPUT_CFG_DIGITAL.
                    m_data[INPUT_1_DIGITAL + i].setIntValue(blk[i]);
                }
                else
                    m_data[INPUT_1_DIGITAL + i].setUnavailable();
            break;
        }
    }


    public byte[][] getCommands() throws Exception
    {
        byte[][] commands = new byte[2][];

        // One request per reply block: 0x18 (24) input registers starting at 34 for block 0, and 8
        // starting at 74 for block 1. The register layouts in parse assume these counts.
        commands[0] = getProtocol().createReadInputRegisterCommand(m_address, 34, 0x18);
        commands[1] = getProtocol().createReadInputRegisterCommand(m_address, 74, 0x08);

        return commands;
    }


    /**
     * Digital inputs render as their integer value; every other index uses the inherited
     * formatting.
     */
    public String getDecodedData(int index)
    {
        String res = "";

        switch (index)
        {
        case INPUT_1_DIGITAL:
        case INPUT_2_DIGITAL:
        case INPUT_3_DIGITAL:
        case INPUT_4_DIGITAL:
        case INPUT_5_DIGITAL:
        case INPUT_6_DIGITAL:
        case INPUT_7_DIGITAL:
        case INPUT_8_DIGITAL:
            res += "" + m_data[index].getIntValue();
            break;

        default:
            res = super.getDecodedData(index);
        }

        return res;
    }


    /**
     * Ten values in a fixed slot order. The first two always hold SONDA_ASSENTE + 1 (10001), and
     * the next eight hold getInputValue for inputs 1 to 8.
     */
    public String[] getCloudData()
    {
        String[] vars = {
            "" + (SONDA_ASSENTE + 1),
            "" + (SONDA_ASSENTE + 1),
            "" + getInputValue(0),
            "" + getInputValue(1),
            "" + getInputValue(2),
            "" + getInputValue(3),
            "" + getInputValue(4),
            "" + getInputValue(5),
            "" + getInputValue(6),
            "" + getInputValue(7),
        };

        return vars;
    }


    /**
     * Chooses what to report from the published configuration: the digital state, the raw analog
     * value, or for codes 0–5 data point index, which is that input's temperature because
     * TEMPERATURE_1 is 0. Other codes, and indexes of 8 or more, give "65535". Example: input 3
     * configured as 12 returns getAnalogInputValue(2), the point at index 18.
     */
    protected String getInputValue(int index)
    {
        if (index < m_inputsConfig.length)
            if (m_inputsConfig[index] == INPUT_CFG_DIGITAL)
                return "" + getDigitalInputValue(index);
            else if (m_inputsConfig[index] == INPUT_CFG_0_10V)
                return "" + getAnalogInputValue(index);
            else if (m_inputsConfig[index] <= 5)
                return "" + m_data[index].getValue();
            else
                return "65535";
        else
            return "65535";
    }


    protected int getNumInput()
    {
        return NUM_INPUT;
    }


    /**
     * Returns the integer value of digital point 8 + index, or 65535 for an index of 8 or more.
     */
    private int getDigitalInputValue(int index)
    {
        if (index < NUM_INPUT)
            return m_data[INPUT_1_DIGITAL + index].getIntValue();
        else
            return 65535;
    }


    /**
     * Reads raw analog point 16 + index as an integer, or returns 65535 past the last input.
     */
    private int getAnalogInputValue(int index)
    {
        if (index < NUM_INPUT)
            return m_data[INPUT_1_ANALOG + index].getIntValue();
        else
            return 65535;
    }


    /**
     * Fills the group's name format with the 1-based input number; for example, index 10 gives
     * digitalInput3 and index 27 gives computedInput4. Indexes outside 0–31 return null.
     */
    protected String getDataName(int index)
    {
        String res = null;

        switch (index)
        {
            case TEMPERATURE_1:
            case TEMPERATURE_2:
            case TEMPERATURE_3:
            case TEMPERATURE_4:
            case TEMPERATURE_5:
            case TEMPERATURE_6:
            case TEMPERATURE_7:
            case TEMPERATURE_8:
                res = String.format(DP_NAME_Temperature, index - TEMPERATURE_1 + 1);
            break;

            case INPUT_1_DIGITAL:
            case INPUT_2_DIGITAL:
            case INPUT_3_DIGITAL:
            case INPUT_4_DIGITAL:
            case INPUT_5_DIGITAL:
            case INPUT_6_DIGITAL:
            case INPUT_7_DIGITAL:
            case INPUT_8_DIGITAL:
                res = String.format(DP_NAME_DigitalInput, index - INPUT_1_DIGITAL + 1);
                break;

            case INPUT_1_ANALOG:
            case INPUT_2_ANALOG:
            case INPUT_3_ANALOG:
            case INPUT_4_ANALOG:
            case INPUT_5_ANALOG:
            case INPUT_6_ANALOG:
            case INPUT_7_ANALOG:
            case INPUT_8_ANALOG:
                res = String.format(DP_NAME_AnalogInput, index - INPUT_1_ANALOG + 1);
                break;

            case INPUT_1_COMPUTED:
            case INPUT_2_COMPUTED:
            case INPUT_3_COMPUTED:
            case INPUT_4_COMPUTED:
            case INPUT_5_COMPUTED:
            case INPUT_6_COMPUTED:
            case INPUT_7_COMPUTED:
            case INPUT_8_COMPUTED:
                res = String.format(DP_NAME_InputComputed, index - INPUT_1_COMPUTED + 1);
                break;
        }

        return res;
    }


    /**
     * Temperature, digital and analog descriptions come from localized messages with the 1-based
     * input number. Computed inputs take theirs from AnalogInputParametrization with the 0-based
     * number. Other indexes return null.
     */
    protected String getDataDescr(int index)
    {
        String descr = null;

        switch (index)
        {
            case TEMPERATURE_1:
            case TEMPERATURE_2:
            case TEMPERATURE_3:
            case TEMPERATURE_4:
            case TEMPERATURE_5:
            case TEMPERATURE_6:
            case TEMPERATURE_7:
            case TEMPERATURE_8:
                descr = Messages.getDynamicString("EXP.Desc_Temperature", index - TEMPERATURE_1 + 1);
                break;

            case INPUT_1_DIGITAL:
            case INPUT_2_DIGITAL:
            case INPUT_3_DIGITAL:
            case INPUT_4_DIGITAL:
            case INPUT_5_DIGITAL:
            case INPUT_6_DIGITAL:
            case INPUT_7_DIGITAL:
            case INPUT_8_DIGITAL:
                descr = Messages.getDynamicString("EXP.Desc_DigitalInput", index - INPUT_1_DIGITAL + 1);
                break;

            case INPUT_1_ANALOG:
            case INPUT_2_ANALOG:
            case INPUT_3_ANALOG:
            case INPUT_4_ANALOG:
            case INPUT_5_ANALOG:
            case INPUT_6_ANALOG:
            case INPUT_7_ANALOG:
            case INPUT_8_ANALOG:
                descr = Messages.getDynamicString("EXP.Desc_AnalogInput", index - INPUT_1_ANALOG + 1);
                break;

            case INPUT_1_COMPUTED:
            case INPUT_2_COMPUTED:
            case INPUT_3_COMPUTED:
            case INPUT_4_COMPUTED:
            case INPUT_5_COMPUTED:
            case INPUT_6_COMPUTED:
            case INPUT_7_COMPUTED:
            case INPUT_8_COMPUTED:
                descr = AnalogInputParametrization.getDataExtendedDescr(m_id, index - INPUT_1_COMPUTED);
            break;
        }

        return descr;
    }


    /**
     * For computed inputs, AnalogInputParametrization receives the default name from getDataName
     * along with m_id and the 0-based input number. Other indexes return getDataName unchanged,
     * including null when out of range.
     */
    public String getDataNameDescr(int index)
    {
        String nameDescr = null;

        switch (index)
        {
            case INPUT_1_COMPUTED:
            case INPUT_2_COMPUTED:
            case INPUT_3_COMPUTED:
            case INPUT_4_COMPUTED:
            case INPUT_5_COMPUTED:
            case INPUT_6_COMPUTED:
            case INPUT_7_COMPUTED:
            case INPUT_8_COMPUTED:
                nameDescr = AnalogInputParametrization.getDataDescr(m_id, index - INPUT_1_COMPUTED, getDataName(index));
            break;

            default:
                nameDescr = getDataName(index);
        }

        return nameDescr;
    }


    /**
     * Digital inputs have no case, so they return an empty string, as do indexes outside the
     * table. Temperature and raw analog units come from message keys, and computed units from
     * AnalogInputParametrization as in initData.
     */
    public String getMeasureUnit(int index)
    {
        String mu = "";

        if (index < NUM_MEASURES)
            switch (index)
            {
                case TEMPERATURE_1:
                case TEMPERATURE_2:
                case TEMPERATURE_3:
                case TEMPERATURE_4:
                case TEMPERATURE_5:
                case TEMPERATURE_6:
                case TEMPERATURE_7:
                case TEMPERATURE_8:
                    mu = Messages.getString("MEASURE.def_Degree");
                    break;

                case INPUT_1_ANALOG:
                case INPUT_2_ANALOG:
                case INPUT_3_ANALOG:
                case INPUT_4_ANALOG:
                case INPUT_5_ANALOG:
                case INPUT_6_ANALOG:
                case INPUT_7_ANALOG:
                case INPUT_8_ANALOG:
                    mu = Messages.getString("MEASURE.def_mV");
                    break;

                case INPUT_1_COMPUTED:
                case INPUT_2_COMPUTED:
                case INPUT_3_COMPUTED:
                case INPUT_4_COMPUTED:
                case INPUT_5_COMPUTED:
                case INPUT_6_COMPUTED:
                case INPUT_7_COMPUTED:
                case INPUT_8_COMPUTED:
                    mu = AnalogInputParametrization.getMeasureUnit(m_id, index - INPUT_1_COMPUTED);
                    break;
            }

        return mu;
    }


    protected int getDiagnosticOffset()
    {
        return DIAGNOSTICS_OFFSET;
    }
}
