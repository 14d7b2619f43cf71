/*
 * Drives a four-input expansion module with two temperature probes. A single read of 24 input
 * registers yields a word kept as m_version, a digital-input bitmask and two temperature
 * registers, which parse decodes into six data points. Temperatures are scaled from raw registers,
 * with two reserved values marking a faulty or absent probe, and each digital input is one bit of
 * the mask. The points are exposed by name, description, unit and as ten cloud strings whose last
 * four slots are fixed filler.
 */
package eu.evverix.remotecontrol.ehc602.devices.expModules;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.DataPoint;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;

import java.util.UUID;

/**
 * Modulo di espansione: PEC442
 */
public class Pec442 extends GenericExpModule
{
    /**
     * Size of m_data: two temperature points (0–1), then four digital inputs (2–5).
     */
    public static final int NUM_MEASURES = 6;

    public static final int NUM_INPUT = 4;

    public static final int TEMPERATURE_1 = 0;
    public static final int TEMPERATURE_2 = 1;

    public static final int INPUT_1_DIGITAL = 2;
    public static final int INPUT_2_DIGITAL = 3;
    public static final int INPUT_3_DIGITAL = 4;
    public static final int INPUT_4_DIGITAL = 5;

    /**
     * getDiagnosticOffset returns 6, the first index after the data points.
     */
    public static final int DIAGNOSTICS_OFFSET = NUM_MEASURES;


    public Pec442(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent)
    {
        super(virtualAddress, address, uuid, "pec442", description, parent);
        clearData();
    }


    protected void initData()
    {
        super.initData();

        // The nested calls below run innermost first. TEMPERATURE_1 starts the counter at 0, and
        // each returned counter feeds the enclosing call, so points are created in index order 0
        // to 5 and all six exist before the reset loop.
        m_data = new DataPoint[NUM_MEASURES];

        // tipi dato: 3 = temperatura, 0 = digitale
        createDataPoint(INPUT_4_DIGITAL,
                createDataPoint(INPUT_3_DIGITAL,
                createDataPoint(INPUT_2_DIGITAL,
                createDataPoint(INPUT_1_DIGITAL,
                createDataPoint(TEMPERATURE_2,
                createDataPoint(TEMPERATURE_1, 0, 3, getTemperatureTags(), "°C"),
                3, getTemperatureTags(), "°C"),
                0, getObjTags("bi", 1), null),
                0, getObjTags("bi", 2), null),
                0, getObjTags("bi", 3), null),
                0, getObjTags("bi", 4), null);

        for (int i = 0; i < m_data.length; i++)
            m_data[i].reset();
    }


    public int getNumData()
    { return NUM_MEASURES; }


    public void parse(int blockNumber, byte[] pkt) throws Exception
    {
        int[] blk = getProtocol().parse(pkt);
        if (blk == null)
            throw new Exception("Risposta non valida");

        // Register layout: blk[0] is kept as m_version, blk[2] holds the digital bits, and blk[3]
        // and blk[4] hold the two temperatures. blockNumber is not consulted, since getCommands
        // issues a single request.
        m_version = blk[0];

        // 0xFFFF stores ERRORE_SONDA with an error flag, and 0xFFFE stores SONDA_ASSENTE and marks
        // the point unavailable. Any other raw value r becomes (r - 400) / 10; for example, 650
        // gives 25.0 and 100 gives -30.0.
        for (int i = 0; i < 2; i++)
            if (blk[3 + i] == 0xFFFF)
            {
                m_data[TEMPERATURE_1 + i].setFloatValue(ERRORE_SONDA);
                m_data[TEMPERATURE_1 + i].setError();
            }
            // se la sonda è assente!!!
            else if (blk[3 + i] == 0xFFFE)
            {
                m_data[TEMPERATURE_1 + i].setFloatValue(SONDA_ASSENTE);
                m_data[TEMPERATURE_1 + i].setUnavailable();
            }
            else
                m_data[TEMPERATURE_1 + i].setFloatValue((blk[3 + i] - 400) / 10.0f);

        // Input i takes bit i of blk[2]; with blk[2] = 5, inputs 1 and 3 read 1 and inputs 2 and 4
        // read 0. i stays below NUM_INPUT, so getDigitalValue never returns 65535 here.
        for (int i = 0; i < NUM_INPUT; i++)
            m_data[INPUT_1_DIGITAL + i].setFloatValue(getDigitalValue(blk[2], i));
    }


    public byte[][] getCommands() throws Exception
    {
        byte[][] commands = new byte[1][];

        // One request for 0x18 (24) input registers from address 0, which covers every register
        // parse reads.
        commands[0] = getProtocol().createReadInputRegisterCommand(m_address, 0, 0x18);

        return commands;
    }


    /**
     * Ten values in a fixed slot order: two temperatures, four digital inputs, then "65535" for
     * the four slots this module has no input for.
     */
    public String[] getCloudData()
    {
        String[] vars = {
            "" + m_data[0].getValue(),
            "" + m_data[1].getValue(),
            "" + getDigitalInputValue(0),
            "" + getDigitalInputValue(1),
            "" + getDigitalInputValue(2),
            "" + getDigitalInputValue(3),
            "65535",
            "65535",
            "65535",
            "65535"
        };

        return vars;
    }


    /**
     * Digital points render as integers, and temperatures fall back to the inherited formatting.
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
            res += "" + m_data[index].getIntValue();
            break;

        default:
            res = super.getDecodedData(index);
        }

        return res;
    }


    protected int getNumInput()
    {
        return NUM_INPUT;
    }


    /**
     * Returns the integer value of digital point 2 + index, or 65535 for an index of 4 or more.
     */
    private int getDigitalInputValue(int index)
    {
        if (index < NUM_INPUT)
            return m_data[INPUT_1_DIGITAL + index].getIntValue();
        else
            return 65535;
    }


    /**
     * Names use the 1-based number within each group; for example, index 1 gives temperature2 and
     * index 4 gives digitalInput3. Other indexes return null.
     */
    protected String getDataName(int index)
    {
        String res = null;

        switch(index)
        {
            case TEMPERATURE_1:
                res = String.format(DP_NAME_Temperature, TEMPERATURE_1 + 1);
                break;

            case TEMPERATURE_2:
                res = String.format(DP_NAME_Temperature, TEMPERATURE_2 - TEMPERATURE_1 + 1);
                break;

            case INPUT_1_DIGITAL:
            case INPUT_2_DIGITAL:
            case INPUT_3_DIGITAL:
            case INPUT_4_DIGITAL:
                res = String.format(DP_NAME_DigitalInput, index - INPUT_1_DIGITAL + 1);
                break;
        }

        return res;
    }


    /**
     * Descriptions come from localized messages with the 1-based number within each group; other
     * indexes return null.
     */
    protected String getDataDescr(int index)
    {
        String descr = null;

        switch(index)
        {
            case TEMPERATURE_1:
            case TEMPERATURE_2:
                descr = Messages.getDynamicString("EXP.Desc_Temperature", index - TEMPERATURE_1 + 1);
                break;

            case INPUT_1_DIGITAL:
            case INPUT_2_DIGITAL:
            case INPUT_3_DIGITAL:
            case INPUT_4_DIGITAL:
                descr = Messages.getDynamicString("EXP.Desc_DigitalInput", index - INPUT_1_DIGITAL + 1);
            break;
        }

        return descr;
    }


    /**
     * Only the two temperatures carry a unit; digital inputs and out-of-range indexes get an empty
     * string.
     */
    public String getMeasureUnit(int index)
    {
        String mu = "";

        if (index < NUM_MEASURES)
            switch(index)
            {
                case TEMPERATURE_1:
                case TEMPERATURE_2:
                    mu = Messages.getString("MEASURE.def_Degree");
                    break;
            }

        return mu;
    }


    protected int getDiagnosticOffset()
    {
        return DIAGNOSTICS_OFFSET;
    }
}
