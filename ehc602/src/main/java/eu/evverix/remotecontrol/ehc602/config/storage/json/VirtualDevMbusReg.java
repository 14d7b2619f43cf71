/*
 * One M-Bus register entry as read from a regs_<model>.json list: an id and the four string fields
 * dif, dife, vif and vife, each a plain bean property for Jackson.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

public class VirtualDevMbusReg {

    /**
     * Named id strings for common quantities; nothing in this class checks that id holds one of
     * them.
     */
    public static final String ENERGY_HEAT = "energyHeat";
    public static final String ENERGY_COLD = "energyCold";
    public static final String VOLUME = "volume";
    public static final String VOLUME_FLOW = "volumeFlow";
    public static final String POWER = "power";
    public static final String FLOW_TEMPERATURE = "flowTemperature";
    public static final String RETURN_TEMPERATURE = "returnTemperature";
    public static final String DELTA_TEMPERATURE = "deltaTemperature";
    public static final String PULSE_COUNT_1 = "pulseCount1";
    public static final String PULSE_COUNT_2 = "pulseCount2";
    public static final String PULSE_COUNT_3 = "pulseCount3";

    /**
     * Values stay exactly as the JSON gives them; nothing here parses or validates them, and a key
     * absent from the file leaves its field null.
     */
    protected String id;
    protected String dif;
    protected String dife;
    protected String vif;
    protected String vife;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDif() {
        return dif;
    }

    public void setDif(String dif) {
        this.dif = dif;
    }

    public String getDife() {
        return dife;
    }

    public void setDife(String dife) {
        this.dife = dife;
    }

    public String getVif() {
        return vif;
    }

    public void setVif(String vif) {
        this.vif = vif;
    }

    public String getVife() {
        return vife;
    }

    public void setVife(String vife) {
        this.vife = vife;
    }




}
