/*
 * Drives one controller unit over Modbus, either on a serial RS485 line or over a network
 * connection, and keeps per-unit communication statistics. Each public operation follows the same
 * sequence: it reloads the device settings, returns early if its feature is off, and then takes a
 * lock shared by every instance. Inside the lock it fetches the connection's protocol, and on
 * serial lines it probes the line speed first. It then exchanges one or more requests through
 * busCommunicate and releases the protocol afterwards. busCommunicate updates the success and
 * error counters, the status and the activity LED, so every exchange, including probes, is
 * counted.
 */
package eu.evverix.remotecontrol.ehc602.devices.controlUnits;

import eu.evverix.remotecontrol.ehc602.alarms.AlarmsList;
import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.comm.LedsManagerThread;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusSlaveProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.PacketSizeTooBigException;
import eu.evverix.remotecontrol.ehc602.comm.modbus.YlcControlInterface;
import eu.evverix.remotecontrol.ehc602.comm.serial.SerialConnection;
import eu.evverix.remotecontrol.ehc602.config.helpers.LedsConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.PortsConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.ServiceConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.YlcConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ServiceYLCItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.YlcItem;
import eu.evverix.remotecontrol.ehc602.hal.Uarts;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.UUID;

public class ControlUnitYlc700 extends ControlUnitGeneric {
    /**
     * Values of m_communicationStatus. INVALID is the state before any success and after reset();
     * in that state failures do not move the status to FAILURE.
     */
    public static final int COMMUNICATION_STATUS_OK = 0;
    public static final int COMMUNICATION_STATUS_FAILURE = 1;
    public static final int COMMUNICATION_STATUS_INVALID = 2;

    /**
     * Model identifiers as read from the unit's model register. UNKNOWN means the model has not
     * been read yet, and loadProtocol uses it to decide whether to query an IP unit for its info.
     */
    public static final int YLC_MODEL_UNKNOWN = 9999;
    public static final int YLC_MODEL_740_V1 = 0; // YLC740
    public static final int YLC_MODEL_780 = 1;    // YLC780
    public static final int YLC_MODEL_740_V2 = 8; // YLC740
    public static final int YLC_MODEL_880 = 105; // YLC880
    public static final int YLC_MODEL_740_V3 = 106; // YLC740n

    /**
     * Number of seconds between the Unix epoch and the start of 2000 in UTC. The unit counts its
     * date from that point.
     */
    private final long SECONDS_FROM_2000_JAN_FIRST = 946684800L;

    /**
     * Register addresses used in Modbus requests: input registers for reads, and holding registers
     * for the shared data write and the alarm check trigger.
     */
    private static final int MB_ADDRESS_YLC_MODEL_READ = 0x1F3;       // IR499
    private static final int MB_ADDRESS_SHARED_DATA_READ = 0x250;    // IR592
    private static final int MB_ADDRESS_SHARED_DATA_WRITE = 0xE100;  // HR57600
    private static final int MB_ADDDRESS_VARIABLE_DATA_READ = 0;      // IR0
    private static final int MB_ADDRESS_ALARMS_CHECK = 0x1FF;         // IR511, 1
    private static final int MB_ADDRESS_ALARMS_CHECK_START = 0xE140;   // HR57664, 1
    private static final int MB_ADDRESS_ALARM_TEXT_READ = 0x290;     // IR656
    /**
     * Input register that holds the start address of the datalogger table. 0xFFFF in a table
     * address slot ends the table.
     */
    private static final int INDIRIZZO_PUNTATORE_AREA_DATI_CLOUD = 0xFC12;
    private static final int CODICE_TERMINATORE = 0xFFFF;

    private static final int MB_ADDRESS_FW730_VERSION = 0xFC1C;
    private static final int CONNTYPE_FW730_GSM = 0;
    private static final int CONNTYPE_FW730_ETHERNET = 1;
    private static final int CONNTYPE_FW730_RS485 = 2;
    /**
     * Value of the first info register when the unit does not provide the info block, which sends
     * getInfo down the older read path.
     */
    private static final int INVALID_REGISTER_CODE = 0xFFFF;

    /**
     * Reply timeouts passed to sendAndRecv: the extended one for larger reads, the write one for
     * register writes.
     */
    private static final int RS485_COMM_STD_TIMEOUT_MS = 2000;
    private static final int RS485_COMM_EXT_TIMEOUT_MS = 2500;
    private static final int RS485_COMM_WRITE_TIMEOUT_MS = 3000;
    private static final int RS485_SPEED_NOT_PROBED = 0;

    /**
     * Singleton that decodes datalogger values by type and reports each type's length in
     * registers.
     */
    private DataLogger m_dataLogger = null;

    /**
     * Protocol obtained from the configuration helper at the start of each operation and released
     * at its end; it is only valid inside the lock.
     */
    private ModbusMasterProtocol m_protocol;

    /**
     * Connection type from the device configuration; 0 makes getRelevantAddress report the Modbus
     * address instead of the IP.
     */
    private int m_bus = 0;
    private String m_ipAddress = null;              // ip for ethernet devices

    private int m_model = YLC_MODEL_UNKNOWN;

    /**
     * Inter-packet delay taken from the configuration and applied to YlcControlInterface
     * protocols, unless m_removeRS485Delay is set.
     */
    private int m_commDelayMs = 0;                  // Delay to be applied between packets exchanged with YLC

    /**
     * Marker for m_lastReadTime and m_lastWriteTime before any successful exchange; the getters
     * report it as -1 seconds.
     */
    private static final long NEVER_READ = -1;
    private long m_lastReadTime = -1;				// last successful read time in msecs: -1 if never read.
    private long m_lastWriteTime = -1;				// last successful write time in msecs: -1 if never wrote.
    private int m_communicationStatus = 2;			// 0: ok, 1: failure, 2: invalid
    private int m_communicationSuccessCount = 0;	// communication success count
    private int m_communicationErrorsCount = 0;	    // communication error count
    private int m_communicationErrorsTimeoutCount = 0;	// communication error count due to timeout
    private int m_communicationErrorsPktCrcCount = 0;
    /**
     * Failures in a row since the last success; status turns to FAILURE only after more than
     * FILTER_NUM_CONSECUTIVE_ERRORS of them.
     */
    private int m_numConsecutiveErrors = 0; 		// number of consecutive errors
    private static final int FILTER_NUM_CONSECUTIVE_ERRORS = 5;

    /**
     * LED index for the serial port in use, or -1 for network connections, in which case pulseLed
     * does nothing.
     */
    private int m_commLed = -1;

    /**
     * Firmware version as read from the unit, e.g. 3105; 0 means not read, and getFwVersionString
     * then returns "---".
     */
    private int m_fwVersion = 0;
    private int m_fwCompatibility=0;			// firmware compatibility level
    /**
     * Speed at which the unit answered a probe; while it is still NOT_PROBED, loadProtocol tries
     * 9600 and then 19200 before communicating. m_speed is instead the speed the unit reports in
     * its info registers.
     */
    private int m_probedSpeed = RS485_SPEED_NOT_PROBED;           // used for speed probing (9600/19200).
    private int m_speed = RS485_SPEED_NOT_PROBED;

    private boolean m_enableReadDateTime = false;

    /**
     * Set by getInfo for firmware major 30 or later on an RS485 connection; busCommunicate then
     * resets the protocol delay instead of applying m_commDelayMs. reset() does not clear it.
     */
    private boolean m_removeRS485Delay = false;

    /**
     * Static, so a single lock serializes bus access for all instances of this class, not just for
     * one unit.
     */
    private static Object m_semaphore=new Object();

    /**
     * Last date and time decoded from the variable data registers, or null if none has been read.
     */
    private LocalDateTime m_ylcDateTime =null;


    /**
     * Reads the device settings at construction so that address, description and enable flags are
     * set before the first operation.
     */
    public ControlUnitYlc700(UUID id) {
        super(id, 1);

        m_dataLogger=DataLogger.get();

        m_lastReadTime = -1;
        m_lastWriteTime = -1;

        loadConfiguration();
    }

    /**
     * Returns the protocol to the configuration helper and clears the probed speed and all
     * counters. The next operation therefore re-probes the serial speed, and the status starts
     * again as INVALID.
     */
    @Override
    public void reset(){
        YlcConfigurationHelper.releaseControlUnitProtocol(m_id);

        m_probedSpeed = RS485_SPEED_NOT_PROBED;

        m_lastReadTime = NEVER_READ;				// last successful read time in msecs: -1 if never read.
        m_lastWriteTime = NEVER_READ;				// last successful write time in msecs: -1 if never wrote.
        m_communicationStatus = COMMUNICATION_STATUS_INVALID;			// 0: ok, 1: failure, 2: invalid
        m_communicationSuccessCount = 0;	// communication success count
        m_communicationErrorsCount = 0;	// communication error count
        m_communicationErrorsTimeoutCount = 0;	// communication error count due to timeout
        m_communicationErrorsPktCrcCount = 0;
    }

    public int getBusConnType() { return m_bus; }

    public int getFwVersion() { return m_fwVersion; }

    public LocalDateTime getDateAndTime(){ return m_ylcDateTime; }
    public void enableReadDateTime(boolean enable){ m_enableReadDateTime=enable; }

    /**
     * Example: m_fwVersion 3105 and m_fwCompatibility 2 give 3105/100 = 31 and 3105%100 = 5, which
     * formats as "731.05.02".
     */
    public String getFwVersionString() {
        // Generate a string of the type 7xx.yy.zz, where xx.yy=fw version, zz=fw compatibility
        String ret = "---";

        if (m_fwVersion > 0) {
            ret = String.format("7%02d.%02d.%02d", m_fwVersion / 100, m_fwVersion % 100, m_fwCompatibility);
        }

        return ret;
    }

    public int getSpeed() {
        return m_speed;
    }

    /**
     * Identifies the unit by its Modbus address on bus type 0 and by its IP address on any other
     * bus type.
     */
    @Override
    public String getRelevantAddress() {
        if (m_bus == 0)
            return Integer.toString(m_address);
        else
            return m_ipAddress;
    }

    public String getIpAddress() { return m_ipAddress; }

    /**
     * Maps the model register value to a numeric code shared by the three 740 variants; an unknown
     * or unlisted model gives -1.
     */
    public int getModel() {
        int model = 0;
        switch (m_model) {
            case YLC_MODEL_740_V1:
            case YLC_MODEL_740_V2:
            case YLC_MODEL_740_V3:
                model = 5120;
                break;

            case YLC_MODEL_780:
                model = 5121;
                break;

            case YLC_MODEL_880:
                model = 5122;
                break;

            default:
                model = -1;
                break;
        }
        return model;
    }

    /**
     * A model id not listed here is shown with its raw number, e.g. "YLC (id: 42)"; UNKNOWN,
     * meaning not yet read, gives "N/D".
     */
    public String getModelDescr() {
        String descr = "";

        switch (m_model) {
            case YLC_MODEL_740_V1:	descr = "YLC 740 v1"; break;
            case YLC_MODEL_740_V2:	descr = "YLC 740 v2"; break;
            case YLC_MODEL_740_V3:	descr = "YLC 740 v2n"; break;
            case YLC_MODEL_780:		descr = "YLC 780"; break;
            case YLC_MODEL_880:		descr = "YLC 880"; break;
            case YLC_MODEL_UNKNOWN:	descr = "N/D"; break;
            default: descr = "YLC (id: " + m_model + ")";  break;
        }

        return descr;
    }

    /**
     * Seconds elapsed since the last successful read, using integer division of the millisecond
     * difference; e.g. 12500 ms ago gives 12. Returns -1 when nothing has been read.
     */
    public int getLastReadTime() {
        return (m_lastReadTime == NEVER_READ) ? -1 : (int)((SysTime.now() - m_lastReadTime) / 1000);
    }

    public int getLastWriteTime() {
        return (m_lastWriteTime == NEVER_READ) ? -1 : (int)((SysTime.now() - m_lastWriteTime) / 1000);
    }

    public int getCommunicationStatus() {
        return m_communicationStatus;
    }

    /**
     * Share of successful exchanges among all of them since the last reset or probe; e.g. 3
     * successes and 1 error give 75.0. With no exchanges it returns 0.0 instead of dividing by
     * zero.
     */
    public double getCommunicationSuccessPerc(){
        double k=(double)(m_communicationSuccessCount+m_communicationErrorsCount);
        double j=(double)m_communicationSuccessCount;

        return (k>0.0) ? (j/k)*100.0 : 0.0;
    }

    public int getCommunicationSuccess() {
        return m_communicationSuccessCount;
    }

    public int getCommunicationFailed() { return m_communicationErrorsCount; }

    /**
     * Error type 1 counts timeouts and type 2 counts packet or CRC errors, matching the codes
     * tallied in setCommunicationFailed; any other type gives 0.
     */
    public int getCommunicationFailed(int type) {
        if(type==1){
            return m_communicationErrorsTimeoutCount;
        }
        else if(type==2){
            return m_communicationErrorsPktCrcCount;
        }

        return 0;
    }

    public int getCommunicationTotal() {
        return m_communicationSuccessCount + m_communicationErrorsCount;
    }

    /**
     * Reads 32 input registers from the shared data area and hands them to updateSharedData
     * together with the read time. Returns false when data exchange is disabled or any step fails;
     * exceptions are logged and not rethrown.
     */
    @Override
    public boolean readSharedData(){
        boolean ret=false;

        loadConfiguration();

        if(!m_dataExchangeEnabled)
            return ret;

        synchronized(m_semaphore) {
            Logger.log("Read shared data from device " + m_id + " (" + m_address + ")");

            try {
                loadProtocol();

                // loadProtocol must run before this line, because it sets m_protocol and on serial
                // lines applies the probed speed.
                byte[] readSharedDataCommand = m_protocol.createReadInputRegisterCommand(m_address, MB_ADDRESS_SHARED_DATA_READ, 32);

                byte[] response = busCommunicate(m_protocol, readSharedDataCommand, RS485_COMM_STD_TIMEOUT_MS);

                if (response != null) {
                    int[] readValues = m_protocol.parse(response);

                    long readTime=SysTime.now();

                    updateSharedData(readValues,readTime);

                    m_lastReadTime = readTime;

                    ret=true;
                } else {
                    Logger.log("Error reading shared data from device " + m_address, 3);
                }
            } catch (Exception e) {
                Logger.log("Exception reading shared data from device " + m_address, 3);
                Logger.logException(e);
            }

            // Released inside the lock on both the success path and the exception path, so the
            // next unit can obtain its protocol.
            releaseProtocol();
        }

        return ret;
    }

    /**
     * Writes the current shared data buffer to the unit's holding register area in a single
     * multiple-register write. Only a successful reply updates m_lastWriteTime.
     */
    @Override
    public boolean writeSharedData(){
        boolean ret=false;

        loadConfiguration();

        if(!m_dataExchangeEnabled)
            return ret;

        synchronized(m_semaphore) {
            Logger.log("Write shared data on device " + m_id + " (" + m_address + ")");

            try {
                loadProtocol();

                byte[] writeSharedDataCommand = m_protocol.createWriteMultipleRegisterCommand(m_address, MB_ADDRESS_SHARED_DATA_WRITE, m_sharedData.getData());

                byte[] response = busCommunicate(m_protocol, writeSharedDataCommand, RS485_COMM_WRITE_TIMEOUT_MS);

                if (response != null) {
                    m_lastWriteTime = SysTime.now();

                    ret=true;
                } else {
                    Logger.log("Error writing shared data on device " + m_address, 3);
                }
            } catch (Exception e) {
                Logger.log("Exception writing shared data on device " + m_address, 3);
                Logger.logException(e);
            }

            releaseProtocol();
        }

        return ret;
    }

    /**
     * Reads 32 registers of the variable data area and decodes registers 29 (days) and 30
     * (minutes) into m_ylcDateTime. The lock and protocol are taken even when the read itself is
     * skipped, so loadProtocol can still probe the speed when that has not yet happened.
     */
    @Override
    public boolean readDateAndTime(){
        boolean ret=false;

        loadConfiguration();

        if(!m_readDateTimeEnabled && m_probedSpeed!=RS485_SPEED_NOT_PROBED)
            return ret;

        synchronized(m_semaphore) {
            Logger.log("Read date and time from device " + m_id + " (" + m_address + ")");

            try {
                loadProtocol();

                if(m_readDateTimeEnabled) {
                    byte[] readVariableDataCommand = m_protocol.createReadInputRegisterCommand(m_address, MB_ADDDRESS_VARIABLE_DATA_READ, 32);
                    byte[] response = busCommunicate(m_protocol, readVariableDataCommand, RS485_COMM_STD_TIMEOUT_MS);

                    if (response != null) {
                        int[] readValues = m_protocol.parse(response);

                        m_ylcDateTime = getDateAndTime(readValues[29], readValues[30]);

                        updateDateAndTime(m_ylcDateTime);

                        m_lastReadTime = SysTime.now();

                        ret = true;
                    } else {
                        Logger.log("Error reading date and time from device " + m_address, 3);
                    }
                }
            } catch (Exception e) {
                Logger.log("Exception reading date and time from device " + m_address, 3);
                Logger.logException(e);
            }

            releaseProtocol();
        }

        return ret;
    }

    /**
     * Adds whole days and minutes to the 2000 base and reads the result as UTC. Example: days 1
     * and minutes 90 give 946684800 + 86400 + 5400 = 946776600, which is 2000-01-02T01:30.
     */
    private LocalDateTime getDateAndTime(int days,int minutes){
        long secs=SECONDS_FROM_2000_JAN_FIRST + ((long)(days * 60 * 24 * 60) + (minutes * 60));

        return LocalDateTime.ofEpochSecond(secs,0, ZoneOffset.UTC);
    }

    private void updateDateAndTime(LocalDateTime dateTime){
        if(m_enableReadDateTime){

        }
    }

    /**
     * Alarm readout handshake: write 1 to the check start register, then poll the check register
     * while it reads 1. A value of 0 means there is no alarm text. Any other value is taken as the
     * text length and read from the alarm text area.
     */
    @Override
    public boolean readAlarms() {
        boolean ret = false;

        loadConfiguration();

        if (!m_alarmsEnabled) {
            return ret;
        }

        synchronized(m_semaphore) {
            Logger.log("Read alarms from device " + m_id + " (" + m_address + ")");

            try {
                loadProtocol();

                byte[] checkAlarmStartCommand = m_protocol.createWriteSingleRegisterCommand(m_address, MB_ADDRESS_ALARMS_CHECK_START, 1);
                byte[] checkAlarmCommand = m_protocol.createReadInputRegisterCommand(m_address, MB_ADDRESS_ALARMS_CHECK, 1);

                byte[] response = busCommunicate(m_protocol, checkAlarmStartCommand, RS485_COMM_WRITE_TIMEOUT_MS);

                if (response != null) {
                    // Starting at 1 forces at least one poll. A parse failure sets the value to 0,
                    // so the text is not read.
                    int alarmsNum = 1;

                    while (alarmsNum == 1) {
                        response = busCommunicate(m_protocol, checkAlarmCommand, RS485_COMM_STD_TIMEOUT_MS);

                        int[] readValues = m_protocol.parse(response);

                        if (readValues == null) {
                            Logger.log("Error reading alarms (check) from device " + m_address, 3);
                            alarmsNum = 0;
                            break;
                        }

                        alarmsNum = readValues[0];

                        m_lastReadTime = SysTime.now();
                    }

                    if(alarmsNum>0) {
                        // The text is read as (n+1)/2 registers, rounding up for an odd n; e.g. n
                        // = 11 reads 6 registers, and regsToString is given n.
                        byte[] readAlarmTextCommand = m_protocol.createReadInputRegisterCommand(m_address, MB_ADDRESS_ALARM_TEXT_READ, (alarmsNum + 1) / 2);

                        response = busCommunicate(m_protocol, readAlarmTextCommand, RS485_COMM_EXT_TIMEOUT_MS);

                        if (response != null) {
                            int[] readValues = m_protocol.parse(response);

                            if (readValues != null) {
                                String alarmText = m_protocol.regsToString(readValues, alarmsNum);
                                Logger.log("New alarm from unit [" + getDescription() + "]: " + alarmText);

                                ServiceYLCItem serviceConfig = ServiceConfigurationHelper.getYLCService();

                                // The alarm is always logged, but it is queued into AlarmsList
                                // only when the service configuration has alarm sending enabled.
                                if(serviceConfig.isSendAlarms())
                                    AlarmsList.get().add(getDescription(),getRelevantAddress(),alarmText);
                            }

                            ret = true;
                        } else {
                            Logger.log("Error reading alarms (read) from device " + m_address, 3);
                        }
                    }
                } else {
                    Logger.log("Error reading alarms (start) from device " + m_address, 3);
                }
            } catch (Exception e) {
                Logger.log("Exception reading alarms from device " + m_address, 3);
                Logger.logException(e);
            }

            releaseProtocol();
        }

        return ret;
    }


    /**
     * Builds one datalogger record. It reads a 100-register header, checks that the revision major
     * in register 0 is at least 12, and reads a pointer to a table in holding registers. It then
     * reads the table and decodes one value per table entry.
     */
    @Override
    public boolean readDatalogger(){
        boolean ret=false;

        loadConfiguration();

        if(!m_dataLoggerEnabled){
            return ret;
        }

        synchronized(m_semaphore) {
            Logger.log("Read datalogger from device " + m_id + " (" + m_address + ")");

            try {
                loadProtocol();

                byte[] readDataDataLoggerHeaderCommand = m_protocol.createReadInputRegisterCommand(m_address,0,100);

                byte[] response = busCommunicate(m_protocol, readDataDataLoggerHeaderCommand, RS485_COMM_EXT_TIMEOUT_MS);

                if (response != null) {
                    m_lastReadTime = SysTime.now();

                    int[] readValues = m_protocol.parse(response);

                    // Example: revision 1203 gives major 12 and continues, while 1150 gives 11 and
                    // stops. That rejection is only logged, and the method returns false.
                    if (readValues != null) {
                        int revision = readValues[0];
                        int revMajor = revision / 100;

                        if (revMajor < 12) {
                            Logger.log("Invalid YLC revision = " + revision, 2);
                        } else {
                            byte[] readDataDataLoggerPointerCommand = m_protocol.createReadInputRegisterCommand(m_address,INDIRIZZO_PUNTATORE_AREA_DATI_CLOUD,1);

                            response = busCommunicate(m_protocol, readDataDataLoggerPointerCommand, RS485_COMM_STD_TIMEOUT_MS);

                            if (response != null) {
                                int[] values = m_protocol.parse(response);
                                int pointerAddress = values[0];

                                // The table is read with a fixed size of 210 registers, enough for
                                // 105 entries of two registers each.
                                int requestSize = 2 * (100 + 5);
                                byte[] readDataDataLoggerTableCommand = m_protocol.createReadHoldingRegisterCommand(m_address,pointerAddress,requestSize);

                                response = busCommunicate(m_protocol, readDataDataLoggerTableCommand, RS485_COMM_STD_TIMEOUT_MS);

                                if(response!=null) {
                                    int[] readTableValues = m_protocol.parse(response);

                                    // First pass counts the entries up to the 0xFFFF terminator or
                                    // the end of the table so that dlogValues can be sized; the
                                    // second pass fills it in the same order.
                                    int n=0;
                                    for (int k = 0; (k < readTableValues.length) && (readTableValues[k] != CODICE_TERMINATORE); k+=2) {
                                        n++;
                                    }

                                    float[] dlogValues = new float[n];
                                    int m = 0;
                                    for (int k = 0; (k < readTableValues.length &&
                                            readTableValues[k] != CODICE_TERMINATORE); k += 2) {
                                        // A final entry whose type word lies beyond the table is
                                        // dropped; its slot in dlogValues stays 0.
                                        if(k+1>=readTableValues.length)
                                            break;

                                        int address = readTableValues[k];
                                        // Low byte of the type word is the type and the high byte
                                        // is the subtype; e.g. 0x0203 gives type 3 and subtype 2.
                                        int type = readTableValues[k + 1] & 0x000000FF;
                                        int subtype = (readTableValues[k + 1] >> 8) & 0x000000FF;
                                        int length = m_dataLogger.getDataLength(type);

                                        // Addresses inside the 100 header registers are decoded
                                        // from the header already read. Any other address costs a
                                        // separate read of getDataLength(type) registers, decoded
                                        // from offset 0.
                                        if (address < readValues.length) {
                                            dlogValues[m] = m_dataLogger.parse(readValues, address, type, subtype);
                                        }
                                        else {
                                            byte[] readDataLoggerCommand = m_protocol.createReadInputRegisterCommand(m_address,address,length);

                                            byte[] resp = busCommunicate(m_protocol, readDataLoggerCommand, RS485_COMM_EXT_TIMEOUT_MS);

                                            if(resp!=null) {
                                                int[] values1 = m_protocol.parse(resp);
                                                dlogValues[m] = m_dataLogger.parse(values1, 0, type, subtype);
                                            }
                                        }
                                        m++;
                                    }

                                    // The record holds the values in table order and is stamped
                                    // with the time of completion rather than the header read
                                    // time.
                                    DataLoggerRecord dlogRecord=new DataLoggerRecord(m_id,dlogValues,SysTime.now());
                                    DataLogger.get().add(dlogRecord);

                                    ret = true;
                                }
                                else {
                                    Logger.log("Error reading datalogger from device " + m_address, 3);
                                }
                            }
                            else {
                                Logger.log("Error reading datalogger from device " + m_address, 3);
                            }
                        }
                    }
                } else {
                    Logger.log("Error reading datalogger from device " + m_address, 3);
                }
            } catch (Exception e) {
                Logger.log("Exception reading datalogger from device " + m_address, 3);
                Logger.logException(e);
            }

            releaseProtocol();
        }

        return ret;
    }

    /**
     * Forwards an already-built request to the unit and relays the reply through the given slave
     * protocol. The timeout comes from the service configuration. A PacketSizeTooBigException
     * means only part of the reply has been handled, and the remaining bytes are streamed out by
     * busReadBigResponse.
     */
    public boolean sendData(byte[] inData, ModbusSlaveProtocol protocol) {
        boolean ret = false;
        byte[] response = null;

        loadConfiguration();

        synchronized(m_semaphore) {
            Logger.log("Send data to device " + m_id + " (" + m_address + ")");

            try {
                loadProtocol();

                // inData is sent unchanged, so the caller must supply a complete Modbus frame
                // addressed to this unit.
                response = busCommunicate(m_protocol, inData, YlcConfigurationHelper.getTimeoutMs(ServiceConfigurationHelper.getYLCService().getCommTimeout()));

                if (response == null) {
                    Logger.log("No response from device " + m_address, 3);
                } else {
                    m_lastReadTime = SysTime.now();

                    // Send out the response received from the device
                    protocol.send(response);

                    ret = true;
                }
            } catch (Exception e) {
                // getSize from the exception is the byte count still to be received, and the
                // outcome of the streaming becomes the return value.
                if (e instanceof PacketSizeTooBigException) {
                    // The packet is too big, read its remaining bits and send it out
                    ret = busReadBigResponse(m_protocol, ((PacketSizeTooBigException) e).getSize(), protocol);
                } else {
                    Logger.log("Exception sending data to device " + m_address, 3);
                    Logger.logException(e);
                }
            }

            releaseProtocol();
        }

        return ret;
    }

    /**
     * Single exchange point used by every read and write. It applies or removes the inter-packet
     * delay on YlcControlInterface protocols, sends the request, and updates counters and the LED.
     * A null reply is recorded with the protocol's last error and turned into an IOException, so
     * this method never returns null.
     */
    private byte[] busCommunicate(ModbusMasterProtocol modbusProtocol, byte[] request, int timeoutMs) throws IOException, PacketSizeTooBigException {
        if (modbusProtocol instanceof YlcControlInterface) {
            if (m_removeRS485Delay)
                ((YlcControlInterface) modbusProtocol).resetDelay();
            else
                ((YlcControlInterface) modbusProtocol).setDelay(m_commDelayMs);
        }

        byte[] response = modbusProtocol.sendAndRecv(request, timeoutMs);

        if (response == null) {
            setCommunicationFailed(modbusProtocol.getLastError());
            throw new IOException("Communication failure");
        }

        setCommunicationOk();
        pulseLed();

        return response;
    }

    /**
     * Receives the rest of an oversized reply in blocks and forwards each block as it arrives. The
     * total time allowed is 2 ms per missing byte, e.g. 300 bytes give 600 ms, reduced by the time
     * spent on each block. Success requires exactly 0 bytes left.
     */
    private boolean busReadBigResponse(ModbusMasterProtocol modbusProtocol, int size, ModbusSlaveProtocol protocol){
        boolean ret=false;
        byte[] recv;

        // The remaining part of the response is received block by block and forwarded as it arrives.

        // Calculate timeout (2 ms per byte still to be received)
        int timeoutLeft = size * 2;

        // Receive the remaining size
        while (size > 0) {
            long startTime = SysTime.now();

            recv = modbusProtocol.recvBlock(size, timeoutLeft);

            long dt = SysTime.now() - startTime;

            if (recv == null) {
                Logger.log("Big packet not completed! Size remaining: " + size, 3);
                break;
            } else {
                // Send out the block of data received
                protocol.send(recv);

                size -= recv.length;
                timeoutLeft -= dt;
            }
        }

        if(size==0) {
            ret=true;
            setCommunicationOk();
            pulseLed();
        } else {
            setCommunicationFailed(modbusProtocol.getLastError());
        }

        return ret;
    }

    /**
     * Reloads the settings at the start of each operation so configuration changes take effect
     * without recreating the object. A disabled device or a disabled port clears every feature
     * flag and the delay. If the device is not found, only m_enabled is cleared and the other
     * fields keep their earlier values.
     */
    private void loadConfiguration() {
        YlcItem device=YlcConfigurationHelper.getDevice(m_id);

        if(device!=null) {
            m_enabled=device.getEnabled();

            boolean mainEnabled=YlcConfigurationHelper.checkControlUnitPortEnabled(m_id);

            if(m_enabled && mainEnabled) {
                m_bus = YlcConfigurationHelper.getConnectionType(device.getConnection());
                m_address = device.getAddress();
                m_ipAddress = device.getIp();
                m_description = device.getDescription();
                m_dataLoggerEnabled = device.getEnableDatalogger();

                ServiceYLCItem serviceConfig = ServiceConfigurationHelper.getYLCService();

                m_dataExchangeEnabled = serviceConfig.isEnableDataExchange();
                m_alarmsEnabled = serviceConfig.isEnableAlarms();

                m_commDelayMs = YlcConfigurationHelper.getDelayMs();

                // Date and time reading is switched off on both branches, so readDateAndTime only
                // talks to the unit while the speed is still unprobed.
                m_readDateTimeEnabled=false;
            }
            else {
                m_dataExchangeEnabled = false;
                m_alarmsEnabled = false;
                m_dataLoggerEnabled=false;
                m_commDelayMs=0;
                m_readDateTimeEnabled=false;
            }
        }
        else {
            m_enabled=false;
        }
    }

    /**
     * Fetches the protocol for this unit. On serial connections it also sets the LED, applies the
     * port's terminator setting and probes or reapplies the speed. On other connections it reads
     * the unit info once, while the model is still unknown.
     */
    private void loadProtocol() throws Exception {
        m_protocol = (ModbusMasterProtocol) YlcConfigurationHelper.getControlUnitProtocol(m_id);

        if (m_protocol != null) {
            Connection connection = m_protocol.getConnection();

            if(connection instanceof SerialConnection) {
                int portId = ((SerialConnection) connection).getPort();

                m_commLed = LedsConfigurationHelper.getCommLed(portId);

                Uarts.checkTerminatorStatus(portId, PortsConfigurationHelper.getTerminator(portId));

                probeSpeed((SerialConnection) connection);
            } else {
                if(m_model == YLC_MODEL_UNKNOWN) {
                    getInfo();
                }
                m_commLed = -1;
            }
        }
    }

    private void releaseProtocol() {
        if (m_protocol != null) {
            m_protocol.release();
        }
    }

    /**
     * Probes 9600 and then 19200 by reading the info registers. The connection statistics are
     * suspended during probing, and this object's counters are cleared afterwards, so failed probe
     * attempts do not count. If neither speed answers, an IOException is thrown, which ends the
     * calling operation.
     */
    private void probeSpeed(SerialConnection connection) throws IOException {
        if (m_probedSpeed == RS485_SPEED_NOT_PROBED) {
            connection.enableStats(false);

            if (probeUnitAtSpeed(connection, 9600)) {
                m_probedSpeed = 9600;
            } else if (probeUnitAtSpeed(connection, 19200)) {
                m_probedSpeed = 19200;
            } else {
                connection.enableStats(true);
                throw new IOException("Can't probe YLC at address " + m_address);
            }

            m_communicationSuccessCount = 0;
            m_communicationErrorsCount = 0;
            m_communicationErrorsTimeoutCount = 0;
            m_communicationErrorsPktCrcCount = 0;

            connection.enableStats(true);
        } else {
            // After a successful probe, every later call only reapplies the stored speed.
            connection.setParameters(m_probedSpeed, 0);
        }
    }

    /**
     * A successful getInfo at the given speed counts as an answer; any exception, including a
     * timeout, counts as no answer and is only logged.
     */
    private boolean probeUnitAtSpeed(SerialConnection connection, int speed) {
        boolean ret = false;

        try {
            connection.setParameters(speed, 0);

            getInfo();

            ret = true;
        } catch (Exception e) {
            Logger.log("Probe speed " + speed + " of YLC at address " + m_address + " failed. Exception = " + e.getMessage());
        }

        return ret;
    }

    /**
     * Reads six info registers: 0 firmware version, 1 compatibility, 2 model, 3 speed flag (0
     * means 9600, otherwise 19200) and 5 connection type. When register 0 is 0xFFFF, the version
     * and model are read from their separate registers and the speed is assumed to be 9600.
     */
    private void getInfo() throws IOException, PacketSizeTooBigException {
        byte[] request = m_protocol.createReadInputRegisterCommand(m_address, MB_ADDRESS_FW730_VERSION, 6);
        byte[] response = busCommunicate(m_protocol, request, RS485_COMM_STD_TIMEOUT_MS);

        if (response == null) {
            throw new IOException("No response from YLC at address " + m_address);
        }
        
        m_lastReadTime = SysTime.now();

        int[] readValues = m_protocol.parse(response);
        if (readValues == null) {
            throw new IOException("Error parsing response from YLC at address " + m_address);
        }

        int fwVersion = readValues[0];
        if (fwVersion == INVALID_REGISTER_CODE) {
            // Info registers not available: read fw version and model separately
            readOldFwVersion();

            readModel();

            m_speed = 9600;
            // fwVersion here is still the 0xFFFF marker; the version actually read is stored in
            // m_fwVersion.
            Logger.log("YLC at address " + m_address + " has old firmware version Fw ver. " + fwVersion);
        } else {
            m_model = readValues[2];

            int fwSpeed = readValues[3];
            if (fwSpeed == 0) {
                m_speed = 9600;
            } else {
                m_speed = 19200;
            }

            m_fwVersion = fwVersion;
            m_fwCompatibility = readValues[1];

            // With fw major version 30 or later and RS485 connection type (register 5 == 2), disable RS485 transmission delay.
            if (m_fwVersion / 100 >= 30) {
                if(readValues[5] == 2) {
                    Logger.log("YLC at address " + m_address + " has new firmware version. Delay removed. Fw ver. " + fwVersion);
                    m_removeRS485Delay = true;
                } else {
                    Logger.log("YLC at address " + m_address + " has new firmware version but is not connected to RS485! Delay not removed. Fw ver. " + fwVersion);
                }
            }
            else{
                Logger.log("YLC at address " + m_address + " has old firmware version Fw ver. " + fwVersion);
            }
        }

    }

    /**
     * Fallback for units without the info block: the version comes from register 0 of the variable
     * data area. Failures are logged and swallowed, so m_fwVersion keeps its previous value.
     */
    private void readOldFwVersion() {
        try {
            byte[] readFirmwareCommand = m_protocol.createReadInputRegisterCommand(m_address, MB_ADDDRESS_VARIABLE_DATA_READ, 1);

            byte[] response = busCommunicate(m_protocol, readFirmwareCommand, RS485_COMM_STD_TIMEOUT_MS);

            if (response != null) {
                int[] readValues = m_protocol.parse(response);

                if (readValues != null) {
                    m_fwVersion = readValues[0];
                } else {
                    Logger.log("Error parsing fw version from device " + m_address, 3);
                }
            } else {
                Logger.log("Error reading fw version from device " + m_address, 3);
            }
        } catch (Exception e) {
            Logger.log("Exception reading fw version from device " + m_address, 3);
            Logger.logException(e);
        }

    }

    /**
     * Fallback model read from its own register. Like the version read, it swallows failures,
     * leaving m_model unchanged, e.g. still UNKNOWN.
     */
    private void readModel() {
        try {
            byte[] readModelCommand = m_protocol.createReadInputRegisterCommand(m_address, MB_ADDRESS_YLC_MODEL_READ, 1);

            byte[] response = busCommunicate(m_protocol, readModelCommand, RS485_COMM_STD_TIMEOUT_MS);

            if (response != null) {
                int[] readValues = m_protocol.parse(response);

                m_model=readValues[0];
            } else {
                Logger.log("Error reading model from device " + m_address, 3);
            }
        } catch (Exception e) {
            Logger.log("Exception reading model from device " + m_address, 3);
            Logger.logException(e);
        }
    }

    /**
     * Any success clears the run of consecutive errors and puts the status back to OK, including
     * from INVALID or FAILURE.
     */
    private void setCommunicationOk() {
        m_communicationStatus = COMMUNICATION_STATUS_OK;
        m_communicationSuccessCount++;

        m_numConsecutiveErrors = 0;
    }

    /**
     * The status only degrades after a success has made it valid. Example: starting from OK,
     * errors one to five leave it OK, and the sixth in a row sets FAILURE. The total error count
     * always grows, and only error codes 1 and 2 are also counted by type.
     */
    private void setCommunicationFailed(int error) {
        if (m_communicationStatus != COMMUNICATION_STATUS_INVALID) {
            if (++m_numConsecutiveErrors > FILTER_NUM_CONSECUTIVE_ERRORS) {
                m_communicationStatus = COMMUNICATION_STATUS_FAILURE;
            }
        }

        if(error == 1) {
            m_communicationErrorsTimeoutCount++;
        } else if(error == 2) {
            m_communicationErrorsPktCrcCount++;
        }

        m_communicationErrorsCount++;
    }

    /**
     * Requests a pulse on the port's LED if a LED is assigned and the LED manager thread exists;
     * otherwise it does nothing.
     */
    private void pulseLed() {
        if (m_commLed != -1) {
            LedsManagerThread ledsManager = LedsManagerThread.get();

            if (ledsManager != null) {
                ledsManager.setLed(m_commLed, LedsManagerThread.LED_CMD_PULSE);
            }
        }
    }
}
