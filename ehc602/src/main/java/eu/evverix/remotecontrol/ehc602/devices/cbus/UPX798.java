package eu.evverix.remotecontrol.ehc602.devices.cbus;

import eu.evverix.remotecontrol.ehc602.comm.cbus.CbusMasterProtocol;
import eu.evverix.remotecontrol.ehc602.comm.cbus.CbusProtocol;
import eu.evverix.remotecontrol.ehc602.config.storage.HardCodedInfo;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.DataPoint;
import eu.evverix.remotecontrol.ehc602.devices.DeviceModels;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.util.Calendar;
import java.util.UUID;
import java.util.Vector;

/**
 * C-Bus concentrator of up to MAX_NUM_OF_AP_PER_UPX798 apartment units, at C-Bus addresses 1..n.
 * Registers and holding registers are the apartments' ones laid out one apartment after the other.
 */
public class UPX798 extends CbusDevice
{
    // commands
    public static final byte CMD_R_DATA_ORA = 0x0E;   // read date and time of the unit
    public static final byte CMD_W_DATA_ORA = 0x0F;   // write date and time of the unit
    public static final byte CMD_W_STAGIONE_AP = 0x29;   // write the season of an AP

    // seasons, as reported by Apartment.AP_REG_CURR_SEASON
    public static final int SEASON_WINTER = 0;
    public static final int SEASON_SUMMER = 1;

    // last byte of a write message: marks the data as complete (same default as the AP messages)
    private static final byte DEFAULT_REF_DATA = (byte)0xFE;

    // the date is written when the unit clock differs more than this from the system clock
    private static final int DATE_MAX_DIFF_MIN = 2;

    // children (apartments)
    private Apartment[] m_apartments = null;

    // season to write at the next read for each apartment
    private boolean[] m_seasonToWrite = null;
    private int m_season = SEASON_WINTER;

    private boolean m_automaticDateUpdateEnbl = false;
    private boolean m_dateUpdatePending = false;

    // keep track of commands sent
    private byte[][] m_commandsSent = null;


    /**
     * Apartment i always has C-Bus address i+1, and m_seasonToWrite runs parallel to m_apartments
     * with the same length.
     */
    public UPX798(int vaddress, int address, UUID id, int numApartments, String description, BaseDevice parent)
    {
        super(vaddress, address, id, DeviceModels.ID_UPX_798_C1, 0, 6, 0, description, parent);

        // An out-of-range count is clamped, not rejected. A negative count gives a unit with no
        // apartments.
        if(numApartments < 0)
            numApartments = 0;
        else if(numApartments > HardCodedInfo.MAX_NUM_OF_AP_PER_UPX798)
            numApartments = HardCodedInfo.MAX_NUM_OF_AP_PER_UPX798;

        m_apartments = new Apartment[numApartments];
        m_seasonToWrite = new boolean[numApartments];
        for(int i=0; i<numApartments; ++i)
        {
            // AP addresses start from 1
            m_apartments[i] = new Apartment(i+1, UUID.randomUUID(), this);
            m_seasonToWrite[i] = false;
        }
    }

    @Override
    protected void initData()
    {
        super.initData();

        // no data points: all values are stored in the apartments
        m_data = new DataPoint[0];
    }

    public Apartment[] getApartments()
    {
        return m_apartments;
    }

    /**
     * Turning the update off drops a pending write. After turning it back on, a new read must find
     * the clock off again before the date is written.
     */
    public void setAutomaticDateUpdateEnbl(boolean enbl)
    {
        m_automaticDateUpdateEnbl = enbl;
        if(!enbl)
            m_dateUpdatePending = false;
    }

    /**
     * Compares the season of each apartment already read with the season marker (true = winter);
     * the apartments that differ get the season written at the next read.
     */
    public void checkSeasonMarkers(boolean winter)
    {
        // Stored for getCommands, which writes this value to every flagged apartment. Apartments
        // without valid data keep their flag as it was.
        m_season = winter ? SEASON_WINTER : SEASON_SUMMER;

        for(int i=0; i<m_apartments.length; ++i)
        {
            if(m_apartments[i].hasValidData())
            {
                // any season other than 0 is summer
                int apSeason = m_apartments[i].getRegister(Apartment.AP_REG_CURR_SEASON) == SEASON_WINTER ?
                        SEASON_WINTER : SEASON_SUMMER;

                // Logged only when the mismatch is new, so repeated checks with the same marker do
                // not repeat the message.
                if(apSeason != m_season && !m_seasonToWrite[i])
                    Logger.log("AP addr: " + m_apartments[i].getAddress() + ", season " + apSeason
                            + " differs from marker " + m_season);

                // Recomputed on every check, so an apartment that now matches has its pending
                // write cancelled.
                m_seasonToWrite[i] = (apSeason != m_season);
            }
        }
    }

    /**
     * The commands of the unit are sent first, then each apartment is read with its own commands,
     * so the apartments read back what was just written. An apartment not answering does not stop
     * the others; the first error is thrown at the end so the unit is set in error.
     */
    @Override
    protected void sendCommands() throws Exception
    {
        Exception error = null;

        try
        {
            super.sendCommands();
        }
        catch(Exception e)
        {
            Logger.log("Error: commands of UPX addr: " + m_address + " failed", 3);
            Logger.logException(e);
            error = e;
        }

        for(Apartment ap : m_apartments)
        {
            try
            {
                readApartment(ap);
            }
            catch(Exception e)
            {
                Logger.log("Error: read of AP: " + ap.getAddress() + " failed", 3);
                Logger.logException(e);
                if(error == null)
                    error = e;
            }
        }

        if(error != null)
            throw error;
    }

    private void readApartment(Apartment ap) throws Exception
    {
        ap.beginRead(m_forcedRead);

        byte[][] commandPool = ap.getCommands();
        // The loop index is passed to parse as the command index, so it must match the position in
        // the pool just returned by getCommands.
        for(int command=0; command<commandPool.length; ++command)
        {
            // send command and parse response
            ap.parse(command, sendAndRecv(commandPool[command], m_baudrate, m_parity, m_recvTimeout, getProtocol()));
        }

        // Reached only when every exchange succeeded. An exception from sendAndRecv or parse skips
        // this validation.
        ap.validateDataRead();
    }

    @Override
    public byte[][] getCommands() throws Exception
    {
        // build the list of commands to send
        Vector<byte[]> cmdVect = new Vector<byte[]>();
        CbusMasterProtocol protocol = getProtocol();

        // season of the apartments that differ from the marker
        for(int i=0; i<m_apartments.length; ++i)
        {
            if(m_seasonToWrite[i])
            {
                cmdVect.add(protocol.createExtWriteCommand(m_apartments[i].getAddress(), 0, CMD_W_STAGIONE_AP,
                        new byte[] {(byte)m_season, DEFAULT_REF_DATA}));
                // The flag is cleared when the command is queued, not when it is acknowledged. A
                // failed send is retried only if a later checkSeasonMarkers sets the flag again.
                m_seasonToWrite[i] = false;
            }
        }

        if(m_automaticDateUpdateEnbl)
        {
            if(m_dateUpdatePending)
            {
                // The write is queued before the read below, so the read returns the clock just
                // set.
                cmdVect.add(protocol.createExtWriteCommand(m_address, 0, CMD_W_DATA_ORA,
                        CbusProtocol.calendarToDateUPX(SysTime.getCalendar())));
                m_dateUpdatePending = false;
            }
            // read back the date to check it
            cmdVect.add(protocol.createExtReadCommand(m_address, 0, CMD_R_DATA_ORA));
        }

        // convert vector to array
        byte[][] cmd = new byte[cmdVect.size()][];
        for(int i=0; i<cmd.length; ++i)
            cmd[i] = cmdVect.get(i);

        // store the commands (needed to understand what was read when parsing...)
        m_commandsSent = cmd;

        return cmd;
    }

    @Override
    public void parse(int commandIndex, byte[] response) throws Exception
    {
        // Byte 1 of the frames is compared as the address and byte 4 as the command code. For a
        // season write, byte 5 is the season value.
        byte[] cmd = m_commandsSent[commandIndex];

        // the response must come from the address the command was sent to
        if(response[1] != cmd[1])
        {
            Logger.log("Error: wrong address in response "
                    + " = " + response[1]
                    + " for UPX: " + m_address, 3);
            // A response from another address is logged and ignored, not thrown, so the remaining
            // commands are still processed.
            return;
        }

        switch(cmd[4])
        {
            case CMD_R_DATA_ORA :
                Calendar upxDate = CbusProtocol.dateUPXtoCalendar(getProtocol().parse(response));
                if(upxDate != null)
                {
                    // The difference is absolute, so a clock ahead or behind counts the same. The
                    // threshold is 2 * 60 * 1000 = 120000 ms, and a clock exactly 2 minutes off is
                    // not rewritten.
                    long diff = Math.abs(SysTime.now() - upxDate.getTimeInMillis());
                    Logger.log("UPX addr: " + m_address + ", date: " + SysTime.getTimeStamp(upxDate));

                    // the date is written at the next read
                    if(m_automaticDateUpdateEnbl && diff > (DATE_MAX_DIFF_MIN * 60 * 1000))
                        m_dateUpdatePending = true;
                }
            break;

            case CMD_W_DATA_ORA :
                Logger.log("UPX addr: " + m_address + ", date updated");
            break;

            case CMD_W_STAGIONE_AP :
                // response[1] equals cmd[1] here, which for this command is the apartment address.
                Logger.log("AP addr: " + response[1] + ", season written: " + cmd[5]);
            break;

            default :
            break;
        }
    }

    @Override
    public boolean writeReady()
    {
        // every apartment is checked, as the check also starts its pending write
        boolean ready = false;
        for(Apartment ap : m_apartments)
        {
            if(ap.writeReady())
                ready = true;
        }
        return ready;
    }

    @Override
    public void resetWrite()
    {
        // nothing to reset: each apartment clears its write flags when it builds its commands
    }

    @Override
    public int getRegister(int index)
    {
        int reg = 0xFFFF;

        // Apartment.NUM_REGS registers per AP
        if(index >= 0 && index/Apartment.NUM_REGS < m_apartments.length)
        {
            // Example: index 2*Apartment.NUM_REGS + 3 reads register 3 of the third apartment.
            // Negative or out-of-range indexes return 0xFFFF.
            reg = m_apartments[index/Apartment.NUM_REGS].getRegister(index%Apartment.NUM_REGS);
        }
        return reg;
    }

    @Override
    public Number getData(int index)
    {
        // NaN marks an index outside the apartments.
        Number val = Float.NaN;

        // Apartment.NUM_REGS data per AP
        if(index >= 0 && index/Apartment.NUM_REGS < m_apartments.length)
        {
            val = m_apartments[index/Apartment.NUM_REGS].getData(index%Apartment.NUM_REGS);
        }
        return val;
    }

    @Override
    public void setHoldingReg(int addr, int value)
    {
        // Apartment.getHoldingRegsSize() holding registers per AP
        int size = Apartment.getHoldingRegsSize();
        // Same layout as getRegister, but with the holding register size. Writes outside the
        // apartments are ignored.
        if(addr >= 0 && addr/size < m_apartments.length)
        {
            m_apartments[addr/size].setHoldingReg(addr%size, value);
        }
    }

    @Override
    public int getHoldingReg(int addr)
    {
        int size = Apartment.getHoldingRegsSize();
        if(addr >= 0 && addr/size < m_apartments.length)
        {
            return m_apartments[addr/size].getHoldingReg(addr%size);
        }
        else
            return 0xFFFF;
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
}
