package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.devices.LabelDataConnector;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;

/**
 * External variable class
 *
 */
public class ExtVar implements Comparable<ExtVar> {
    // Number of external variables
    public static final int NUM_EXT_TOTAL = 32;
    // Number of external Y variables
    public static final int NUM_EXT_Y = 26;

    // Read mode
    public static final int MODE_EXPORT_TO_YLC = 0;
    /**
     * getModeDescr shows "---" for any mode other than 0 or 1.
     */
    public static final int MODE_IMPORT_FROM_YLC = 1;

    // Value format
    public static final int NUM_TYPES = 4;
    /**
     * The type code selects the conversion in convertValue and toFloat. FLOAT_H and FLOAT_L carry
     * the upper and lower 16 bits of the same float.
     */
    public static final int TYPE_CUSTOMIZED = 0;
    public static final int TYPE_TEMPERATURE_YLC = 1;
    public static final int TYPE_HUMIDITY = 2;
    public static final int TYPE_STATUS = 3;
    public static final int TYPE_TEMPERATURE_NORMAL = 4;
    public static final int TYPE_FLOAT_H = 5;
    public static final int TYPE_FLOAT_L = 6;

    // External variable prefix
    private static final String PREFIX = "EXT.";

    public static final float DEFAULT_OFFSET = 0.0f;
    public static final float DEFAULT_MULTIPLIER = 1.0f;

    /**
     * A false status is sent as 1 and a true status as 450. On decoding, any value other than 1
     * counts as true.
     */
    public static final int STATUS_VALUE_FALSE = 1;
    public static final int STATUS_VALUE_TRUE = 450;

    // Special values
    public static final int TEMP_VALUE_DISABLED = 3250;
    /**
     * These are 16-bit codes. They map to 0xFFFE (disabled) and 0xFFFF (error) on the float side.
     */
    public static final int TEMP_VALUE_ERROR = 3260;

    // Variable attributes
    private int m_id = -1;
    /**
     * A label ID of -1 means no label is associated; getValue16 then returns 0xFFFF.
     */
    private int m_mode = MODE_EXPORT_TO_YLC;
    private int m_type = TYPE_CUSTOMIZED;
    private float m_offset = DEFAULT_OFFSET;
    private float m_multiplier = DEFAULT_MULTIPLIER;

    // Associated label ID
    private int m_labelId = -1;

    /**
     * Class constructor
     * @param id Variable ID
     * @param mode Export mode
     * @param type Value type
     * @param offset Offset (addition)
     * @param multiplier Multiplier
     * @param labelId Associated label ID
     */
    public ExtVar(int id, int mode, int type, float offset, float multiplier,
                  int labelId) {

        m_id = id;
        m_mode = mode;
        m_type = type;
        m_offset = offset;
        m_multiplier = multiplier;
        m_labelId = labelId;
    }

    /**
     * Creates the variable without an associated label.
     */
    public ExtVar(int id, int mode, int type, float offset, float multiplier){
        this(id, mode, type, offset, multiplier, -1);
    }

    /**
     * Make this class implement Comparable interface
     * @param another Other ExtVar to compare
     * @return <0 if object comparing is less than the compared object
     *          =0 if object comparing has same ID of its compared object
     *         >0 if object comparing is bigger than the compared object
     */
    public int compareTo(ExtVar another){
        // Orders variables by ascending ID.
        return this.getId() - another.getId();
    }

    /**
     * @return ID
     */
    public int getId() {
        return m_id;
    }

    /**
     * @return Mode
     */
    public int getMode() {
        return m_mode;
    }

    /**
     * @return Type
     */
    public int getType() {
        return m_type;
    }

    /**
     * @return Offset
     */
    public float getOffset() {
        return m_offset;
    }

    /**
     * @return Multiplier
     */
    public float getMultiplier() {
        return m_multiplier;
    }

    /**
     * @return Associated data point ID (-1 if not existing)
     */
    public int getLabelId() {
        return m_labelId;
    }

    /**
     * Sets the associated label ID
     */
    public void setLabel(int labelId) {
        m_labelId = labelId;
    }

    /**
     * External variable ID to description
     * @param id ID
     * @return Description
     */
    public static String getDescr(int id) {
        String descr = PREFIX;

        // Example: id 0 gives "EXT.A - EXT.0", id 25 gives "EXT.Z - EXT.25", id 26 gives "EXT.26".
        if(id < NUM_EXT_Y) {
            descr += String.valueOf((char)('A'+id)) + " - " + PREFIX + id;
        }
        else {
            descr += id;
        }

        return descr;
    }

    /**
     * Mode to description
     * @param mode
     * @return Description
     */
    public static String getModeDescr(int mode) {
        String modeDescr = null;

        if(mode == MODE_EXPORT_TO_YLC)
            modeDescr = Messages.getString("EXTVAR.ModeRead");
        else if(mode == MODE_IMPORT_FROM_YLC)
            modeDescr = Messages.getString("EXTVAR.ModeWrite");
        else
            modeDescr = "---";

        return modeDescr;
    }

    /**
     * Type to description
     * @param type Type
     * @return Description
     */
    public static String getTypeDescr(int type) {
        String typeDescr = null;

        switch(type) {
            case TYPE_CUSTOMIZED:
                typeDescr = Messages.getString("EXTVAR.TypeCustom");
                break;

            case TYPE_TEMPERATURE_YLC:
                typeDescr = Messages.getString("EXTVAR.TypeTempYlc");
                break;

            case TYPE_HUMIDITY:
                typeDescr = Messages.getString("EXTVAR.TypeHumidity");
                break;

            case TYPE_STATUS:
                typeDescr = Messages.getString("EXTVAR.TypeStatus");
                break;

            case TYPE_TEMPERATURE_NORMAL:
                typeDescr = Messages.getString("EXTVAR.TypeTemp");
                break;

            case TYPE_FLOAT_H:
                typeDescr = Messages.getString("EXTVAR.TypeFloatH");
                break;

            case TYPE_FLOAT_L:
                typeDescr = Messages.getString("EXTVAR.TypeFloatL");
                break;

            default:
                typeDescr = Messages.getString("GEN.ND");
                break;
        }

        return typeDescr;
    }

    /**
     * Gets the value associated label and converts it to integer16
     * @return Value in integer16 format
     */
    public int getValue16() {
        // Returns 0xFFFF when no label is found and 3270 when the label value is NaN.
        int value = 0xFFFF;
        Label label = LabelsConfigurationHelper.get().getLabel(m_labelId);

        if(label != null) {
            // Value found on database
            float fValue = LabelDataConnector.getData(label);

            if(Float.isNaN(fValue)) {
                // Float not available
                value = 3270;
            }
            else {
                value = convertValue(fValue);
            }
        }

        return value;
    }

    /**
     * Updates associated label value converting it from intefer16
     * @param value Value in integer16 format
     */
    public void setValue16(int value) {
        Label label = LabelsConfigurationHelper.get().getLabel(m_labelId);

        // Nothing is written when the label is not found.
        if(label != null) {
            LabelDataConnector.setData(label, toFloat(value));
        }
    }

    private int convertValue(float value) {
        int conv16 = 0xFFFF;

        switch (m_type) {
            case TYPE_TEMPERATURE_YLC:
                conv16 = convertToTemperatureYlc(value);
                break;

            case TYPE_HUMIDITY:
                conv16 = convertToHumidity(value);
                break;

            case TYPE_STATUS:
                conv16 = convertToStatus(value);
                break;

            case TYPE_TEMPERATURE_NORMAL:
                conv16 = convertToTemperature(value);
                break;

            case TYPE_CUSTOMIZED:
                conv16 = convertToCustom(value);
                break;

            case TYPE_FLOAT_H:
                conv16 = convertToFloatHigh(value);
                break;

            case TYPE_FLOAT_L:
                conv16 = convertToFloatLow(value);
                break;

            // Unknown types return 0xFFFF.
            default:
                break;
        }

        return conv16;
    }

    private float toFloat(int value) {
        float conv = Float.NaN;

        switch (m_type) {
            case TYPE_TEMPERATURE_YLC:
                conv = temperatureYlcToFloat(value);
                break;

            case TYPE_HUMIDITY:
                conv = humidityToFloat(value);
                break;

            case TYPE_STATUS:
                conv = statusToFloat(value);
                break;

            case TYPE_TEMPERATURE_NORMAL:
                conv = temperatureToFloat(value);
                break;

            case TYPE_CUSTOMIZED:
                conv = customToFloat(value);
                break;

            // FLOAT_H, FLOAT_L and unknown types yield NaN, and that NaN is what setValue16
            // writes.
            default:
                break;
        }

        return conv;
    }

    private int convertToTemperatureYlc(float value) {
        int conv = 0;

        // The float markers 65535 and 65534 are compared exactly. A normal value is encoded as
        // value*10+250 and truncated, e.g. 21.57 gives 465 and -5 gives 200.
        if(value == (float)0xFFFF) {
            // Sensor in error
            conv = TEMP_VALUE_ERROR;
        }
        else if(value == (float)0xFFFE) {
            // Sensor disabled
            conv = TEMP_VALUE_DISABLED;
        }
        else {
            // Temperature normal
            // Firmware expected value is value*10+250
            conv = (int)(10f*value + 250f);
        }

        return conv;
    }

    private float temperatureYlcToFloat(int value_16) {
        float conv = Float.NaN;
        if(value_16 == TEMP_VALUE_ERROR) {
            // Sensor in error
            conv = (float) 0xFFFF;
        }
        else if(value_16 == TEMP_VALUE_DISABLED) {
            // Sensor disabled
            conv = (float)0xFFFE;
        }
        else {
            // Temperature normal
            conv = (value_16 - 250f)/10f;
        }

        return conv;
    }

    private int convertToTemperature(float value) {
        // Tenths, truncated toward zero, e.g. 21.57 gives 215.
        return (int)(10f * value);
    }

    private float temperatureToFloat(int value) {
        return Float.valueOf((float)value / 10f);
    }

    private int convertToCustom(float value) {
        // Scaled and truncated, e.g. multiplier 10 and offset 0 turn 2.35 into 23.
        return (int)multAndOffset(value);
    }

    private float customToFloat(int value) {
        // A zero multiplier yields infinity or NaN instead of an exception.
        return divAndOffset(value);
    }

    private int convertToHumidity(float value) {
        // Truncated, then clamped to 0..100, e.g. 55.9 gives 55 and 120 gives 100.
        int conv = (int)value;

        if(conv < 0)
            conv = 0;
        if(conv > 100)
            conv = 100;

        return conv;
    }

    private float humidityToFloat(int value) {
        float conv = Float.NaN;
        float tempValue = (float)value;

        if(tempValue < 0)
            tempValue = 0;
        if(tempValue > 100)
            tempValue = 100;

        conv = tempValue;

        return conv;
    }

    private int convertToStatus(float value) {
        int conv = 0;

        // Only the integer part is tested, so 0.5 counts as false.
        if((int)value == 0) {
            // Field is false
            conv = STATUS_VALUE_FALSE;
        }
        else {
            // Field is true
            conv = STATUS_VALUE_TRUE;
        }

        return conv;
    }

    private float statusToFloat(int value_16) {
        float conv = Float.NaN;

        if(value_16 == STATUS_VALUE_FALSE)
            // Field is false
            conv = (float)0;
        else
            // Field is true
            conv = (float)1;

        return conv;
    }

    private int convertToFloatHigh(float value) {
        // Upper 16 bits of the IEEE 754 bit pattern, e.g. 1.0f (0x3F800000) gives high 0x3F80 and
        // low 0x0000.
        return (Float.floatToIntBits(multAndOffset(value))>>16) & 0xFFFF;
    }

    private int convertToFloatLow(float value) {
        return Float.floatToIntBits(multAndOffset(value)) & 0xFFFF;
    }

    private float multAndOffset(float value){
        // The same scaling is applied before the custom and split-float encodings.
        float result = value * m_multiplier;
        return result + m_offset;
    }

    private float divAndOffset(int value){
        float result = (float)(value - m_offset);
        return result / m_multiplier;
    }
}
