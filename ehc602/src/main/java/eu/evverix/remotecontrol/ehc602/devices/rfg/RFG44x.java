/*
 * Concrete detector model that passes a fixed model name and serial settings. Each poll,
 * getCommands queues a 16-register input read and, when the mute register was changed, a single
 * write of a fixed code. parse then copies the read reply into the data points. setHoldingReg
 * flags the change, writeReady reports it, and resetWrite or getCommands clear it.
 */
package eu.evverix.remotecontrol.ehc602.devices.rfg;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.WriteDataPoint;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.util.UUID;
import java.util.Vector;

public class RFG44x extends GenericRFG {

    /**
     * This fixed value is sent on mute regardless of the value given to setHoldingReg.
     */
    private static final int MUTE_BUZZER_CODE = 0x55;

    public RFG44x(int virtualAddress, int address, UUID uuid, String description,
            BaseDevice parent) {
        super(virtualAddress, address, uuid, "rfg44x", 8, 0, description, parent);
    }

    @Override
    public byte[][] getCommands() throws Exception {

        // The position of a command in this list is the cmd number that parse receives, so the
        // read stays first, at 0.
        Vector cmds = new Vector();

        // get level from sensors
        cmds.add(this.getProtocol().createReadInputRegisterCommand(m_address,
                0x02, 0x10));

        // send mute buzzer command
        if (m_wrData[DP_HOLD_MUTE_BUZZER].isModified()) {
            // If present, this write is command 1, which parse's switch ignores.
            cmds.add(this.getProtocol().createWriteSingleRegisterCommand(
                    m_address, 0x95, MUTE_BUZZER_CODE));
            // The flag is cleared as soon as the command is queued, so later polls skip it until
            // setHoldingReg flags a new value.
            m_wrData[DP_HOLD_MUTE_BUZZER].resetModified();
        }

        return (byte[][]) cmds.toArray(new byte[cmds.size()][]);
    }

    @Override
    public void parse(int cmd, byte[] response) throws Exception {

        int regs[] = getProtocol().parse(response);

        if (regs == null)
            throw new Exception("Invalid response");


        // For cmd 0, reply registers 0–2 are levels and 9–15 are bit fields; registers 3–8 are not
        // used. regs[15] needs all 16 values that the read requested.
        switch (cmd) {

        case 0:
            m_data[DP_SENSOR_1_LEVEL].setIntValue(regs[0]);
            m_data[DP_SENSOR_2_LEVEL].setIntValue(regs[1]);
            m_data[DP_SENSOR_3_LEVEL].setIntValue(regs[2]);
            m_data[DP_SENSOR_1_THRESHOLD_EXCEEDED].setIntValue(regs[9]);
            m_data[DP_SENSOR_2_THRESHOLD_EXCEEDED].setIntValue(regs[10]);
            m_data[DP_SENSOR_3_THRESHOLD_EXCEEDED].setIntValue(regs[11]);
            m_data[DP_SENSOR_1_STATUS].setIntValue(regs[12]);
            m_data[DP_SENSOR_2_STATUS].setIntValue(regs[13]);
            m_data[DP_SENSOR_3_STATUS].setIntValue(regs[14]);
            m_data[DP_RELE_STATUS].setIntValue(regs[15]);
            break;

        }
    }

    @Override
    public void setHoldingReg(int number, int val) {
        Logger.log("Addr: " + number + " value: " + val);
        // The value is stored only when it differs from the current one, so repeating the same
        // value queues no write. Register numbers of 1 or more are ignored.
        if (number < NUM_HOLDING_REGS && val != m_wrData[number].getIntValue()) {

            m_wrData[number].setWriteIntValue(val);

        }

    }

    @Override
    public int getHoldingReg(int number) {
        // Out-of-range registers read as 65535.
        if (number < NUM_HOLDING_REGS)
            return m_wrData[number].getIntValue();
        else
            return 65535;
    }

    @Override
    public boolean writeReady() {

        for (int i = 0; i < NUM_HOLDING_REGS; ++i) {
            if (m_wrData[i].isModified())
                return true;
        }
        return false;

    }

    @Override
    public void resetWrite() {
        // Clears every pending write without sending anything.
        for (WriteDataPoint dp : m_wrData)
            dp.resetModified();
    }

}
