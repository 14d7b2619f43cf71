package eu.evverix.remotecontrol.ehc602.test;

/**
 * The test interface, containing command ids and params
 */
public interface TestInterface
{
    // list of names of test commands

    public static final String CMD_NAME_INIT = "testmode"; //< command: to initialize/close test mode
    /**
     * Names are compared after lower-casing the received word, so each must be written in lower
     * case to ever match.
     */
    public static final String CMD_NAME_DIGITAL_OUT = "dgo"; //< command: to handle digital outputs
    public static final String CMD_NAME_COMM_PORT = "comm"; //< command: to test serial port
    public static final String CMD_NAME_COMM_TERMINATION = "s4"; //< command: to terminate the test and apply S4 configuration
    public static final String CMD_NAME_SERIAL_NUMBER = "sn"; //< command: to write/read the serial number
    public static final String CMD_NAME_GET_MODEL = "get_model"; //< command: to read the controller model
    public static final String CMD_NAME_ETH_PORT = "eth"; //< command: to test tcp port
    public static final String CMD_NAME_MAC_ADDRESS = "mac"; //< command: to write/read the MAC address
    public static final String CMD_NAME_MBUS_TEST = "mbus"; //< command: to test MBUS port
    public static final String CMD_NAME_MBUS_OVERCURRENT_TEST = "mbus_oc"; //< command: to test MBUS overcurrent port
    public static final String CMD_NAME_RTC = "rtc"; //< command: to handle RTC time
    public static final String CMD_NAME_TIMEZONE = "tz"; //< command: to handle linux timezone
    public static final String CMD_NAME_HOST_ID = "hostid"; //< test the serial number consistency with the value in hostid
    public static final String CMD_NAME_SET_PASSWORD = "password"; //< set the password of specified user, used for remote ssh access
    public static final String CMD_NAME_DIGITAL_IN = "dgi"; //< read the digital inputs
    public static final String CMD_NAME_SHUTDOWN = "shutdown"; //< shutdown the controller


    // list of codes of test commands

    public static final int CMD_ID_NONE = 0;
    /**
     * Each id must stay unique and match a case in TestCommandParser.createCommand, otherwise that
     * command is never built.
     */
    public static final int CMD_ID_INIT = 1;
    public static final int CMD_ID_DIGITAL_OUT = 2;
    public static final int CMD_ID_COMM_PORT = 3;
    public static final int CMD_ID_COMM_TERMINATION = 4;
    public static final int CMD_ID_SERIAL_NUMBER = 5;
    public static final int CMD_ID_GET_MODEL = 6;
    public static final int CMD_ID_ETH_PORT = 7;
    public static final int CMD_ID_MAC_ADDRESS = 8;
    public static final int CMD_ID_MBUS_TEST = 9;
    public static final int CMD_ID_MBUS_OVERCURRENT_TEST = 10;
    public static final int CMD_ID_RTC = 11;
    public static final int CMD_ID_TIMEZONE = 12;
    public static final int CMD_ID_HOST_ID = 13;
    public static final int CMD_ID_SET_PASSWORD = 14;
    public static final int CMD_ID_DIGITAL_IN = 15;
    public static final int CMD_ID_SHUTDOWN = 16;

    // list of parameters of commands

    public static final String PARAM_DEVICE_LED = "led";
    public static final String PARAM_DEVICE_BTN = "btn";

    // list of status codes to send as response

    public static final String STATUS_OK = "OK"; //< response: ok
    public static final String STATUS_ERR_COMMAND_PARAMS_FORMAT = "E1"; //< response: wrong params format
    public static final String STATUS_ERR_VALUE_NOT_AVAILABLE = "E2"; //< response: the value is not available
    public static final String STATUS_ERR_DEVICE_ERROR = "E3"; //< response: device error occurred
}
