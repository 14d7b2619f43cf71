/*
 * Models one CBUS apartment controller and its EndPoints, keeping in step the device's measures,
 * alarms and programming data. getCommands builds each poll cycle's command list and records each
 * command code in m_commandsSent, so parse can tell which request each indexed response answers.
 * Parsed read responses update measures and EndPoints, raise alarms, and keep a reference copy of
 * five programming messages. setHoldingReg edits those copies and a matching write buffer and
 * flags the message. writeReady reports true only after the anti-flickering delay since the last
 * edit, and the next getCommands then sends the writes and reads each one back instead of polling.
 */
package eu.evverix.remotecontrol.ehc602.devices.cbus;

import eu.evverix.remotecontrol.ehc602.alarms.AlarmsList;
import eu.evverix.remotecontrol.ehc602.comm.cbus.CbusMasterProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusUtility;
import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.EditableDeviceInterface;
import eu.evverix.remotecontrol.ehc602.devices.WriteDataPoint;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;
import java.util.Vector;

public class Apartment extends CbusDevice implements EditableDeviceInterface
{
    /**
     * Used only in NUM_REGS to size the register map: 5 + 20*7 = 145 registers. parse creates as
     * many EndPoints as the device reports.
     */
    public static final int NUM_EP = 20;    // we consider the max number per AP

    // Global registers
    public static final int NUM_AP_REGS = 5;
    /**
     * AP-wide register indices 0..4 come before the EndPoint registers; getRegister, getData and
     * getDataName test these first and map every higher index to an EndPoint.
     */
    public static final int AP_REG_ATR_STATUS = 0;
    public static final int AP_REG_SET_POINT_ZONE_1 = 1;
    public static final int AP_REG_SET_POINT_ZONE_2 = 2;
    public static final int AP_REG_SET_POINT_ZONE_3 = 3;
    public static final int AP_REG_CURR_SEASON = 4;
    // 7 registers per EP
    public static final int NUM_REGS = NUM_AP_REGS + NUM_EP * 7;

    // commands
    public static final byte CMD_W_INVIO_CHIAVE = (byte)0x82;   // send a key value (reset count of events)
    /**
     * Its response carries the EndPoint count at byte 35, EndPoint statuses from byte 14, zone set
     * points from byte 51 and the season at byte 88.
     */
    public static final byte CMD_R_DATI_ALLARMI_MISURE_AP = (byte)0xB6;  // read data, alarms and measures of all EP of the AP
    /**
     * Each write code is its read code plus one; getCommands relies on this pairing when it
     * subtracts 1 from WRITE_MSG_CODES to read a message back after writing it.
     */
    public static final byte CMD_R_PARAMETRI_SPECIFICI_1_AP = 0x24;
    public static final byte CMD_W_PARAMETRI_SPECIFICI_1_AP = 0x25;
    public static final byte CMD_R_PARAMETRI_SPECIFICI_2_AP = 0x26;
    public static final byte CMD_W_PARAMETRI_SPECIFICI_2_AP = 0x27;
    public static final byte CMD_R_PARAMETRI_EP = 0x32;
    public static final byte CMD_R_MISURE_EP = 0x4A;

    /**
     * The same read/write pairing (odd code = write) holds for the program and temperature
     * messages below.
     */
    public static final byte CMD_R_PRG_GIORN_1_6_AP = 0x10;
    public static final byte CMD_W_PRG_GIORN_1_6_AP = 0x11;
    public static final byte CMD_R_PRG_GIORN_7_9_E_SETT_AP = 0x12;
    public static final byte CMD_W_PRG_GIORN_7_9_E_SETT_AP = 0x13;

    public static final byte CMD_R_TEMP_MAN_UTENTE_GIORN_1_4 = 0x1C;
    public static final byte CMD_W_TEMP_MAN_UTENTE_GIORN_1_4 = 0x1D;
    public static final byte CMD_R_TEMP_UTENTE_GIORN_5_9_E_SPEC = 0x1E;
    public static final byte CMD_W_TEMP_UTENTE_GIORN_5_9_E_SPEC = 0x1F;

    // START of MESSAGE 24 = CMD_R/W_PARAMETRI_SPECIFICI_1_AP
    public static final int PAR_CURR_PROGRAM = 0;
    /**
     * Holding addresses 0..5 map straight onto payload bytes 0..5 of message 24, which parse reads
     * at response bytes 5..10.
     */
    public static final int PAR_MANUAL_PROGRAM = 1;
    public static final int PAR_SPECIAL_PROGRAM = 2;
    public static final int PAR_ZONE_1_PROGRAM = 3;
    public static final int PAR_ZONE_2_PROGRAM = 4;
    public static final int PAR_ZONE_3_PROGRAM = 5;

    // START of MESSAGE 10 = CMD_R/W_PRG_GIORN_1_6_AP
    // REPEAT x6
    public static final int PAR_DAILY_PRG_1_H1_SET = 6;
    /**
     * Each daily program takes 12 bytes as six set/time pairs, so programs 1..6 occupy addresses
     * 6..77.
     */
    public static final int PAR_DAILY_PRG_1_H1_TIME = 7;
    public static final int PAR_DAILY_PRG_1_H2_SET = 8;
    public static final int PAR_DAILY_PRG_1_H2_TIME = 9;
    public static final int PAR_DAILY_PRG_1_H3_SET = 10;
    public static final int PAR_DAILY_PRG_1_H3_TIME = 11;
    public static final int PAR_DAILY_PRG_1_H4_SET = 12;
    public static final int PAR_DAILY_PRG_1_H4_TIME = 13;
    public static final int PAR_DAILY_PRG_1_H5_SET = 14;
    public static final int PAR_DAILY_PRG_1_H5_TIME = 15;
    public static final int PAR_DAILY_PRG_1_H6_SET = 16;
    public static final int PAR_DAILY_PRG_1_H6_TIME = 17;
    // 12 registers per repeat
    public static final int SIZE_PAR_DAILY_PRG_MSG10 = 6 * 12;
    /**
     * 6 + 72 - 1 = 77, the last address held in message 10.
     */
    public static final int PAR_DAILY_PRG_LAST_MSG10 = PAR_DAILY_PRG_1_H1_SET + SIZE_PAR_DAILY_PRG_MSG10 -1;

    // START of MESSAGE 12 = CMD_R/W_PRG_GIORN_7_9_E_SETT_AP
    // REPEAT x3
    public static final int PAR_DAILY_PRG_7_H1_SET = PAR_DAILY_PRG_LAST_MSG10 + 1;
    // 12 registers per repeat
    public static final int SIZE_PAR_DAILY_PRG_MSG12 = 3 * 12;
    // continue with WEEKLY PROGRAMS
    // REPEAT x7
    public static final int PAR_WEEKLY_PRG_1_DAY1 = PAR_DAILY_PRG_7_H1_SET +
            SIZE_PAR_DAILY_PRG_MSG12;
    /**
     * PAR_WEEKLY_PRG_1_DAY1 = 78 + 36 = 114, so daily programs 7..9 sit at 78..113 and weekly
     * program 1 days at 114..120.
     */
    public static final int PAR_WEEKLY_PRG_1_DAY2 = PAR_WEEKLY_PRG_1_DAY1 + 1;
    public static final int PAR_WEEKLY_PRG_1_DAY3 = PAR_WEEKLY_PRG_1_DAY1 + 2;
    public static final int PAR_WEEKLY_PRG_1_DAY4 = PAR_WEEKLY_PRG_1_DAY1 + 3;
    public static final int PAR_WEEKLY_PRG_1_DAY5 = PAR_WEEKLY_PRG_1_DAY1 + 4;
    public static final int PAR_WEEKLY_PRG_1_DAY6 = PAR_WEEKLY_PRG_1_DAY1 + 5;
    public static final int PAR_WEEKLY_PRG_1_DAY7 = PAR_WEEKLY_PRG_1_DAY1 + 6;
    /**
     * Three weekly programs of 7 day bytes each, addresses 114..134, so PAR_SPECIAL_PROG_ASSENZA
     * lands at 135.
     */
    public static final int SIZE_PAR_WEEKLY_PRG = 7 * 3;
    // continue with SPECIAL PROG
    public static final int PAR_SPECIAL_PROG_ASSENZA = PAR_WEEKLY_PRG_1_DAY1 + SIZE_PAR_WEEKLY_PRG;
    /**
     * Message 12 covers addresses 78..135, 58 payload bytes, addressed by offset from 78.
     */
    public static final int PAR_WEEKLY_PRG_LAST_MSG12 = PAR_SPECIAL_PROG_ASSENZA;

    // START of MESSAGE 1C = CMD_R/W_TEMP_MAN_UTENTE_GIORN_1_4
    public static final int PAR_SET_POINT_COMFORT = PAR_SPECIAL_PROG_ASSENZA + 1;
    /**
     * Message 1C values are 16-bit words: address 136 uses payload bytes 0-1, 137 bytes 2-3, and
     * so on, high byte first.
     */
    public static final int PAR_SET_POINT_REDUCED = PAR_SET_POINT_COMFORT + 1;
    public static final int PAR_SET_POINT_ANTIGELO = PAR_SET_POINT_COMFORT + 2;
    public static final int PAR_SET_POINT_OFF = PAR_SET_POINT_COMFORT + 3;
    // continue with TEMPERATURES
    // REPEAT x4
    public static final int PAR_SET_POINT_DAILY_PRG_1_F1 = PAR_SET_POINT_OFF + 1;
    public static final int PAR_SET_POINT_DAILY_PRG_1_F2 = PAR_SET_POINT_DAILY_PRG_1_F1 + 1;
    public static final int PAR_SET_POINT_DAILY_PRG_1_F3 = PAR_SET_POINT_DAILY_PRG_1_F1 + 2;
    public static final int PAR_SET_POINT_DAILY_PRG_1_F4 = PAR_SET_POINT_DAILY_PRG_1_F1 + 3;
    public static final int PAR_SET_POINT_DAILY_PRG_1_F5 = PAR_SET_POINT_DAILY_PRG_1_F1 + 4;
    public static final int PAR_SET_POINT_DAILY_PRG_1_F6 = PAR_SET_POINT_DAILY_PRG_1_F1 + 5;
    // 6 registers per repeat
    public static final int SIZE_PAR_SET_POINT_DAILY_PRG_MSG1C = 4 * 6;
    /**
     * 140 + 24 - 1 = 163, so message 1C spans addresses 136..163, 28 words or 56 payload bytes.
     */
    public static final int PAR_SET_POINT_DAILY_PRG_LAST_MSG1C = PAR_SET_POINT_DAILY_PRG_1_F1 +
            SIZE_PAR_SET_POINT_DAILY_PRG_MSG1C -1;

    // START of MESSAGE 1E = CMD_R/W_TEMP_UTENTE_GIORN_5_9_E_SPEC
    // REPEAT x5
    public static final int PAR_SET_POINT_DAILY_PRG_5_F1 = PAR_SET_POINT_DAILY_PRG_LAST_MSG1C + 1;
    // 6 registers per repeat
    public static final int SIZE_PAR_SET_POINT_DAILY_PRG_MSG1E = 6 * 5;
    /**
     * 164 + 30 = 194; the three special-program durations at 194..196 are also words, like the set
     * points before them.
     */
    public static final int PAR_DURATION_SPEC_PRG_ASSENZA = PAR_SET_POINT_DAILY_PRG_5_F1 +
            SIZE_PAR_SET_POINT_DAILY_PRG_MSG1E;
    public static final int PAR_DURATION_SPEC_PRG_CENA = PAR_DURATION_SPEC_PRG_ASSENZA + 1;
    public static final int PAR_DURATION_SPEC_PRG_PULIZIA = PAR_DURATION_SPEC_PRG_ASSENZA + 2;
    public static final int PAR_DURATION_PRG_LAST_MSG1E = PAR_DURATION_SPEC_PRG_PULIZIA;

    /**
     * PAR_NEXT = 197, one past the last holding address; getHoldingRegsSize reports it as the
     * holding register count.
     */
    public static final int PAR_NEXT = PAR_DURATION_PRG_LAST_MSG1E + 1;

    private static final int NUM_PARAMS = PAR_NEXT;

    /**
     * Sizes m_zoneSetPoint and matches registers 1..3.
     */
    public static final int NUM_ZONES = 3;

    /**
     * Slot indices shared by m_refMessages, m_writeMessages, m_writeMessagesChanged and
     * WRITE_MSG_CODES.
     */
    private static final int NUM_WRITE_MESSAGES = 5;
    private static final int MESSAGE_24_PARAMETER_1 = 0;
    private static final int MESSAGE_10_DAILY_PROG = 1;
    private static final int MESSAGE_12_WEEKLY_PROG = 2;
    private static final int MESSAGE_1C_TEMPERATURE = 3;
    private static final int MESSAGE_1E_TEMPERATURE_SPECIAL = 4;

    /**
     * The order must match the MESSAGE_* slot indices, since createWriteMessage picks the code by
     * slot.
     */
    private static final byte[] WRITE_MSG_CODES = { CMD_W_PARAMETRI_SPECIFICI_1_AP,
                                CMD_W_PRG_GIORN_1_6_AP,
                                CMD_W_PRG_GIORN_7_9_E_SETT_AP,
                                CMD_W_TEMP_MAN_UTENTE_GIORN_1_4,
                                CMD_W_TEMP_UTENTE_GIORN_5_9_E_SPEC,
                            };

    // data to store AP programming
    private byte[][] m_refMessages = new byte[NUM_WRITE_MESSAGES][];
    /**
     * m_refMessages holds the last read payload per slot, edited in place by setHoldingReg;
     * m_writeMessages is the payload to send, one byte longer, whose last byte holds the marker
     * that fills every untouched slot.
     */
    private byte[][] m_writeMessages = new byte[NUM_WRITE_MESSAGES][];
    /**
     * Set by scheduleWrite and cleared by createWriteMessage once the write command is built.
     */
    private boolean[] m_writeMessagesChanged = new boolean[NUM_WRITE_MESSAGES];
    /**
     * Initial marker that fills a fresh write buffer; setValueAndCheckRefData may move a slot's
     * marker to another value.
     */
    private static final byte DEFAULT_REF_DATA = (byte)0xFE;

    // children (nodes)
    private HashMap<Integer,EndPoint> m_ep = new HashMap<Integer,EndPoint>();

    // data
    private int m_num = 0;
    /**
     * Filled from message 26; stays null until that response is parsed.
     */
    private String m_descr = null;
    private int m_currProgram = 0;
    private int m_manualProgram = 0;
    private int m_specialProgram = 0;
    private int[] m_zoneProgram = new int[] {0,0,0};
    private int m_comfortTemp = 0;
    private int m_reducedTemp = 0;
    private int m_antigeloTemp = 0;
    private int m_offTemp = 0;

    // keep track of commands sent
    private byte[] m_commandsSent = null;

    /**
     * m_writePending is set by any edit; writeReady turns it into m_writeReady once the edit has
     * aged, and getCommands clears m_writeReady and the timestamp.
     */
    private boolean m_writeReady = false;
    private boolean m_writePending = false;
    private long m_wrLastModifyTime = 0;

    /**
     * Recomputed on each CMD_R_PARAMETRI_EP response: 1 if any type-0 EndPoint reports valve 1,
     * else 0.
     */
    private int m_atrApStatus = 0;
    private int[] m_zoneSetPoint = new int[NUM_ZONES];
    private int m_season = 0;

    /**
     * Milliseconds the edits must stay quiet before writeReady reports true.
     */
    private static final int DEFAULT_WRITE_ANTI_FLICKERING_TIME_MS = 2500;
    private int m_anti_flickering_time_ms = DEFAULT_WRITE_ANTI_FLICKERING_TIME_MS;

    private static final int DEFAULT_PERIOD_READ_UPX_CONFIG_DATA_MIN = 60;
    /**
     * -1 means never read, so the first getCommands includes the configuration reads.
     */
    private long m_lastConfigDataRead = -1;
    /**
     * Period in minutes; isTimeToReadConfigData converts it to milliseconds.
     */
    private int m_period_read_config_data = DEFAULT_PERIOD_READ_UPX_CONFIG_DATA_MIN;


    /**
     * All five write slots start empty, so setHoldingReg ignores edits to a message until its read
     * response has been parsed.
     */
    public Apartment(int address, UUID id, BaseDevice parent)
    {
        super(0, address, id, "upxAp", 0, 6, 0, "", parent);

        for(int i=0; i<NUM_WRITE_MESSAGES; ++i)
        {
            m_refMessages[i] = null;
            m_writeMessages[i] = null;
            m_writeMessagesChanged[i] = false;
        }

        // Parameters to manage CBUS communication read
        m_anti_flickering_time_ms = SystemPropertiesHelper.getTawAntiFlickeringTime();
        // A negative value from the properties helper falls back to the default; the read period
        // below is handled the same way.
        if(m_anti_flickering_time_ms < 0)
            m_anti_flickering_time_ms = DEFAULT_WRITE_ANTI_FLICKERING_TIME_MS;

        m_period_read_config_data = SystemPropertiesHelper.getTawReadConfigDataPeriod();
        if(m_period_read_config_data < 0)
            m_period_read_config_data = DEFAULT_PERIOD_READ_UPX_CONFIG_DATA_MIN;
    }

    /**
     * Returns 197, the number of holding addresses this class maps onto messages.
     */
    public static int getHoldingRegsSize()
    {
        return NUM_PARAMS;
    }

    /**
     * Clearing is delegated to each EndPoint; the AP-level fields keep their values.
     */
    @Override
    protected void clearData()
    {
        // trigger EP to reset data
        for(EndPoint ep : m_ep.values())
            ep.clearData();
    }

    @Override
    protected void updateData()
    {
        // Update EP
        for(EndPoint ep : m_ep.values())
            ep.updateData();
    }

    /**
     * Example: with a 2500 ms delay and an edit at t=1000, a call at t=3000 (2000 elapsed) changes
     * nothing, while one at t=3600 sets m_writeReady. Each new edit restarts the timer through
     * scheduleWrite, and once set, m_writeReady stays true until getCommands clears it.
     */
    @Override
    public boolean writeReady()
    {
        if(m_writePending && m_wrLastModifyTime > 0
                && (SysTime.now()-m_wrLastModifyTime) > m_anti_flickering_time_ms)
        {
            m_writeReady = true;
            m_wrLastModifyTime = 0;
            m_writePending = false;
        }
        return m_writeReady;
    }

    @Override
    public void resetWrite()
    {
        // Reset flag after write
        for(WriteDataPoint wrDp : m_wrData)
        {
            // Only the inherited data points' modified flags are reset here; the per-message
            // changed flags are cleared by createWriteMessage.
            wrDp.resetModified();
        }
    }

    public boolean writePending()
    {
        return m_writePending;
    }

    /**
     * Parses the response to the command sent at the given index of the last
     * command list, dispatching on the command code.
     */
    @Override
    public void parse(int commandIndex, byte[] response) throws Exception
    {
        // first make sure the address for the response
        int offset = 0;
        // Byte 1 of a response must equal this AP's address; otherwise the response is logged at
        // level 3 and ignored.
        if(response[1+offset] != m_address)
        {
            Logger.log("Error: wrong address in response "
                    + " = " + response[1+offset]
                    + " for AP: " + m_address, 3);
            return;
        }

        // commandIndex must index the list returned by the latest getCommands, because
        // m_commandsSent is rebuilt there and read here to pick the parser.
        switch(m_commandsSent[commandIndex])
        {
            case CMD_R_DATI_ALLARMI_MISURE_AP :
                // The EndPoint count reported by the device drives how many EndPoints are kept.
                int numEp = response[35+offset];

                // update AP status
                m_season = response[88];

                // check if the number of nodes changed
                if(m_ep.size() != numEp)
                {
                    // then re-create the list of nodes
                    m_ep.clear();
                    EndPoint ep = null;
                    // EndPoints are keyed 1..numEp, which is why every loop below looks them up
                    // with n from 1. A change in count discards all previous EndPoints and their
                    // state.
                    for(int n=0; n<numEp; ++n)
                    {
                        ep = new EndPoint(this, n+1);
                        m_ep.put(new Integer(n+1), ep);
                    }
                }

                // update the nodes with data
                for(int n=1; n<=m_ep.size(); ++n)
                {
                    // update data
                    EndPoint ep = m_ep.get(n);
                    if(ep != null)
                    {
                        // EndPoint n's status byte is at 14+(n-1), e.g. EndPoint 3 at byte 16;
                        // alarm changes are then reported.
                        ep.setStatus(response[14+(n-1)+offset]);
                        notifyAlarmsAndCeased(ep);
                    }
                }

                for(int t=0; t<m_zoneSetPoint.length; ++t)
                {
                    // Zone t uses bytes 51+2t and 52+2t, e.g. the third zone (t=2) uses bytes 55
                    // and 56, read as a signed value; getData later divides it by 10.
                    m_zoneSetPoint[t] = ModbusUtility.twosToSignedInt(ModbusUtility.toInt(response[51+t*2+offset], response[52+t*2+offset]));
                }

                Logger.log("AP addr: " + response[1+offset]+ ", num. EP: " + numEp);
                Logger.log("AP season: " + m_season);

            break;

            case CMD_R_PARAMETRI_SPECIFICI_1_AP :
                // 0x25 is the command used for writing
                m_currProgram = response[5+offset];
                m_manualProgram = response[6+offset];
                m_specialProgram = response[7+offset];
                for(int i=0; i<m_zoneProgram.length; ++i)
                {
                     // The three zone programs are bytes 8, 9 and 10.
                     m_zoneProgram[i] = response[8+i+offset];
                }
                // update data in the EP
                for(int n=1; n<=m_ep.size(); ++n)
                {
                    // update
                    EndPoint ep = m_ep.get(n);
                    if(ep != null)
                    {
                        // EndPoint n's zone is at byte 23+(n-1); only EndPoints already created by
                        // a B6 response receive one.
                        ep.setZone(response[23+(n-1)+offset]);
                    }
                }
                // Keeping this payload enables holding addresses 0..5 for editing and reading.
                saveReferenceMessage(MESSAGE_24_PARAMETER_1, response);
            break;

            case CMD_R_PARAMETRI_SPECIFICI_2_AP :
                // 0x27 is the command used for writing
                m_num = response[5+offset];
                m_descr = "";
                // description: up to 12 bytes, terminated by 0xFF
                int descrLen = 0;
                // The name is at most 12 bytes from byte 6 and ends early at the first 0xFF, which
                // Java sees as -1.
                for(int i=0; i<12 && response[6+i+offset] != -1; ++i)
                    descrLen++;
                if(descrLen > 0)
                {
                    byte[] descrBytes = new byte[descrLen];
                    for(int i=0; i<descrLen; ++i)
                        descrBytes[i] = response[6+i+offset];
                    // With an empty name m_descr becomes "" and the inherited description keeps
                    // its previous value.
                    m_descr = new String(descrBytes, StandardCharsets.UTF_8);
                    m_description = m_descr;
                }
            break;

            case CMD_R_TEMP_MAN_UTENTE_GIORN_1_4 :
                // L - HDGC - Utente comfort - slave comun
                // H - HDGC - Utente comfort - slave comun
                // L - HDGR - Utente ridotto - slave comun
                // H - HDGR - Utente ridotto - slave comun
                // L - Antigelo:  - slave comun
                // H - Antigelo: - slave comun
                // L - Off: - slave comune
                // H - Off: - slave comune
                m_comfortTemp = get16BitValue(response[5+offset], response[6+offset]);
                // get16BitValue takes the high byte first, e.g. bytes 0x01,0x2C give 300; these
                // values are unsigned, unlike the zone set points.
                m_reducedTemp = get16BitValue(response[7+offset], response[8+offset]);
                m_antigeloTemp = get16BitValue(response[9+offset], response[10+offset]);
                m_offTemp = get16BitValue(response[11+offset], response[12+offset]);
                saveReferenceMessage(MESSAGE_1C_TEMPERATURE, response);
            break;

            case CMD_R_TEMP_UTENTE_GIORN_5_9_E_SPEC :
                saveReferenceMessage(MESSAGE_1E_TEMPERATURE_SPECIAL, response);
                // The configuration-read timestamp is set only here, so if this response is never
                // parsed every poll cycle requests the configuration again.
                m_lastConfigDataRead = SysTime.now();
            break;

            case CMD_R_PRG_GIORN_1_6_AP :
                saveReferenceMessage(MESSAGE_10_DAILY_PROG, response);
            break;

            case CMD_R_PRG_GIORN_7_9_E_SETT_AP :
                saveReferenceMessage(MESSAGE_12_WEEKLY_PROG, response);
            break;

            case CMD_R_MISURE_EP :
                // parse data
                for(int n=1; n<=m_ep.size(); ++n)
                {
                    EndPoint ep = m_ep.get(n);
                    if(ep != null)
                    {
                        // Each EndPoint takes 4 bytes from byte 5, passed in reversed pairs:
                        // EndPoint 2 uses bytes 10,9 for temperature and 12,11 for the correction.
                        ep.setTemperature(ModbusUtility.twosToSignedInt( ModbusUtility.toInt(response[6+(n-1)*4+offset],
                                                                        response[5+(n-1)*4+offset]) ) );
                        ep.setPotCorrection(ModbusUtility.twosToSignedInt( ModbusUtility.toInt(response[8+(n-1)*4+offset],
                                                                        response[7+(n-1)*4+offset]) ) );
                    }
                }
            break;

            case CMD_R_PARAMETRI_EP :
                // Starts at 0 so the status drops back once no EndPoint meets the condition below.
                m_atrApStatus = 0;
                for(int n=1; n<=m_ep.size(); ++n)
                {
                    EndPoint ep = m_ep.get(n);
                    if(ep != null)
                    {
                        // RSSI of EndPoint n is at byte 5+(n-1) and its type at 29+(n-1), e.g.
                        // EndPoint 1 at bytes 5 and 29.
                        ep.setRssi(byteToSignedInt(response[5+(n-1)+offset]));
                        ep.setType(response[29+(n-1)+offset]);
                        // if at least one EP of type 0 has the valve open then the AP status is active
                        if(ep.getType() == 0 && ep.getValve() == 1)
                            m_atrApStatus = 1;
                    }
                }
            break;

            default :
            break;
        }
    }

    @Override
    public byte[][] getCommands() throws Exception
    {
        // build the list of commands to send
        Vector<byte[]> cmdVect = new Vector<byte[]>();

        // check if there are changes
        int numMess = 0;
        // Counts messages flagged by setHoldingReg; any flagged message switches this cycle to
        // writes only, with no measure reads.
        for(int i=0; i<m_writeMessagesChanged.length; ++i)
        {
            if(m_writeMessagesChanged[i])
                numMess++;
        }

        if(numMess > 0)
        {
            // refresh data automatically set in the device
            cmdVect.add(getProtocol().createExtWriteCommand(m_address,0,CMD_W_INVIO_CHIAVE,
                    new byte[] {0x00,0x00}));

            // Each changed message is written and then read back with code-1; parsing that read
            // calls saveReferenceMessage, which reloads the reference copy from the device and
            // refills the write buffer with markers, so later cycles send only new edits.
            for(int i=0; i<m_writeMessagesChanged.length; ++i)
            {
                if(m_writeMessagesChanged[i])
                {
                    // make sure the write command is executed
                    cmdVect.add(createWriteMessage(i));
                    // read back data
                    cmdVect.add(getProtocol().createExtReadCommand(m_address,0,(byte)(WRITE_MSG_CODES[i]-1)) );
                }
            }
        }
        else
        {
            // Configuration reads for messages 26, 10, 12, 1C and 1E come before the measures;
            // message 24 is requested separately after them.
            if(isTimeToReadConfigData())
            {
                // add read commands for data to be set
                cmdVect.add(getProtocol().createExtReadCommand(m_address,0,CMD_R_PARAMETRI_SPECIFICI_2_AP) );
                cmdVect.add(getProtocol().createExtReadCommand(m_address,0,CMD_R_PRG_GIORN_1_6_AP) );
                cmdVect.add(getProtocol().createExtReadCommand(m_address,0,CMD_R_PRG_GIORN_7_9_E_SETT_AP) );
                cmdVect.add(getProtocol().createExtReadCommand(m_address,0,CMD_R_TEMP_MAN_UTENTE_GIORN_1_4) );
                cmdVect.add(getProtocol().createExtReadCommand(m_address,0,CMD_R_TEMP_UTENTE_GIORN_5_9_E_SPEC) );
            }

            // add read commands for measures
            cmdVect.add(getProtocol().createExtReadCommand(m_address,0,CMD_R_DATI_ALLARMI_MISURE_AP) );
            cmdVect.add(getProtocol().createExtReadCommand(m_address,0,CMD_R_PARAMETRI_EP) );
            cmdVect.add(getProtocol().createExtReadCommand(m_address,0,CMD_R_MISURE_EP) );

            // Placed after the measure reads, so when responses are parsed in list order the
            // EndPoints created by the B6 response exist before message 24 assigns their zones.
            if(isTimeToReadConfigData())
                cmdVect.add(getProtocol().createExtReadCommand(m_address,0,CMD_R_PARAMETRI_SPECIFICI_1_AP) );
        }

        // convert vector to array
        byte[][] cmd = new byte[cmdVect.size()][];
        m_commandsSent = new byte[cmdVect.size()];
        // Byte 4 of every built command is taken as its command code, the key parse switches on.
        for(int i=0; i<cmd.length; ++i)
        {
            cmd[i] = cmdVect.get(i);
            // store the command (needed to understand what was read when parsing...)
            m_commandsSent[i] = cmd[i][4];
        }

        // Clearing the timestamp keeps writeReady from firing again until a new edit calls
        // scheduleWrite.
        m_wrLastModifyTime = 0;
        m_writeReady = false;

        return cmd;
    }

    @Override
    public CbusMasterProtocol getProtocol() throws Exception
    {
        return (CbusMasterProtocol)m_parent.getProtocol();
    }

    /**
     * The period is in minutes: the default 60 becomes 60*60*1000 = 3,600,000 ms.
     */
    private boolean isTimeToReadConfigData()
    {
        if(m_lastConfigDataRead == -1)
            return true;
        else if((SysTime.now()-m_lastConfigDataRead)
                > (m_period_read_config_data * 60 * 1000))
            return true;
        else
            return false;
    }

    /**
     * Returns null for a slot index outside WRITE_MSG_CODES. The changed flag is cleared as soon
     * as the command is built, before any reply.
     */
    private byte[] createWriteMessage(int index) throws Exception
    {
        byte[] cmd = null;
        if(index < WRITE_MSG_CODES.length)
        {
            // make sure the write command is executed
            cmd = getProtocol().createExtWriteCommand(m_address, 0, WRITE_MSG_CODES[index], m_writeMessages[index]);
            // mark as resetted
            m_writeMessagesChanged[index] = false;
        }
        return cmd;
    }

    /**
     * Convert signed byte number to integer in the range +127 -128 (0 to +127, -128 to -1)
     */
    private int byteToSignedInt(byte value)
    {
        // For a negative byte the steps take the two's complement twice: 0xC4 (-60) minus 1 gives
        // 0xC3, XOR 0xFF gives 0x3C (60), negation gives -60, the same value Java already holds.
        if((value & 0x80) > 0)
        {
            value = (byte)(value - 1);
            value = (byte)(value ^ 0xFF);
            value = (byte)-value;
        }
        return value;
    }

    @Override
    public int getRegister(int index)
    {
        // 0xFFFF is returned for an index that reaches no AP register or existing EndPoint.
        int reg = 0xFFFF;

        // first handle general MODBUS register
        if(index == AP_REG_ATR_STATUS)
        {
            reg = m_atrApStatus;
        }
        else if(index >= AP_REG_SET_POINT_ZONE_1 && index <= AP_REG_SET_POINT_ZONE_3)
        {
            reg = m_zoneSetPoint[index-AP_REG_SET_POINT_ZONE_1];
        }
        else if(index == AP_REG_CURR_SEASON)
        {
            reg = m_season;
        }
        else
        {
            // ask for EP register (7 registers per EP)
            int epId = (index-NUM_AP_REGS)/7;
            // Example: index 19 gives epId (19-5)/7 = 2 and epReg 0, register 0 of the EndPoint
            // keyed 3.
            int epReg = (index-NUM_AP_REGS)%7;

            // Indices past the last EndPoint keep the 0xFFFF default.
            if(epId < m_ep.size())
            {
                reg = m_ep.get(epId+1).getRegister(epReg);
            }
        }
        return reg;
    }

    @Override
    public Number getData(int index)
    {
        // NaN is returned for an index that maps to nothing.
        Number val = Float.NaN;

        // first handle general MODBUS register
        if(index == AP_REG_ATR_STATUS)
        {
            val = (float)m_atrApStatus;
        }
        else if(index >= AP_REG_SET_POINT_ZONE_1 && index <= AP_REG_SET_POINT_ZONE_3)
        {
            // Zone set points are scaled by one decimal, e.g. a raw 215 gives 21.5.
            val = m_zoneSetPoint[index-AP_REG_SET_POINT_ZONE_1] / 10.0f;
        }
        else if(index == AP_REG_CURR_SEASON)
        {
            val = (float)m_season;
        }
        else
        {
            // ask for EP register (7 registers per EP)
            int epId = (index-NUM_AP_REGS)/7;
            int epReg = (index-NUM_AP_REGS)%7;

            if(epId < m_ep.size())
            {
                val = m_ep.get(epId+1).getData(epReg);
            }
        }

        return val;
    }

    @Override
    public String getDataName(int index)
    {
        // The same index layout as getRegister: 0..4 are AP names, later indices are "EP # n - "
        // plus the EndPoint's register name.
        String descr = null;

        // first handle AP specific register
        if(index >= 0 && index < NUM_AP_REGS)
        {
            if(index == 0)
                descr = Messages.getString("UPX.MeasApAtrStatus");
            else if(index >= 1 && index <= 3)
                descr = Messages.getDynamicString("UPX.MeasZoneSetPoint",index);
            else if(index == 4)
                descr = Messages.getString("UPX.CurrSeason");
            else
                descr = "";
        }
        else
        {
            // ask for EP register (7 registers per EP)
            int epId = (index-NUM_AP_REGS)/7;
            int epReg = (index-NUM_AP_REGS)%7;

            // An index past the last EndPoint gives "".
            if(epId < m_ep.size())
            {
                EndPoint ep = m_ep.get(epId+1);
                descr = "EP # "+ (epId+1) + " - "+ ep.getDataDescr(epReg);
            }
            else
                descr = "";
        }
        return descr;
    }

    /**
     * Array length follows the current EndPoint count, e.g. 3 EndPoints give 5 + 21 = 26 labels;
     * EndPoints are numbered by iteration position over the map, not by their key.
     */
    public String[] getMeasuresDescr()
    {
        // join EP and AP descriptions (7 registers per EP)
        String[] descr = new String[NUM_AP_REGS + m_ep.size()*7];

        // AP regs
        for(int i=0; i< NUM_AP_REGS; ++i)
        {
            descr[i] = getDataName(i);
        }

        // EP regs
        int epId = 0;
        for(EndPoint ep : m_ep.values())
        {
            for(int i=0; i< 7; ++i)
            {
                descr[NUM_AP_REGS + epId*7 +i] = "EP # "+ (epId+1) + " - "+ ep.getDataDescr(i);
            }
            epId++;
        }

        return descr;
    }

    /**
     * Season 0 is winter; every other value is reported as summer.
     */
    public static String getSeasonDescr(int season)
    {
        if(season == 0)
            return Messages.getString("UPX.SeasonWinter");
        else
            return Messages.getString("UPX.SeasonSummer");
    }

    @Override
    protected String getDataDescr(int reg)
    {
        return "";
    }

    @Override
    public String[] getCloudData()
    {
        return null;
    }

    /**
     * Twelve labels whose positions match the twelve values of getHoldingPrintable.
     */
    public String[] getHoldingDescr()
    {
        return new String[] { Messages.getString("UPX.MeasApNum"),
                Messages.getString("UPX.MeasApDescr"),
                Messages.getString("UPX.MeasApCurrProgram"),
                Messages.getString("UPX.MeasApManualProgram"),
                Messages.getString("UPX.MeasApSpecialProgram"),
                Messages.getDynamicString("UPX.MeasApZoneProgram",1),
                Messages.getDynamicString("UPX.MeasApZoneProgram",2),
                Messages.getDynamicString("UPX.MeasApZoneProgram",3),
                Messages.getString("UPX.MeasApComfortSP"),
                Messages.getString("UPX.MeasApReducedSP"),
                Messages.getString("UPX.MeasApAntigeloSP"),
                Messages.getString("UPX.MeasApOffSP")
        };
    }

    /**
     * Shows values parsed from messages 26, 24 and 1C; m_descr is null until message 26 has been
     * parsed.
     */
    public String[] getHoldingPrintable()
    {
        return new String[] { Integer.toString(m_num),
                                m_descr,
                                getProgramDescr(m_currProgram),
                                getProgramDescr(m_manualProgram),
                                getProgramDescr(m_specialProgram),
                                getProgramDescr(m_zoneProgram[0]),
                                getProgramDescr(m_zoneProgram[1]),
                                getProgramDescr(m_zoneProgram[2]),
                                CbusUtils.formatTemperature(m_comfortTemp),
                                CbusUtils.formatTemperature(m_reducedTemp),
                                CbusUtils.formatTemperature(m_antigeloTemp),
                                CbusUtils.formatTemperature(m_offTemp) };
    }

    /**
     * Codes 19..34 reuse the names of 0..15 and get the annual suffix below. Examples: 8 gives
     * daily program 2, 16 weekly program 1, 20 the reduced name plus suffix; an unlisted code such
     * as 35 is shown as its number.
     */
    private String getProgramDescr(int p)
    {
        String descr = "";

        switch(p)
        {
            case 0 :
            case 19 :
                descr = Messages.getString("UPX.ApPrgComfort");
                break;
            case 1 :
            case 20 :
                descr = Messages.getString("UPX.ApPrgRidotto");
                break;
            case 2 :
            case 21 :
                descr = Messages.getString("UPX.ApPrgAntigelo");
                break;
            case 3 :
            case 22 :
                descr = Messages.getString("UPX.ApPrgOff");
                break;
            case 4 :
                descr = Messages.getString("UPX.ApPrgSpecAssenza");
                break;
            case 5 :
                descr = Messages.getString("UPX.ApPrgSpecCena");
                break;
            case 6 :
                descr = Messages.getString("UPX.ApPrgSpecPulizia");
                break;
            case 7 :
            case 8 :
            case 9 :
            case 10 :
            case 11 :
            case 12 :
            case 13 :
            case 14 :
            case 15:
            case 23 :
            case 24 :
            case 25 :
            case 26:
            case 27 :
            case 28 :
            case 29 :
            case 30:
            case 31 :
                descr = Messages.getDynamicString("UPX.ApPrgGiornaliero",(p-6));
                break;
            case 16 :
            case 17 :
            case 18 :
            case 32 :
            case 33 :
            case 34 :
                descr = Messages.getDynamicString("UPX.ApPrgSettimanale",(p-15));
                break;
            case 37 :
                descr = Messages.getString("UPX.ApPrgEmergenza");
                break;
            case 38 :
                descr = Messages.getString("UPX.ApPrgSMS");
                break;
            case 39 :
                descr = Messages.getString("UPX.ApPrgEco");
                break;
            case 41 :
                descr = Messages.getString("UPX.ApPrgTermostato");
                break;
            default :
                descr = Integer.toString(p);
        }

        // Adds the annual suffix to every code from 19 to 34.
        if(p >= 19 && p <= 34)
            descr += (" "+Messages.getString("UPX.ApPrgAnnuali"));

        return descr;
    }

    /**
     * Returns a new array of the current EndPoints; later changes to the map do not alter it.
     */
    public EndPoint[] getEps()
    {
        return m_ep.values().toArray(new EndPoint[m_ep.size()]);
    }

    /**
     * Keeps response bytes 5 .. length-2 as the payload, dropping the five header bytes and the
     * final byte. The write buffer is one byte longer and starts filled with the 0xFE marker, its
     * last byte holding the marker in use.
     */
    private void saveReferenceMessage(int index, byte[] msg)
    {
        if(index < m_refMessages.length)
        {
            m_refMessages[index] = new byte[msg.length-6];
            for(int i=0; i<m_refMessages[index].length; ++i)
                m_refMessages[index][i] = msg[5+i];

            // create write message
            m_writeMessages[index] = new byte[m_refMessages[index].length+1];
            for(int i=0; i<m_writeMessages[index].length; ++i)
                m_writeMessages[index][i] = DEFAULT_REF_DATA;

        }
    }

    /**
     * Addresses outside 0..196 are ignored, as are edits to a message whose read response has not
     * yet been parsed.
     */
    @Override
    public void setHoldingReg(int addr, int value)
    {
        if(addr >= PAR_CURR_PROGRAM && addr <= PAR_ZONE_3_PROGRAM)
        {
            setHoldingRegMsg24(addr,value);
        }
        else if(addr >= PAR_DAILY_PRG_1_H1_SET && addr <= PAR_DAILY_PRG_LAST_MSG10)
        {
            setHoldingRegMsg10(addr, value);
        }
        else if(addr >= PAR_DAILY_PRG_7_H1_SET && addr <= PAR_WEEKLY_PRG_LAST_MSG12)
        {
            setHoldingRegMsg12(addr, value);
        }
        else if(addr >= PAR_SET_POINT_COMFORT && addr <= PAR_SET_POINT_DAILY_PRG_LAST_MSG1C)
        {
            setHoldingRegMsg1C(addr, value);
        }
        else if(addr >= PAR_SET_POINT_DAILY_PRG_5_F1 && addr <= PAR_DURATION_PRG_LAST_MSG1E)
        {
            setHoldingRegMsg1E(addr, value);
        }
    }

    /**
     * Byte-sized values are sign-extended, so a stored 0xFE reads back as -2; unmapped addresses
     * and unread messages give 0.
     */
    @Override
    public int getHoldingReg(int addr)
    {
        if(addr >= PAR_CURR_PROGRAM && addr <= PAR_ZONE_3_PROGRAM)
        {
            return getHoldingRegMsg24(addr);
        }
        else if(addr >= PAR_DAILY_PRG_1_H1_SET && addr <= PAR_DAILY_PRG_LAST_MSG10)
        {
            return getHoldingRegMsg10(addr);
        }
        else if(addr >= PAR_DAILY_PRG_7_H1_SET && addr <= PAR_WEEKLY_PRG_LAST_MSG12)
        {
            return getHoldingRegMsg12(addr);
        }
        else if(addr >= PAR_SET_POINT_COMFORT && addr <= PAR_SET_POINT_DAILY_PRG_LAST_MSG1C)
        {
            return getHoldingRegMsg1C(addr);
        }
        else if(addr >= PAR_SET_POINT_DAILY_PRG_5_F1 && addr <= PAR_DURATION_PRG_LAST_MSG1E)
        {
            return getHoldingRegMsg1E(addr);
        }
        else
            return 0;
    }

    /**
     * Only the low 8 bits of value are kept by the byte cast.
     */
    private void setHoldingRegMsg24(int addr, int value)
    {
        if(m_refMessages[MESSAGE_24_PARAMETER_1] != null)
        {
            addr = addr -PAR_CURR_PROGRAM;
            setByteIfChanged(MESSAGE_24_PARAMETER_1, addr, (byte)value);
        }
    }

    private void setHoldingRegMsg10(int addr, int value)
    {
        if(m_refMessages[MESSAGE_10_DAILY_PROG] != null)
        {
            addr = addr - PAR_DAILY_PRG_1_H1_SET;
            setByteIfChanged(MESSAGE_10_DAILY_PROG, addr, (byte)value);
        }
    }

    private void setHoldingRegMsg12(int addr, int value)
    {
        if(m_refMessages[MESSAGE_12_WEEKLY_PROG] != null)
        {
            addr = addr - PAR_DAILY_PRG_7_H1_SET;
            setByteIfChanged(MESSAGE_12_WEEKLY_PROG, addr, (byte)value);
        }
    }

    private void setHoldingRegMsg1C(int addr, int value)
    {
        if(m_refMessages[MESSAGE_1C_TEMPERATURE] != null)
        {
            // Each address takes two payload bytes, e.g. address 139 maps to bytes 6 and 7.
            setWordIfChanged(MESSAGE_1C_TEMPERATURE, (addr - PAR_SET_POINT_COMFORT)*2, value);
        }
    }

    private void setHoldingRegMsg1E(int addr, int value)
    {
        if(m_refMessages[MESSAGE_1E_TEMPERATURE_SPECIAL] != null)
        {
            // Example: address 196 maps to bytes (196-164)*2 = 64 and 65.
            setWordIfChanged(MESSAGE_1E_TEMPERATURE_SPECIAL, (addr - PAR_SET_POINT_DAILY_PRG_5_F1)*2, value);
        }
    }

    private int getHoldingRegMsg24(int addr)
    {
        int value = 0;
        if(m_refMessages[MESSAGE_24_PARAMETER_1] != null)
        {
            addr = addr -PAR_CURR_PROGRAM;
            value = m_refMessages[MESSAGE_24_PARAMETER_1][addr];
        }
        return value;
    }

    private int getHoldingRegMsg10(int addr)
    {
        int value = 0;
        if(m_refMessages[MESSAGE_10_DAILY_PROG] != null)
        {
            addr = addr - PAR_DAILY_PRG_1_H1_SET;
            value = m_refMessages[MESSAGE_10_DAILY_PROG][addr];
        }
        return value;
    }

    private int getHoldingRegMsg12(int addr)
    {
        int value = 0;
        if(m_refMessages[MESSAGE_12_WEEKLY_PROG] != null)
        {
            addr = addr - PAR_DAILY_PRG_7_H1_SET;
            value = m_refMessages[MESSAGE_12_WEEKLY_PROG][addr];
        }
        return value;
    }

    private int getHoldingRegMsg1C(int addr)
    {
        int value = 0;
        if(m_refMessages[MESSAGE_1C_TEMPERATURE] != null)
        {
            // Reads back the word stored high byte first, the same layout setWordIfChanged uses.
            int index = (addr - PAR_SET_POINT_COMFORT)*2;
            value = get16BitValue(m_refMessages[MESSAGE_1C_TEMPERATURE][index],
                                m_refMessages[MESSAGE_1C_TEMPERATURE][index+1]);
        }
        return value;
    }

    private int getHoldingRegMsg1E(int addr)
    {
        int value = 0;
        if(m_refMessages[MESSAGE_1E_TEMPERATURE_SPECIAL] != null)
        {
            int index = (addr - PAR_SET_POINT_DAILY_PRG_5_F1)*2;
            value = get16BitValue(m_refMessages[MESSAGE_1E_TEMPERATURE_SPECIAL][index],
                                m_refMessages[MESSAGE_1E_TEMPERATURE_SPECIAL][index+1]);
        }
        return value;
    }

    /**
     * Compared with the reference copy, so setting an unchanged value does not schedule a write or
     * restart the timer.
     */
    private void setByteIfChanged(int index, int addr, byte value)
    {
        if(m_refMessages[index][addr] != value)
        {
            setValueAndCheckRefData(index, addr, value);
            scheduleWrite(index);
        }
    }

    /**
     * High byte goes to addr and low byte to addr+1, e.g. 215 becomes 0x00,0xD7; either byte
     * differing schedules the write.
     */
    private void setWordIfChanged(int index, int addr, int value)
    {
        byte valueH = (byte)((value>>8)&0xFF);
        byte valueL = (byte)(value&0xFF);

        if(m_refMessages[index][addr] != valueH
                || m_refMessages[index][addr+1] != valueL)
        {
            setValueAndCheckRefData(index, addr, valueH);
            setValueAndCheckRefData(index, addr+1, valueL);
            scheduleWrite(index);
        }
    }

    /**
     * Every edit restarts the anti-flickering timer that writeReady checks.
     */
    private void scheduleWrite(int index)
    {
        m_writeMessagesChanged[index] = true;
        m_writePending = true;
        m_wrLastModifyTime = SysTime.now();
    }

    /**
     * Example: marker 0xFE and value 0xFE. Candidate 0xFD is tried; if no payload slot holds it,
     * every slot holding 0xFE, and the trailing marker byte, become 0xFD, and the edited slot then
     * gets 0xFE.
     */
    private void setValueAndCheckRefData(int index, int addr, byte value)
    {
        // Dynamically calculate the reference data as the one not present in
        //the write buffer, and substitute already reserved values
        // If the current reference data is equal to the write register I can have a problem!
        boolean loop = true;
        int index_end = m_writeMessages[index].length-1;
        // The trailing byte holds the marker currently used for untouched slots.
        byte candidate_ref_data = m_writeMessages[index][index_end];
        if(candidate_ref_data == value)
        {
            while(loop)
            {
                candidate_ref_data--;
                boolean refDataUnused = true;

                // check if the candidate data is found in the register (only first n-1 elements)
                for(int i=0; i<m_writeMessages[index].length-1; ++i)
                {
                    if(m_writeMessages[index][i] == candidate_ref_data)
                    {
                        refDataUnused = false;
                        break;
                    }
                }

                if(refDataUnused)
                {
                    loop = false;

                    // change the reference data everywhere;
                    for(int i=0; i<m_writeMessages[index].length; ++i)
                    {
                        // Slots holding the previous marker (equal to value here) are rewritten,
                        // including the marker byte at the end of the buffer.
                        if(m_writeMessages[index][i] == value)
                            m_writeMessages[index][i] = candidate_ref_data;
                    }
                }
            }
        }

        // The reference copy is updated too, so getHoldingReg shows the edit before the read-back
        // arrives.
        m_writeMessages[index][addr] = value;
        m_refMessages[index][addr] = value;
    }

    /**
     * Checks if there are new alarms or ceased alarms and then add them to AlarmsList.
     */
    private void notifyAlarmsAndCeased(EndPoint ep)
    {
        // Alarms are reported only when the EndPoint flags news; commitAlarms then clears those
        // flags so they are not reported twice.
        if(ep.hasNewAlarms())
        {
            notifyAlarms(ep);
            notifyCeasedAlarms(ep);
            // remove notify flags
            ep.commitAlarms();
        }
    }

    /**
     * Scans newAlarms one bit at a time up to getMaxNumAlarms bits, e.g. 0b101 adds the
     * descriptions for masks 1 and 4, and files one entry naming the parent and this AP.
     */
    private void notifyAlarms(EndPoint ep)
    {
        int numAlarms = 0;
        String descr = Messages.getDynamicString("UPX.EpAlarms", ep.getId()) + "\n";
        int newAlarms = ep.getNewAlarms();

        if(newAlarms > 0)
        {
            int m = 1;
            for(int t=0; t<ep.getMaxNumAlarms(); ++t)
            {
                if((newAlarms & m) == m)
                {
                    // notify only the alarm
                    descr = descr.concat(ep.getAlarmDescr(m)+"\n");
                    numAlarms++;
                }
                m = m << 1;
            }
            if(numAlarms > 0)
            {
                AlarmsList.get().add(m_parent.getDescription(), "AP: " + m_address + " - " + getDescription(), descr);
            }
        }
    }

    /**
     * The same bit scan as notifyAlarms, applied to ceased alarms and filed as a ceased entry.
     */
    private void notifyCeasedAlarms(EndPoint ep)
    {
        int numAlarms = 0;
        String descr = Messages.getDynamicString("UPX.EpCeasedAlarms", ep.getId()) + "\n";
        int newAlarms = ep.getNewCeasedAlarms();

        if(newAlarms > 0)
        {
            int m = 1;
            for(int t=0; t<ep.getMaxNumAlarms(); ++t)
            {
                if((newAlarms & m) == m)
                {
                    // notify only the alarm
                    descr = descr.concat(ep.getAlarmDescr(m)+"\n");
                    numAlarms++;
                }
                m = m << 1;
            }
            if(numAlarms > 0)
            {
                AlarmsList.get().addCeased(m_parent.getDescription(), "AP: " + m_address + " - " + getDescription(), descr);
            }
        }
    }

    /**
     * The result is unsigned: H=0xFF, L=0x38 give 65280 + 56 = 65336, never a negative number.
     */
    private int get16BitValue(byte H, byte L)
    {
        int val = (int)(H & 0xFF);
        val = val << 8;
        val |= (int)((int)(L & 0xFF)); // mask sign bit
        return val;
    }
}
