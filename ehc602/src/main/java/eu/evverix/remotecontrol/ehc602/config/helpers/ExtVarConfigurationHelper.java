package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.config.storage.ExtVarProperties;

import java.util.Vector;

/**
 * This class handles the list of configured ExtVar
 *
 */
public class ExtVarConfigurationHelper {

    /**
     * Lazily created single instance; get is synchronized so only one is ever built.
     */
    private static ExtVarConfigurationHelper m_instance = null;

    public static synchronized ExtVarConfigurationHelper get() {
        if (m_instance == null) {
            m_instance = new ExtVarConfigurationHelper();
        }

        return m_instance;
    }

    protected ExtVarConfigurationHelper() {
    }

    /**
     * @return Number of external variables
     */
    public int getNumVars() {

        // This is a fixed total, not the number of variables stored.
        return ExtVar.NUM_EXT_TOTAL;
    }

    /**
     * @return List of External variables
     */
    public Vector<ExtVar> getVars() {
        Vector<ExtVar> list = new Vector<ExtVar>();

        // Keys must be numeric, otherwise NumberFormatException is thrown. An entry with fewer
        // than five fields adds null to the list.
        for(Object key : ExtVarProperties.get().getKeys()) {
            ExtVar ev = getVar(Integer.parseInt(key.toString()));
            list.add(ev);
        }

        return list;
    }

    public ExtVar getVar(int id) {
        ExtVar evar = null;
        // Stored as "mode,type,offset,multiplier,labelId", e.g. "0,1,0.0,1.0,12". Extra fields are
        // ignored, and a malformed number throws NumberFormatException.
        String varInfo = ExtVarProperties.get().get(Integer.toString(id));

        if(varInfo != null) {
            // Value present, parse it
            String[] fields = varInfo.split(",");

            if(fields.length >= 5) {
                int mode = Integer.parseInt(fields[0]);
                int type = Integer.parseInt(fields[1]);
                float offset = Float.parseFloat(fields[2]);
                float multiplier = Float.parseFloat(fields[3]);
                int labelId = Integer.parseInt(fields[4]);

                evar = new ExtVar(id, mode, type, offset, multiplier, labelId);
            }
        }

        return evar;
    }

    /**
     * Deletes given external variable details
     * @param id ID
     */
    public void deleteVar(int id) {
        // Saved immediately after each change.
        ExtVarProperties.get().delete(Integer.toString(id));
        ExtVarProperties.get().save();
    }

    /**
     * Gets the variable having a given data point ID
     * @param labelId Data point ID
     * @return External variable if found, null otherwise
     */
    public ExtVar getVarByLabelId(int labelId) {
        ExtVar result = null;

        Vector<ExtVar> vars = this.getVars();
        if(vars != null) {
            // Returns the first match in the order of the stored keys.
            for(ExtVar ev : vars) {
                if (ev.getLabelId() == labelId) {
                    result = ev;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Sets the configuration for given external variable
     * @param evar Variable configuration
     */
    public void setVar(ExtVar evar) {
        String key = Integer.toString(evar.getId());
        // The field order must match the parsing in getVar. The value is persisted immediately.
        String value = Integer.toString(evar.getMode()) + "," +
                Integer.toString(evar.getType()) + "," +
                Float.toString(evar.getOffset()) + "," +
                Float.toString(evar.getMultiplier()) + "," +
                Integer.toString(evar.getLabelId());
        ExtVarProperties.get().set(key, value);
        ExtVarProperties.get().save();
    }
}
