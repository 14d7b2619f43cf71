/*
 * Turns test-suite input into TestCommand objects, from either a whole string or raw serial bytes.
 * For bytes, parse(byte[]) gathers characters in a static buffer across calls until a carriage
 * return arrives, then hands the finished line to parseCommand. parseCommand splits the line into
 * a command name and arguments; getCommandCode maps the name to an id, and createCommand builds
 * the matching command and has it parse its arguments. The buffer and its fill count are shared by
 * every caller and persist between calls, so a command may arrive split over several byte arrays.
 */
package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.log.Logger;

/**
 * Test command parser class
 */
public class TestCommandParser
{
    /**
     * Holds the bytes of the command being assembled; only the first countBytes entries are
     * meaningful, and older bytes beyond that are left in place.
     */
    protected static byte [] commandBuffer = new byte[256];
    /**
     * Number of valid bytes in commandBuffer; it is reset to 0 after a complete command or an
     * overflow.
     */
    protected static int countBytes = 0;

    /**
     * parse string to get test commands
     * @param commandLine the command line string
     */
    public static TestCommand parse(String commandLine)
    {
        // A string needs no framing, so it goes straight to line parsing; a null string yields
        // null.
        return TestCommandParser.parseCommand(commandLine);
    }

    /**
     * parse byte received from serial
     * @param buffer byte array to parse
     */
    public static TestCommand parse(byte [] buffer)
    {
        boolean terminationFound = false;
        byte [] commandBytes = null;

        for (int i=0; i<buffer.length; i++)
        {
            // Byte 13 (carriage return) ends a command; bytes after it in this same array are not
            // examined.
            if (buffer[i] == 13)
            {
                Logger.log("Found command termination!");
                // Copy exactly countBytes bytes, because commandBuffer may still hold stale bytes
                // from a longer earlier command.
                commandBytes = new byte[countBytes];
                for (int j=0; j<countBytes; j++)
                    commandBytes[j] = commandBuffer[j];
                terminationFound = true;
                break;
            } else if (buffer[i] == 10)
            {
                continue; // ignore ascii code 10 - new line
            } else if (buffer[i] == 0)
            {
                continue; // ignore ascii code 0 - null
            }

            // Bytes accumulate across calls: "sn" in one call and "\r" in the next produce the
            // command "sn".
            commandBuffer[countBytes] = buffer[i];
            countBytes++;

            // After 256 bytes with no carriage return, the partial command is dropped and null is
            // returned; the next bytes start a new command.
            if (countBytes == commandBuffer.length)
            {
                countBytes = 0;
                terminationFound = false;
                break;
            }
        }

        if (terminationFound)
        {
            // Reset before parsing, so the next call starts an empty command even if parsing
            // fails.
            countBytes = 0;
            // The bytes are decoded with the platform's default charset.
            return TestCommandParser.parseCommand( new String(commandBytes) );
        }
        else return null;
    }


    /**
     * parse single command
     * @param commandLine
     */
    private static TestCommand parseCommand(String commandLine)
    {
        if (commandLine == null)
        {
            return null;
        }

        Logger.log("Command to parse: [" + commandLine + "]");
        // The regex splits on each single space or comma, so "tz w,UTC" gives ["tz","w","UTC"],
        // while "tz  w" gives an empty token between the two spaces. Trailing empty tokens are
        // dropped, so a line of only separators gives an empty array and null is returned.
        String [] array = commandLine.split(" |,");

        TestCommand command = null;
        // An empty line still splits to one empty token, whose code is CMD_ID_NONE, so
        // createCommand returns null.
        if (array.length > 0)
        {
            int commandCode = getCommandCode( array[0] );
            int argsCount = array.length-1;
            // Stays null when the line has only a name, so commands must accept null arguments.
            String [] args = null;

            if (argsCount > 0)
            {
                args = new String[array.length-1];
                for (int i=0; i<argsCount; i++)
                    args[i] = array[i+1]; // remove command name
            }
            command = TestCommandParser.createCommand(commandCode, args);
        }

        return command;
    }

    /**
     * get code from command
     * @param commandName the name of command
     */
    private static int getCommandCode(String commandName)
    {
        int code = TestInterface.CMD_ID_NONE;
        // Lowercasing makes names case-insensitive, so "TESTMODE" matches "testmode".
        String name = commandName.toLowerCase();

        // An unknown name leaves code at CMD_ID_NONE, which createCommand handles by returning
        // null.
        if (name.equals(TestInterface.CMD_NAME_INIT)) code = TestInterface.CMD_ID_INIT;
        else if (name.equals(TestInterface.CMD_NAME_DIGITAL_OUT)) code = TestInterface.CMD_ID_DIGITAL_OUT;
        else if (name.equals(TestInterface.CMD_NAME_COMM_PORT)) code = TestInterface.CMD_ID_COMM_PORT;
        else if (name.equals(TestInterface.CMD_NAME_COMM_TERMINATION)) code = TestInterface.CMD_ID_COMM_TERMINATION;
        else if (name.equals(TestInterface.CMD_NAME_SERIAL_NUMBER)) code = TestInterface.CMD_ID_SERIAL_NUMBER;
        else if (name.equals(TestInterface.CMD_NAME_GET_MODEL)) code = TestInterface.CMD_ID_GET_MODEL;
        else if (name.equals(TestInterface.CMD_NAME_ETH_PORT)) code = TestInterface.CMD_ID_ETH_PORT;
        else if (name.equals(TestInterface.CMD_NAME_MAC_ADDRESS)) code = TestInterface.CMD_ID_MAC_ADDRESS;
        else if (name.equals(TestInterface.CMD_NAME_MBUS_TEST)) code = TestInterface.CMD_ID_MBUS_TEST;
        else if (name.equals(TestInterface.CMD_NAME_MBUS_OVERCURRENT_TEST)) code = TestInterface.CMD_ID_MBUS_OVERCURRENT_TEST;
        else if (name.equals(TestInterface.CMD_NAME_RTC)) code = TestInterface.CMD_ID_RTC;
        else if (name.equals(TestInterface.CMD_NAME_TIMEZONE)) code = TestInterface.CMD_ID_TIMEZONE;
        else if (name.equals(TestInterface.CMD_NAME_HOST_ID)) code = TestInterface.CMD_ID_HOST_ID;
        else if (name.equals(TestInterface.CMD_NAME_SET_PASSWORD)) code = TestInterface.CMD_ID_SET_PASSWORD;
        else if (name.equals(TestInterface.CMD_NAME_DIGITAL_IN)) code = TestInterface.CMD_ID_DIGITAL_IN;
        else if (name.equals(TestInterface.CMD_NAME_SHUTDOWN)) code = TestInterface.CMD_ID_SHUTDOWN;

        Logger.log("Checked command : [" + commandName + "] found code: " + code);
        return code;
    }

    /**
     * created command object class based on code
     * @param commandCode the code of command
     * @param args arguments
     */
    private static TestCommand createCommand(int commandCode, String [] args)
    {
        TestCommand command = null;

        // No case matches CMD_ID_NONE or any other unlisted id, so command stays null for them.
        switch (commandCode)
        {
            case TestInterface.CMD_ID_INIT:
                command = new InitTestCommand(args);
                break;
            case TestInterface.CMD_ID_DIGITAL_OUT:
                command = new DgoTestCommand(args);
                break;
            case TestInterface.CMD_ID_COMM_PORT:
                command = new CommTestCommand(args);
                break;
            case TestInterface.CMD_ID_COMM_TERMINATION:
                command = new TerminationTestCommand(args);
                break;
            case TestInterface.CMD_ID_SERIAL_NUMBER:
                command = new SerialNumberTestCommand(args);
                break;
            case TestInterface.CMD_ID_GET_MODEL:
                command = new GetModelTestCommand(args);
                break;
            case TestInterface.CMD_ID_ETH_PORT:
                command = new EthTestCommand(args);
                break;
            case TestInterface.CMD_ID_MAC_ADDRESS:
                command = new MacAddressTestCommand(args);
                break;
            case TestInterface.CMD_ID_MBUS_TEST:
                command = new MbusTestCommand(args);
                break;
            case TestInterface.CMD_ID_MBUS_OVERCURRENT_TEST:
                command = new MbusOvercurrentTestCommand(args);
                break;
            case TestInterface.CMD_ID_RTC:
                command = new RtcTestCommand(args);
                break;
            case TestInterface.CMD_ID_TIMEZONE:
                command = new TimezoneTestCommand(args);
                break;
            case TestInterface.CMD_ID_HOST_ID:
                command = new HostIdTestCommand(args);
                break;
            case TestInterface.CMD_ID_SET_PASSWORD:
                command = new SetPasswordTestCommand(args);
                break;
            case TestInterface.CMD_ID_DIGITAL_IN:
                command = new DgiTestCommand(args);
                break;
            case TestInterface.CMD_ID_SHUTDOWN:
                command = new ShutdownTestCommand(args);
                break;
        }

        if (command != null)
            command.parse(); // call parse method to parse command arguments

        return command;
    }
}
