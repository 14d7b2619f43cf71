package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.config.storage.json.PortForwardingItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ServiceTransparentItem;

/**
 * Helper class for getting configuration for transparent mode
 */
public class TransparentModeConfigurationHelper
{
    /**
     * The DEFAULT_ values apply only when no service item exists for the port and service pair.
     */
    public static final int DEFAULT_BAUDRATE = 38400;
    public static final int DEFAULT_PARITY = 0;
    public static final int DEFAULT_TIMEOUT = 2000;
    public static final int DEFAULT_STOP_BITS = 1;
    public static final int MODE_DISABLED = 0;

    /**
     * Returns if transparent mode is enabled on specified port/service
     * @param portName Port name
     * @param serviceName Service name
     * @return Transparent mode is enabled on specified port/service
     */
    public static boolean getEnabled(String portName, String serviceName)
    {
        return PortsConfigurationHelper.isPortEnabledFor(portName, serviceName);
    }

    /**
     * Returns transparent mode connection for the named port
     * @param portName Name of the port
     * @param serviceName Service name
     * @return Connection, or null if the port is not enabled or unknown
     */
    public static Connection getPort(String portName, String serviceName)
    {
        Connection conn = null;

        if (PortsConfigurationHelper.isPortEnabledFor(portName, serviceName))
        {
            // These port IDs (rs485_1=0, rs485_2=1, cbus=2) differ from the numbering in
            // VirtualDevConfigurationHelper, where cbus is 3 in getPortAddress and 2 in getPort.
            int portAddress = getPortIdByName(portName);
            if (portAddress != -1)
            {
                // Each getter below looks up the service item again, so one call makes five
                // separate configuration lookups.
                conn = BusConfigurationHelper.getTransparentModePort(
                        portAddress,
                        getBaudrate(portName, serviceName),
                        getNumBits(portName, serviceName),
                        getParity(portName, serviceName),
                        getStopBits(portName, serviceName)
                );
            }
        }
        return conn;
    }

    /**
     * Releases port number from use based on port name
     * @param portName Name of the port
     */
    public static void releasePort(String portName)
    {
        // Uses the same name-to-ID mapping as getPort, so the release targets the port that
        // getPort acquired.
        int portAddress = getPortIdByName(portName);
        if (portAddress != -1)
        {
            BusConfigurationHelper.releasePort(portAddress);
        }
    }

    /**
     * Returns port ID based on port name
     * @param portName Name of the port
     * @return Port ID, or -1 if unknown
     */
    private static int getPortIdByName(String portName)
    {
        int portAddress = -1;

        if (portName.equals("rs485_1"))
        {
            portAddress = 0;
        }
        else if (portName.equals("rs485_2"))
        {
            portAddress = 1;
        }
        else if (portName.equals("cbus"))
        {
            portAddress = 2;
        }

        return portAddress;
    }

    /**
     * Returns IP address on whose port transparent mode is initialized
     * @param portName Port name
     * @param protocol Protocol
     * @param serviceName Service name
     * @return IP address on whose port transparent mode is initialized
     */
    public static String getIpAddress(String portName, String protocol, String serviceName)
    {
        String ip = null;
        // The forwarding entry key is "<service>_<port>", for example
        // "modbus_transparent_rs485_1".
        PortForwardingItem portItem = PortForwardingConfigurationHelper.getPort(serviceName + "_" + portName);
        ServiceTransparentItem item = getServiceConfigItem(portName, serviceName);

        if (item != null)
        {
            String portProtocol = item.getProtocol();

            // A result is produced only when the forwarding entry exists and the configured
            // protocol matches the requested one; otherwise null is returned.
            if (portItem != null && portProtocol != null && portProtocol.equals(protocol))
            {
                ip = NetworkConfigurationHelper.getPortAddress(portItem.getFrom().getPort());
            }
        }

        return ip;
    }

    /**
     * Returns IP port on which transparent mode is initialized
     * @param portName Port name
     * @param protocol Protocol
     * @param serviceName Service name
     * @return IP port on which transparent mode is initialized
     */
    public static int getIpPort(String portName, String protocol, String serviceName)
    {
        int ipPort = -1;
        PortForwardingItem portItem = PortForwardingConfigurationHelper.getPort(serviceName + "_" + portName);
        ServiceTransparentItem item = getServiceConfigItem(portName, serviceName);

        if (item != null)
        {
            String portProtocol = item.getProtocol();

            // Uses the same matching rule as getIpAddress; otherwise -1 is returned.
            if (portItem != null && portProtocol != null && portProtocol.equals(protocol))
            {
                ipPort = portItem.getFrom().getIPPort();
            }
        }

        return ipPort;
    }

    /**
     * Returns serial port baudrate
     * @param portName Port name
     * @param serviceName Service name
     * @return Serial port baudrate
     */
    public static int getBaudrate(String portName, String serviceName)
    {
        int baudrate = DEFAULT_BAUDRATE;
        ServiceTransparentItem item = getServiceConfigItem(portName, serviceName);

        if (item != null)
        {
            baudrate = item.getBaudrate();
        }

        return baudrate;
    }

    /**
     * Returns number of serial port data bits
     * @param portName Port name
     * @param serviceName Service name
     * @return Serial port data bits
     */
    public static int getNumBits(String portName, String serviceName)
    {
        // The default of 8 data bits has no named constant, unlike the other defaults.
        int dataBits = 8;
        ServiceTransparentItem item = getServiceConfigItem(portName, serviceName);

        if (item != null)
        {
            dataBits = item.getBits();
        }

        return dataBits;
    }

    /**
     * Returns serial port parity
     * @param portName Port name
     * @param serviceName Service name
     * @return Serial port parity
     */
    public static int getParity(String portName, String serviceName)
    {
        int parityBits = DEFAULT_PARITY;
        ServiceTransparentItem item = getServiceConfigItem(portName, serviceName);

        if (item != null)
        {
            String strParity = item.getParity();

            // Throws NullPointerException if the item's parity is null; an unrecognised string
            // keeps DEFAULT_PARITY.
            if (strParity.equals("odd"))
            {
                parityBits = 1;
            }
            else if (strParity.equals("even"))
            {
                parityBits = 2;
            }
            else if (strParity.equals("none"))
            {
                parityBits = 0;
            }
        }

        return parityBits;
    }

    /**
     * Returns number of serial port stop bits
     * @param portName Port name
     * @param serviceName Service name
     * @return Number of serial port stop bits
     */
    public static int getStopBits(String portName, String serviceName)
    {
        int stopBits = DEFAULT_STOP_BITS;
        ServiceTransparentItem item = getServiceConfigItem(portName, serviceName);

        if (item != null)
        {
            String strStopBits = item.getStopBits();

            // The string is mapped to a code, not a count: "1"→1, "1.5"→2, "2"→3. An unrecognised
            // value keeps the default of 1, which is the code for one stop bit.
            if (strStopBits.equals("1"))
            {
                stopBits = 1;
            }
            else if (strStopBits.equals("1.5"))
            {
                stopBits = 2;
            }
            else if (strStopBits.equals("2"))
            {
                stopBits = 3;
            }
        }

        return stopBits;
    }

    /**
     * Returns configuration item from services based on specified service name
     * @param portName Port name
     * @param serviceName Service name
     * @return Configuration item from services based on specified service name
     */
    public static ServiceTransparentItem getServiceConfigItem(String portName, String serviceName)
    {
        ServiceTransparentItem item = null;

        // Only two service names are recognised; cbus_transparent ignores portName, and any other
        // name returns null.
        if (serviceName.equals("modbus_transparent"))
        {
            item = ServiceConfigurationHelper.getModbusTransparentService(portName);
        }
        else if (serviceName.equals("cbus_transparent"))
        {
            item = ServiceConfigurationHelper.getCbusTransparentService();
        }

        return item;
    }

    /**
     * Returns service timeout
     * @param portName Port name
     * @param serviceName Service name
     * @return Service timeout
     */
    public static int getTimeout(String portName, String serviceName)
    {
        int timeout = DEFAULT_TIMEOUT;
        ServiceTransparentItem item = getServiceConfigItem(portName, serviceName);

        if (item != null)
        {
            timeout = item.getTimeout();
        }

        return timeout;
    }

}
