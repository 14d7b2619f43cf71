/*
 * Models a three-sensor gas detector as a virtual Modbus device with ten readable data points and
 * one writable holding register. The read points are three concentration levels at indices 0–2,
 * three threshold bit fields at 3–5, three sensor status bit fields at 6–8 and one relay status
 * bit field at 9. initData builds both arrays, attaches named bits with alarm tags to every bit
 * field, then resets the values. The name, description, unit and cloud-export methods all key on
 * the same DP_ indices. The class is abstract: subclasses such as RFG44x build the requests and
 * parse the replies.
 */
package eu.evverix.remotecontrol.ehc602.devices.rfg;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.BitArrayDataPoint;
import eu.evverix.remotecontrol.ehc602.devices.DataPoint;
import eu.evverix.remotecontrol.ehc602.devices.EditableDeviceInterface;
import eu.evverix.remotecontrol.ehc602.devices.VirtualDevice;
import eu.evverix.remotecontrol.ehc602.devices.WriteDataPoint;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;

import java.util.UUID;

public abstract class GenericRFG extends VirtualDevice implements
        EditableDeviceInterface {

    /**
     * Sizes both m_data and the array from getCloudData, so every DP_ read index below must stay
     * under it.
     */
    public static final int NUM_MEASURES = 10;

    public static final int NUM_HOLDING_REGS = 1;

    /**
     * The read indices form contiguous groups of three per sensor; initData and the name lookups
     * compute DP_SENSOR_1_x + i, so reordering a group breaks them.
     */
    public static final int DP_SENSOR_1_LEVEL = 0;

    public static final int DP_SENSOR_2_LEVEL = 1;

    public static final int DP_SENSOR_3_LEVEL = 2;

    public static final int DP_SENSOR_1_THRESHOLD_EXCEEDED = 3;

    public static final int DP_SENSOR_2_THRESHOLD_EXCEEDED = 4;

    public static final int DP_SENSOR_3_THRESHOLD_EXCEEDED = 5;

    public static final int DP_SENSOR_1_STATUS = 6;

    public static final int DP_SENSOR_2_STATUS = 7;

    public static final int DP_SENSOR_3_STATUS = 8;

    public static final int DP_RELE_STATUS = 9;

    /**
     * Indexes m_wrData, not m_data, so sharing the value 0 with DP_SENSOR_1_LEVEL causes no clash.
     */
    public static final int DP_HOLD_MUTE_BUZZER = 0;

    /**
     * Within a threshold word, threshold n sets bit n-1 when exceeded and bit n+7 when ceased;
     * threshold 2, for example, uses bits 1 and 9.
     */
    public static final int BIT0_THRESHOLD_1_EXCEED = 0;

    public static final int BIT1_THRESHOLD_2_EXCEED = 1;

    public static final int BIT2_THRESHOLD_3_EXCEED = 2;

    public static final int BIT8_THRESHOLD_1_CEASED = 8;

    public static final int BIT9_THRESHOLD_2_CEASED = 9;

    public static final int BIT10_THRESHOLD_3_CEASED = 10;

    /**
     * Sensor status words carry only bits 3, 4 and 6; no other status bit gets a name or alarm.
     */
    public static final int BIT3_STATUS_FAILURE = 3;

    public static final int BIT4_STATUS_PRE_ALARM = 4;

    public static final int BIT6_STATUS_ALARM = 6;

    /**
     * Relay bits 0–3 are status flags tagged "aux cmd" in initData, with no alarm configuration.
     */
    public static final int BIT0_STATUS_RELE1 = 0;

    public static final int BIT1_STATUS_RELE2 = 1;

    public static final int BIT2_STATUS_RELE3 = 2;

    public static final int BIT3_STATUS_RELE4 = 3;

    /**
     * getDiagnosticOffset returns the literal 10, which equals this value and NUM_MEASURES.
     */
    public static final int DIAGNOSTICS_OFFSET = 10;

    /**
     * Drives the two per-sensor loops in initData; it must match the three-entry groups of DP_
     * indices.
     */
    private static final int NUM_SENSORS = 3;



    /**
     * Fixes the device type string to "rfg"; the model, serial settings and parent come from the
     * subclass.
     */
    public GenericRFG(int virtualAddress, int address, UUID uuid, String model,
            int baudrate, int parity, String description, BaseDevice parent) {
        super(virtualAddress, address, uuid, "rfg", model, baudrate, parity,
                description, parent);

    }


    @Override
    protected void initData() {
        // Base initialisation runs first; the data arrays are then replaced by the ones built
        // here.
        super.initData();

        int i;

        // Every one of the ten slots must be filled by the chain below before the loops cast
        // entries to BitArrayDataPoint.
        m_data = new DataPoint[NUM_MEASURES];

        BitArrayDataPoint dp;

        // Java evaluates arguments before the call, so the innermost call, sensor 1 level, runs
        // first and relay status runs last. Each call's return value is passed into the enclosing
        // call. Indices 0–2 become plain data points and 3–9 become bit-array points, and the
        // casts below depend on that split.
        createBitArrayDataPoint(
                DP_RELE_STATUS,
                createBitArrayDataPoint(
                        DP_SENSOR_3_STATUS,
                        createBitArrayDataPoint(
                                DP_SENSOR_2_STATUS,
                                createBitArrayDataPoint(
                                        DP_SENSOR_1_STATUS,
                                        createBitArrayDataPoint(
                                                DP_SENSOR_3_THRESHOLD_EXCEEDED,
                                                createBitArrayDataPoint(
                                                        DP_SENSOR_2_THRESHOLD_EXCEEDED,
                                                        createBitArrayDataPoint(
                                                                DP_SENSOR_1_THRESHOLD_EXCEEDED,
                                                                createDataPoint(
                                                                        DP_SENSOR_3_LEVEL,
                                                                        createDataPoint(
                                                                                DP_SENSOR_2_LEVEL,
                                                                                createDataPoint(
                                                                                        DP_SENSOR_1_LEVEL,
                                                                                        0,
                                                                                        0,
                                                                                        "aux air zone concentration sensor",
                                                                                        null),
                                                                                0,
                                                                                "aux air zone concentration sensor",
                                                                                null),
                                                                        0,
                                                                        "aux air zone concentration sensor",
                                                                        null),
                                                                "aux sensor",
                                                                null),
                                                        "aux sensor",
                                                        null),
                                                "aux sensor",
                                                null),
                                        "aux sensor",
                                        null),
                                "aux sensor",
                                null),
                        "aux sensor",
                        null),
                "aux sensor",
                null);

        // prepare alarm tags
        for (i = 0; i < NUM_SENSORS; i++) {
            // For sensor i (0-based) the threshold word sits at index 3+i, and messages are
            // numbered i+1. For example, i=1 fills index 4 with texts for sensor 2.
            dp = (BitArrayDataPoint) m_data[DP_SENSOR_1_THRESHOLD_EXCEEDED + i];
            // Each exceeded or ceased bit gets a name, a description and a Boolean-alarm tag
            // string built from its localized alarm text.
            dp.addBit(DP_SENSOR_1_THRESHOLD_EXCEEDED + i,
                    BIT0_THRESHOLD_1_EXCEED,
                    Messages.getDynamicString("RFG.Ths_x_Exc_Sens_y", 1, i + 1),
                    Messages.getDynamicString("RFG.Desc_Ths_x_Exc_Sens_y", 1,
                            i + 1),
                    getAlarmTags(Messages.getDynamicString(
                            "RFG.Alrm_Ths_x_Exc_Sens_y", 1, i + 1)));
            dp.addBit(DP_SENSOR_1_THRESHOLD_EXCEEDED + i,
                    BIT1_THRESHOLD_2_EXCEED,
                    Messages.getDynamicString("RFG.Ths_x_Exc_Sens_y", 2, i + 1),
                    Messages.getDynamicString("RFG.Desc_Ths_x_Exc_Sens_y", 2,
                            i + 1),
                    getAlarmTags(Messages.getDynamicString(
                            "RFG.Alrm_Ths_x_Exc_Sens_y", 2, i + 1)));
            dp.addBit(DP_SENSOR_1_THRESHOLD_EXCEEDED + i,
                    BIT2_THRESHOLD_3_EXCEED,
                    Messages.getDynamicString("RFG.Ths_x_Exc_Sens_y", 3, i + 1),
                    Messages.getDynamicString("RFG.Desc_Ths_x_Exc_Sens_y", 3,
                            i + 1),
                    getAlarmTags(Messages.getDynamicString(
                            "RFG.Alrm_Ths_x_Exc_Sens_y", 3, i + 1)));
            // The ceased bits mirror the exceeded bits 8 positions higher and use the same
            // threshold numbers 1–3.
            dp.addBit(
                    DP_SENSOR_1_THRESHOLD_EXCEEDED + i,
                    BIT8_THRESHOLD_1_CEASED,
                    Messages.getDynamicString("RFG.Ths_x_Ceas_Sens_y", 1,
                            i + 1),
                    Messages.getDynamicString("RFG.Desc_Ths_x_Ceas_Sens_y", 1,
                            i + 1),
                    getAlarmTags(Messages.getDynamicString(
                            "RFG.Alrm_Ths_x_Ceas_Sens_y", 1, i + 1)));
            dp.addBit(
                    DP_SENSOR_1_THRESHOLD_EXCEEDED + i,
                    BIT9_THRESHOLD_2_CEASED,
                    Messages.getDynamicString("RFG.Ths_x_Ceas_Sens_y", 2,
                            i + 1),
                    Messages.getDynamicString("RFG.Desc_Ths_x_Ceas_Sens_y", 2,
                            i + 1),
                    getAlarmTags(Messages.getDynamicString(
                            "RFG.Alrm_Ths_x_Ceas_Sens_y", 2, i + 1)));
            dp.addBit(
                    DP_SENSOR_1_THRESHOLD_EXCEEDED + i,
                    BIT10_THRESHOLD_3_CEASED,
                    Messages.getDynamicString("RFG.Ths_x_Ceas_Sens_y", 3,
                            i + 1),
                    Messages.getDynamicString("RFG.Desc_Ths_x_Ceas_Sens_y", 3,
                            i + 1),
                    getAlarmTags(Messages.getDynamicString(
                            "RFG.Alrm_Ths_x_Ceas_Sens_y", 3, i + 1)));
        }
        // Status words sit at index 6+i. Each gets failure, pre-alarm and alarm bits that share
        // the alarm tag format.
        for (i = 0; i < NUM_SENSORS; ++i) {
            dp = (BitArrayDataPoint) m_data[DP_SENSOR_1_STATUS + i];
            dp.addBit(DP_SENSOR_1_STATUS + i, BIT3_STATUS_FAILURE,
                    Messages.getDynamicString("RFG.Status_Failure_Sens_x",
                            i + 1),
                    Messages.getDynamicString(
                            "RFG.Desc_Status_Failure_Sens_x", i + 1),
                    getAlarmTags(Messages.getDynamicString(
                            "RFG.Alrm_Status_Failure_Sens_x", i + 1)));
            dp.addBit(DP_SENSOR_1_STATUS + i, BIT4_STATUS_PRE_ALARM,
                    Messages.getDynamicString("RFG.Status_PreAlarm_Sens_x",
                            i + 1),
                    Messages.getDynamicString(
                            "RFG.Desc_Status_PreAlarm_Sens_x", i + 1),
                    getAlarmTags(Messages.getDynamicString(
                            "RFG.Alrm_Status_PreAlarm_Sens_x", i + 1)));
            dp.addBit(DP_SENSOR_1_STATUS + i, BIT6_STATUS_ALARM,
                    Messages.getDynamicString("RFG.Status_Alarm_Sens_x", i + 1),
                    Messages.getDynamicString("RFG.Desc_Status_Alarm_Sens_x",
                            i + 1),
                    getAlarmTags(Messages.getDynamicString(
                            "RFG.Alrm_Status_Alarm_Sens_x", i + 1)));
        }

        // The relay word is a single point shared by four relays, so it sits outside the
        // per-sensor loops.
        dp = (BitArrayDataPoint) m_data[DP_RELE_STATUS];
        dp.addBit(DP_RELE_STATUS, BIT0_STATUS_RELE1,
                Messages.getDynamicString("RFG.Status_Rele_x", 1),
                Messages.getDynamicString("RFG.Desc_Status_Rele_x", 1),
                "aux cmd");

        dp.addBit(DP_RELE_STATUS, BIT1_STATUS_RELE2,
                Messages.getDynamicString("RFG.Status_Rele_x", 2),
                Messages.getDynamicString("RFG.Desc_Status_Rele_x", 2),
                "aux cmd");

        dp.addBit(DP_RELE_STATUS, BIT2_STATUS_RELE3,
                Messages.getDynamicString("RFG.Status_Rele_x", 3),
                Messages.getDynamicString("RFG.Desc_Status_Rele_x", 3),
                "aux cmd");

        dp.addBit(DP_RELE_STATUS, BIT3_STATUS_RELE4,
                Messages.getDynamicString("RFG.Status_Rele_x", 4),
                Messages.getDynamicString("RFG.Desc_Status_Rele_x", 4),
                "aux cmd");


        // There is only one writable register, so m_wrData has exactly NUM_HOLDING_REGS entries.
        m_wrData = new WriteDataPoint[NUM_HOLDING_REGS];

        // Takes its name from getWriteDataDescr, so this point and the write-description lookup
        // always show the same text.
        m_wrData[DP_HOLD_MUTE_BUZZER] =
                new WriteDataPoint(0, 0, 0,
                        getWriteDataDescr(DP_HOLD_MUTE_BUZZER),
                        Messages.getString("RFG.Desc_MuteBuzzer"), "aux sp",
                        null);

        // reset all levels, thresholds and status
        for (i = 0; i < m_data.length; ++i)
            m_data[i].reset();


    }


    /**
     * Builds the tag string for an alarm bit: an enabled Boolean alarm that triggers on true, at
     * priority 77 and programmable. The given text is inserted verbatim between double quotes.
     */
    private String getAlarmTags(String text) {
        return "aux sensor alarmConfig:[\"Boolean Alarm\"] boolAlarmState:T alarmEnable:T alarmPriority:77 allowProgram alarmText:\""
                + text + "\"";
    }


    @Override
    public ModbusMasterRtuProtocol getProtocol() throws Exception {
        // The protocol is created lazily on the parent's port and reused on later calls.
        if (m_protocol == null) {
            // The exception is thrown before anything is cached, so m_protocol stays null and a
            // later call tries again once a port is set.
            if (m_parent.getPort() == null)
                throw new Exception("Error: comm port not specified!");

            m_protocol = new ModbusMasterRtuProtocol(m_parent.getPort());
        }

        // The cast holds only when m_protocol was set here, or elsewhere with the same type.
        return (ModbusMasterRtuProtocol) m_protocol;

    }


    @Override
    public String[] getCloudData() {

        // Values are placed in DP_ index order, so data[n] is always the point whose index is n.
        String data[] = new String[NUM_MEASURES];

        data[0] = get(DP_SENSOR_1_LEVEL, -1);
        data[1] = get(DP_SENSOR_2_LEVEL, -1);
        data[2] = get(DP_SENSOR_3_LEVEL, -1);
        data[3] = get(DP_SENSOR_1_THRESHOLD_EXCEEDED, -1);
        data[4] = get(DP_SENSOR_2_THRESHOLD_EXCEEDED, -1);
        data[5] = get(DP_SENSOR_3_THRESHOLD_EXCEEDED, -1);
        data[6] = get(DP_SENSOR_1_STATUS, -1);
        data[7] = get(DP_SENSOR_2_STATUS, -1);
        data[8] = get(DP_SENSOR_3_STATUS, -1);
        data[9] = get(DP_RELE_STATUS, -1);

        return data;
    }


    @Override
    public String getMeasureUnit(int measureNo) {
        String ret;

        // Indices of 10 or more get an empty unit. A negative index also falls through to the
        // switch default and gets an empty unit.
        if (measureNo < NUM_MEASURES) {

            // Only the three level points get a unit. Bit fields and relay status are unitless.
            switch (measureNo) {
            case DP_SENSOR_1_LEVEL:
            case DP_SENSOR_2_LEVEL:
            case DP_SENSOR_3_LEVEL:
                ret = Messages.getString("MEASURE.def_ppm");
                break;
            default:
                ret = "";
                break;
            }

            return ret;
        } else {
            return "";
        }
    }


    @Override
    protected String getDataName(int measureNo) {

        String ret = null;

        switch (measureNo) {

        case DP_SENSOR_1_LEVEL:
        case DP_SENSOR_2_LEVEL:
        case DP_SENSOR_3_LEVEL:
            // The group base is subtracted to get the 0-based sensor, then 1 is added for display;
            // measureNo 2 gives sensor 3.
            int i = measureNo - DP_SENSOR_1_LEVEL;
            ret = Messages.getDynamicString("RFG.Conc_Sens_x", i + 1);
            break;
        case DP_SENSOR_1_THRESHOLD_EXCEEDED:
        case DP_SENSOR_2_THRESHOLD_EXCEEDED:
        case DP_SENSOR_3_THRESHOLD_EXCEEDED:
            // Worked case: measureNo 4 gives j=1, so the name refers to sensor 2.
            int j = measureNo - DP_SENSOR_1_THRESHOLD_EXCEEDED;
            ret = Messages.getDynamicString("RFG.ThsExc_Sens_x", j + 1);
            break;
        case DP_SENSOR_1_STATUS:
        case DP_SENSOR_2_STATUS:
        case DP_SENSOR_3_STATUS:
            // measureNo 8 gives k=2, so the name refers to sensor 3.
            int k = measureNo - DP_SENSOR_1_STATUS;
            ret = Messages.getDynamicString("RFG.Status_Sens_x", k + 1);
            break;
        case DP_RELE_STATUS:
            ret = Messages.getString("RFG.Rele_Status");
            break;
        // Indices outside 0–9 get an empty name rather than null.
        default:
            ret = "";
            break;
        }

        return ret;
    }


    @Override
    protected String getDataDescr(int measureNo) {

        String ret = null;

        switch (measureNo) {

        case DP_SENSOR_1_LEVEL:
        case DP_SENSOR_2_LEVEL:
        case DP_SENSOR_3_LEVEL:
            // The sensor number is derived the same way as in getDataName so names and
            // descriptions stay paired.
            int i = measureNo - DP_SENSOR_1_LEVEL;
            ret = Messages.getDynamicString("RFG.Desc_Conc_Sens_x", i + 1);
            break;
        case DP_SENSOR_1_THRESHOLD_EXCEEDED:
        case DP_SENSOR_2_THRESHOLD_EXCEEDED:
        case DP_SENSOR_3_THRESHOLD_EXCEEDED:
            int j = measureNo - DP_SENSOR_1_THRESHOLD_EXCEEDED;
            ret = Messages.getDynamicString("RFG.Desc_ThsExc_Sens_x", j + 1);
            break;
        case DP_SENSOR_1_STATUS:
        case DP_SENSOR_2_STATUS:
        case DP_SENSOR_3_STATUS:
            int k = measureNo - DP_SENSOR_1_STATUS;
            ret = Messages.getDynamicString("RFG.Desc_Status_Sens_x", k + 1);
            break;
        case DP_RELE_STATUS:
            ret = Messages.getString("RFG.Desc_Rele_Status");
            break;
        // Unknown indices get an empty description.
        default:
            ret = "";
            break;
        }

        return ret;
    }


    @Override
    public String getWriteDataDescr(int cmdNo) {

        String ret = null;

        switch (cmdNo) {

        // initData uses this method to name the mute-buzzer write point.
        case DP_HOLD_MUTE_BUZZER:
            ret = Messages.getString("RFG.MuteBuzzer");
            break;
        default:
            ret = "";
            break;
        }

        return ret;
    }


    @Override
    protected int getDiagnosticOffset() {
        // Same value as DIAGNOSTICS_OFFSET, which places diagnostic entries right after the ten
        // measures.
        return 10;
    }
}
