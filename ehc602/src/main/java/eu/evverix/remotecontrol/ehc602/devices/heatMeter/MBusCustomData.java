/*
 * Holds one configured M-Bus record match: a slot id taken from a name, plus expected dif, dife,
 * vif and vife values parsed from hex text. check tests a received record against them. It needs
 * dif and vif to be equal, and it treats each configured extension list as a prefix that the
 * received list must start with.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.log.Logger;

public class MBusCustomData {

    /**
     * The value -1 marks an id name that parseId does not recognise.
     */
    private int m_id = -1;
    private int m_dif = 0;
    /**
     * Null means no dife was configured, and check then accepts any received dife.
     */
    private int[] m_dife = null;
    private int m_vif = 0;
    private int[] m_vife = null;

    public MBusCustomData(String id, String dif, String dife, String vif, String vife) {
        m_id = parseId(id);
        // Null or empty strings keep the defaults above. A NumberFormatException is logged and
        // swallowed, so the fields after the failing one also keep their defaults; for example, a
        // bad dife leaves vif at 0 and vife null.
        try {
            if(dif != null && dif.length() > 0) {
                m_dif = parseHexString(dif);
            }
            if(dife != null && dife.length() > 0) {
                m_dife = parseHexStringArray(dife);
            }
            if(vif != null && vif.length() > 0) {
                m_vif = parseHexString(vif);
            }
            if(vife != null && vife.length() > 0) {
                m_vife = parseHexStringArray(vife);
            }
        } catch(NumberFormatException ex) {
            Logger.logException(ex);
        }
    }

    public int getId() {
        return m_id;
    }

    public boolean check(int dif, int[] dife, int vif, int[] vife) {
        int i;

        // dif and vif must be equal, so an unconfigured dif or vif keeps its default of 0 and
        // matches only a received 0.
        if(m_vif != vif || m_dif != dif) {
            return false;
        }

        if(m_dife != null) {
            if(dife == null) {
                return false;
            }
            // This is a prefix match: configured {0x40} accepts received {0x40, 0x01} but rejects
            // {} or {0x41}. A received list shorter than the configured one fails.
            for(i = 0; i < m_dife.length; i++) {
                if(dife.length <= i) {
                    return false;
                }
                if(m_dife[i] != dife[i]) {
                    return false;
                }
            }
        }

        if(m_vife != null) {
            if(vife == null) {
                return false;
            }
            for(i = 0; i < m_vife.length; i++) {
                if(vife.length <= i) {
                    return false;
                }
                if(m_vife[i] != vife[i]) {
                    return false;
                }
            }
        }

        return true;
    }

    private int parseId(String id) {
        int newId = -1;

        // Known names map to slots 0 to 7, 11 and 12, so energyHeat is 0 and pulseCount2 is 12.
        // Any other name gives -1.
        if(id.equals("energyHeat")) {
            newId = 0;
        } else if(id.equals("energyCold")) {
            newId = 1;
        } else if(id.equals("volume")) {
            newId = 2;
        } else if(id.equals("volumeFlow")) {
            newId = 4;
        } else if(id.equals("power")) {
            newId = 3;
        } else if(id.equals("flowTemperature")) {
            newId = 5;
        } else if(id.equals("returnTemperature")) {
            newId = 6;
        } else if(id.equals("deltaTemperature")) {
            newId = 7;
        } else if(id.equals("pulseCount1")) {
            newId = 11;
        } else if(id.equals("pulseCount2")) {
            newId = 12;
        } else if(id.equals("pulseCount2")) {
            newId = 12;
        } else {
            newId = -1;
        }

        return newId;
    }

    private int[] parseHexStringArray(String str) throws NumberFormatException {
        int[] ret = null;
        // Entries are split on commas only, so "0x01,0x02" yields {1, 2}. An entry " 0x02" would
        // lose " 0" to the prefix strip and fail to parse. A string of only commas splits to
        // nothing and returns null.
        String[] list = str.split(",");

        if(list.length > 0) {
            ret = new int[list.length];
            for(int i = 0; i < ret.length; i++) {
                ret[i] = parseHexString(list[i]);
            }
        }
        return ret;
    }

    // expects a two-character prefix such as "0x"
    private int parseHexString(String str) {
        // "0x1F" becomes "1F", which parses in base 16 to 31.
        return Integer.parseInt(str.substring(2), 16);
    }
}
