/*
 * Holds the latest readings of one endpoint in an Apartment. Setters store raw values and log them
 * with the apartment address and the endpoint id. Getters expose the values as seven indexed
 * registers (0–6), as scaled floats, as descriptions and as printable strings. Alarm bits are
 * compared with the set recorded at the last commitAlarms, so new and ceased alarms can be
 * reported once each.
 */
package eu.evverix.remotecontrol.ehc602.devices.cbus;

import eu.evverix.remotecontrol.ehc602.i18n.Messages;
import eu.evverix.remotecontrol.ehc602.log.Logger;

public class EndPoint {
    /**
     * Sizes the arrays in getMeasuresDescr and getPrintableData and matches indexes 0–6 of
     * getRegister, getData and getDataDescr.
     */
    public static final int NUM_REGS = 7;

    // endpoint types
    public static final int TYPE_ATR = 0;
    public static final int TYPE_TCE = 1;
    public static final int TYPE_SONDA_AMBIENTE = 4;
    public static final int TYPE_SONDA_ESTERNA = 5;
    public static final int TYPE_TCS = 11;
    public static final int TYPE_TERMOSTATO_A_ZONE = 12;
    public static final int TYPE_CONTAIMPULSI = 13;
    public static final int TYPE_RELE_AFR = 14;

    /**
     * setStatus gives VALVE_OPEN when status bit 0 is clear.
     */
    public static final int VALVE_OPEN = 1;
    public static final int VALVE_CLOSE = 0;

    private Apartment m_ap;
    private int m_id;
    private int m_type;
    private int m_rssi;
    private int m_temperature;
    private int m_potCorrection;
    private int m_valve;
    private int m_alarms;
    /**
     * Alarm bits as they were at the last commitAlarms call.
     */
    private int m_alarmsSent;
    /**
     * Zero-based; getPrintableData shows it one-based.
     */
    private int m_zone;

    public EndPoint(Apartment ap, int id) {

        m_ap = ap;
        m_id = id;
        // All readings stay 0 until the setters are called.
        m_type = m_rssi = m_temperature = m_potCorrection = 0;
        m_valve = 0;
        m_alarms = 0;
        m_zone = 0;
        m_alarmsSent = 0;
    }

    public int getId() {
        return m_id;
    }

    public void setType(int cesType) {
        Logger.log("AP: " + m_ap.getAddress() + " EP: " + m_id + " type = " + cesType);
        m_type = cesType;
    }

    public int getType() {
        return m_type;
    }

    public void setRssi(int value) {
        // The value is treated as an unsigned byte, and values of 128 or more are made negative.
        // The result is halved (truncating toward zero) and 74 is subtracted. For example, 200
        // gives (200-256)/2-74 = -102, and 20 gives 10-74 = -64.
        int dbm;
        if (value >= 128)
            dbm = (value - 256) / 2 - 74;
        else
            dbm = value / 2 - 74;
        Logger.log("AP: " + m_ap.getAddress() + " EP: " + m_id + " RSSI = " + value + ", dBm = " + dbm);
        m_rssi = dbm;
    }

    public void setTemperature(int value) {
        Logger.log("AP: " + m_ap.getAddress() + " EP: " + m_id + " temperature = " + value);
        m_temperature = value;
    }

    public void setPotCorrection(int value) {
        Logger.log("AP: " + m_ap.getAddress() + " EP: " + m_id + " pot.correction = " + value);
        m_potCorrection = value;
    }

    public void setStatus(int flags) {
        Logger.log("AP: " + m_ap.getAddress() + " EP: " + m_id + " status = " + flags);
        // Mask 0x3C takes bits 2–5 and the shift puts them in bits 1–4, so bit 0 of m_alarms is
        // always clear here. For example, flags 0x05 give a closed valve and alarms 0x02.
        m_valve = (flags & 0x01) == 0 ? VALVE_OPEN : VALVE_CLOSE;
        m_alarms = (flags & 0x3C) >> 1;
    }

    public int getValve() {
        return m_valve;
    }

    /**
     * Number of alarm bits (0–4) scanned by getNewAlarms and getNewCeasedAlarms.
     */
    public int getMaxNumAlarms() {
        return 5;
    }

    public int getAlarms() {
        return m_alarms;
    }

    public boolean hasNewAlarms() {
        // True for any difference, whether alarms were raised or ceased.
        return m_alarms != m_alarmsSent;
    }

    public int getNewAlarms() {
        // Collects bits set now but clear at the last commit; adding distinct bits equals OR-ing
        // them. For example, alarms 0x06 with committed 0x02 gives 0x04.
        int newAlarms = 0, bit = 0x01;
        for (int i = 0; i < getMaxNumAlarms(); i++) {
            if (((m_alarms & bit) == bit) && ((m_alarmsSent & bit) == 0)) {
                newAlarms += (m_alarms & bit);
            }
            bit <<= 1;
        }
        return newAlarms;
    }

    public int getNewCeasedAlarms() {
        // Collects bits set at the last commit but clear now. For example, alarms 0x04 with
        // committed 0x06 gives 0x02.
        int newAlarms = 0, bit = 0x01;
        for (int i = 0; i < getMaxNumAlarms(); i++) {
            if (((m_alarms & bit) == 0) && ((m_alarmsSent & bit) == bit)) {
                newAlarms += (m_alarmsSent & bit);
            }
            bit <<= 1;
        }
        return newAlarms;
    }

    public void commitAlarms() {
        // Call after reporting, otherwise the same new or ceased alarms are reported again.
        m_alarmsSent = m_alarms;
    }

    public void setZone(int value) {
        Logger.log("AP: " + m_ap.getAddress() + " EP: " + m_id + " zone = " + value);
        m_zone = value;
    }

    public void clearData() {
    }

    public void updateData() {
        // Not used
    }

    public int getRegister(int index) {
        // Raw values; any index outside 0–6 returns 0xFFFF.
        int res = 0xFFFF;

        switch (index) {
            case 0:
                res = m_type;
                break;
            case 1:
                res = m_temperature;
                break;
            case 2:
                res = m_potCorrection;
                break;
            case 3:
                res = m_rssi;
                break;
            case 4:
                res = m_valve;
                break;
            case 5:
                res = m_alarms;
                break;
            case 6:
                res = m_zone;
                break;
        }

        return res;
    }

    public float getData(int index) {
        // Temperature and correction are divided by 10, so 215 becomes 21.5. Any unknown index
        // gives 0.
        float res = 0;
        switch (index) {
            case 0:
                res = m_type;
                break;
            case 1:
                res = m_temperature / 10.0f;
                break;
            case 2:
                res = m_potCorrection / 10.0f;
                break;
            case 3:
                res = m_rssi;
                break;
            case 4:
                res = m_valve;
                break;
            case 5:
                res = m_alarms;
                break;
            case 6:
                res = m_zone;
                break;
        }
        return res;
    }

    public String getDataDescr(int index) {
        // Any index outside 0–6 gives an empty string.
        String res = "";
        switch (index) {
            case 0:
                res = Messages.getString("UPX.MeasEpType");
                break;
            case 1:
                res = Messages.getString("UPX.MeasEpTemp");
                break;
            case 2:
                res = Messages.getString("UPX.MeasEpCorrection");
                break;
            case 3:
                res = Messages.getString("UPX.MeasEpRssi");
                break;
            case 4:
                res = Messages.getString("UPX.MeasEpCommand");
                break;
            case 5:
                res = Messages.getString("UPX.MeasEpAlarms");
                break;
            case 6:
                res = Messages.getString("UPX.MeasEpZone");
                break;
        }
        return res;
    }

    public String[] getMeasuresDescr() {

        String[] result = new String[NUM_REGS];
        for (int i = 0; i < NUM_REGS; i++) {
            result[i] = getDataDescr(i);
        }
        return result;
    }

    public String[] getPrintableData() {
        String[] result = new String[NUM_REGS];

        // Alarms print as a decimal bitmask, and zone 0 prints as "1".
        result[0] = getEpTypeDescr(m_type);
        result[1] = CbusUtils.formatTemperature(m_temperature);
        result[2] = CbusUtils.formatTemperaturePot(m_potCorrection);
        result[3] = CbusUtils.formatRssi(m_rssi);
        result[4] = getCommandDescr(m_valve);
        result[5] = Integer.toString(m_alarms);
        result[6] = Integer.toString(m_zone + 1);

        return result;
    }

    // local methods ------------------------------------------------------
    private String getEpTypeDescr(int type) {
        // Types without their own text, such as 2, get the UPX.EpTypeNA text formatted with the
        // number.
        String txt = null;

        switch (type) {
            case 0:
                txt = Messages.getString("UPX.EpType0");
                break;
            case 1:
                txt = Messages.getString("UPX.EpType1");
                break;
            case 4:
                txt = Messages.getString("UPX.EpType4");
                break;
            case 5:
                txt = Messages.getString("UPX.EpType5");
                break;
            case 11:
                txt = Messages.getString("UPX.EpType11");
                break;
            case 12:
                txt = Messages.getString("UPX.EpType12");
                break;
            case 13:
                txt = Messages.getString("UPX.EpType13");
                break;
            case 14:
                txt = Messages.getString("UPX.EpType14");
                break;
            default:
                txt = Messages.getDynamicString("UPX.EpTypeNA", type);
        }
        return txt;
    }

    public String getAlarmDescr(int val) {
        // Each check passes when val has no bits outside that single mask, and the first match
        // wins. So 0x04 gives the third alarm text, 0 gives the first, and a combination such as
        // 0x06 gives "".
        if (val == (val & 0x01))
            return Messages.getString("UPX.EpAlarm01");
        if (val == (val & 0x02))
            return Messages.getString("UPX.EpAlarm02");
        if (val == (val & 0x04))
            return Messages.getString("UPX.EpAlarm03");
        if (val == (val & 0x08))
            return Messages.getString("UPX.EpAlarm04");
        if (val == (val & 0x10))
            return Messages.getString("UPX.EpAlarm05");

        return "";
    }

    private String getCommandDescr(int val) {
        // Any value other than VALVE_OPEN reads as closed.
        if (val == VALVE_OPEN)
            return Messages.getString("UPX.EpValveOpen");

        return Messages.getString("UPX.EpValveClosed");
    }
}
