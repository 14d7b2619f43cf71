/*
 * Base class for devices that stand for a serial bus. The constructor turns the bus address into a
 * monitoring port and looks up the communication LED for that port. Each transfer then sets baud
 * rate and parity on that port, sends through a protocol and pulses the LED. The data-related
 * overrides return fixed results (null commands, zero registers and data, null cloud data), so the
 * bus reports no measurements of its own.
 */
package eu.evverix.remotecontrol.ehc602.devices.bus;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.comm.LedsManagerThread;
import eu.evverix.remotecontrol.ehc602.comm.serial.SerialConnection;
import eu.evverix.remotecontrol.ehc602.config.helpers.BusConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.LedsConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.PhysicalDevice;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.util.UUID;

public abstract class SerialBus extends PhysicalDevice {
    /**
     * Baud rate codes that getBaudrate turns into bit rates. Codes 0 and 8 both give 38400.
     */
    public static final int BAUDRATE_38400_LOW = 0;
    public static final int BAUDRATE_300 = 1;
    public static final int BAUDRATE_600 = 2;
    public static final int BAUDRATE_1200 = 3;
    public static final int BAUDRATE_2400 = 4;
    public static final int BAUDRATE_4800 = 5;
    public static final int BAUDRATE_9600 = 6;
    public static final int BAUDRATE_19200 = 7;
    public static final int BAUDRATE_38400_HIGH = 8;
    /**
     * Index of the LED pulsed on traffic, or -1 when the port has none; pulseLed checks for -1.
     */
    protected int m_commLed;

    public SerialBus(int address, UUID uuid, String type, String name, BaseDevice parent) {
        super(address, uuid, "bus", type, 6, 0, name, parent);
        // Default of "no LED"; setPort on the next line replaces it with the configured LED for
        // the port.
        m_commLed = -1;
        setPort(BusConfigurationHelper.getMonitoringPort(addressToPortId(address)));
        m_status = 0;
    }

    // maps the bus address to the monitoring port id (addresses 2 and 3 are swapped)
    private int addressToPortId(int address) {
        // Addresses outside 0–3 give -1. For example, address 2 gives port id 3 and address 3
        // gives port id 2.
        int portId = -1;
        if (address == 0) {
            portId = 0;
        } else if (address == 1) {
            portId = 1;
        } else if (address == 2) {
            portId = 3;
        } else if (address == 3) {
            portId = 2;
        }
        return portId;
    }

    /**
     * The connection must be a SerialConnection, otherwise the cast throws ClassCastException. The
     * LED is looked up from that connection's physical port.
     */
    protected void setPort(Connection port) {
        m_port = port;
        m_commLed = LedsConfigurationHelper.getCommLed(((SerialConnection) m_port).getPort());
    }

    @Override
    protected byte[] sendAndRecv(byte[] out, int baudrate, int parity, int time, Protocol protocol) throws Exception {
        changeBaudrate(getBaudrate(baudrate), parity);

        byte[] inp = protocol.sendAndRecv(out, time);
        if (inp == null)
            throw new Exception(Messages.getString("MONERR.DeviceNotResp"));

        pulseLed();
        return inp;
    }

    /**
     * The port is never opened or closed here; each transfer sets its parameters through
     * changeBaudrate.
     */
    @Override
    protected void connect() throws Exception {
    }

    @Override
    protected void disconnect() throws Exception {
    }

    /**
     * Unlike sendAndRecv, this uses getProtocol() and waits for no reply. If the send throws, the
     * LED is not pulsed.
     */
    protected void send(byte[] out, int baudrate, int parity) throws Exception {
        changeBaudrate(getBaudrate(baudrate), parity);

        getProtocol().send(out);

        pulseLed();
    }

    /**
     * Returns null rather than an empty array.
     */
    @Override
    public byte[][] getCommands() throws Exception {
        return null;
    }

    @Override
    public void parse(int reg, byte[] inp) throws Exception {
    }

    @Override
    protected void clearData() {
    }

    @Override
    protected void setDataError() {
    }

    @Override
    protected void updateData() {
    }

    /**
     * Always 0, whatever the register index.
     */
    @Override
    public int getRegister(int reg) {
        return 0;
    }

    @Override
    public Number getData(int index) {
        return 0;
    }

    @Override
    public String[] getCloudData() {

        return null;
    }

    /**
     * Casts m_port to SerialConnection like setPort and applies the bit rate (not the code) and
     * the parity.
     */
    protected void changeBaudrate(int baudrate, int parity) throws Exception {
        Logger.log("Change baudrate : " + baudrate + " parity : " + parity);
        ((SerialConnection) m_port).setParameters(baudrate, parity);
    }

    /**
     * Does nothing when no LED is configured or when LedsManagerThread.get() returns null.
     */
    protected void pulseLed() {
        if (m_commLed != -1) {
            LedsManagerThread ledsMgr = LedsManagerThread.get();
            if (ledsMgr != null)
                ledsMgr.setLed(m_commLed, LedsManagerThread.LED_CMD_PULSE);
        }
    }

    /**
     * Any unknown code falls back to 38400. For example, code 6 gives 9600 and code 42 gives
     * 38400.
     */
    public static int getBaudrate(int code) {
        int baudrate = 38400;
        switch (code) {
            case BAUDRATE_38400_LOW:
            case BAUDRATE_38400_HIGH:
                baudrate = 38400;
                break;
            case BAUDRATE_300:
                baudrate = 300;
                break;
            case BAUDRATE_600:
                baudrate = 600;
                break;
            case BAUDRATE_1200:
                baudrate = 1200;
                break;
            case BAUDRATE_2400:
                baudrate = 2400;
                break;
            case BAUDRATE_4800:
                baudrate = 4800;
                break;
            case BAUDRATE_9600:
                baudrate = 9600;
                break;
            case BAUDRATE_19200:
                baudrate = 19200;
                break;
        }

        return baudrate;
    }

    /**
     * Parity 0 is "none", 1 is "odd", 2 is "even"; any other value gives "N/A".
     */
    public static String getParityDescr(int parity) {
        String descr = "N/A";
        switch (parity) {
            case 0:
                descr = "none";
                break;
            case 1:
                descr = "odd";
                break;
            case 2:
                descr = "even";
                break;
        }

        return descr;
    }
}
