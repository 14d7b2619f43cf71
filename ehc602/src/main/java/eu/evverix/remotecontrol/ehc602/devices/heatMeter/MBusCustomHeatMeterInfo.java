/*
 * Loads the configured M-Bus match records for one device id and looks them up by slot id.
 * parseRegs must run before get or getData return anything; until then the list is null and get
 * returns null. A null result from the file parse leaves the list as it was.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.config.storage.json.VirtualDevMbusReg;
import eu.evverix.remotecontrol.ehc602.config.storage.json.VirtualDevMbusRegsFile;

import java.util.ArrayList;
import java.util.List;

public class MBusCustomHeatMeterInfo {

    private String m_deviceId = null;
    private List<MBusCustomData> m_data = null;

    public MBusCustomHeatMeterInfo(String devId) {
        m_deviceId = devId;
    }

    public void parseRegs() {
        List<VirtualDevMbusReg> regs = null;

        regs = VirtualDevMbusRegsFile.parseFile(m_deviceId);
        if(regs != null) {
            m_data = parseRegs(regs);
        }
    }

    public String getDeviceId() {
        return m_deviceId;
    }

    public List<MBusCustomData> getData() {
        return m_data;
    }

    /**
     * A linear search that returns the first record with this id, so when ids repeat the earliest
     * entry wins. get(-1) can return a record whose name was not recognised.
     */
    public MBusCustomData get(int id) {

        if(m_data != null) {
            for (MBusCustomData d : m_data) {
                if(d.getId() == id) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * Builds one MBusCustomData per entry, in the same order, so get finds matches in the order
     * parseFile returned them.
     */
    private List<MBusCustomData> parseRegs(List<VirtualDevMbusReg> regs) {
        List<MBusCustomData> data = new ArrayList<MBusCustomData>();

        for (VirtualDevMbusReg r : regs) {
            data.add(new MBusCustomData(r.getId(), r.getDif(), r.getDife(), r.getVif(), r.getVife()));
        }

        return data;
    }

}
