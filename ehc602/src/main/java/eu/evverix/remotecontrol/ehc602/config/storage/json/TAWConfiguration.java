/*
 * Holds the taw.json site settings (an integer season flag and a date-auto-update boolean) behind
 * one lazily parsed instance returned by get(). If the file cannot be read, defaults of 0 and
 * false are built, marked initialized and saved. Unlike ServicesConfiguration, the setters only
 * assign: they neither call save() nor are synchronized.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;

import java.io.File;

public class TAWConfiguration extends GenericConfigurationFile {

    @JsonIgnore
    private final static String TAW_FILE_NAME = SystemPropertiesHelper.getSiteConfigDir() + "/taw.json";
    @JsonIgnore
    private static TAWConfiguration m_instance = null;

    protected int seasonFlag;
    protected boolean dateAutomaticUpdate;

    public int getSeasonFlag() {
        return seasonFlag;
    }

    public void setSeasonFlag(int flag) {
        seasonFlag = flag;
    }

    public boolean getDateAutomaticUpdate() { return dateAutomaticUpdate; }
    public void setDateAutomaticUpdate(boolean flag) { dateAutomaticUpdate = flag; }

    public static TAWConfiguration get() {
        if (m_instance == null) {
            m_instance = parseConfigurationFile();
        }

        return m_instance;
    }

    protected TAWConfiguration() {
        super(TAW_FILE_NAME);
    }


    /**
     * Uses a default ObjectMapper, which rejects unknown keys, so any extra field in taw.json
     * sends the load down the default path and the defaults are saved.
     */
    private static TAWConfiguration parseConfigurationFile() {
        TAWConfiguration taw = null;

        try {
            File tawConfigurationFile = new File(TAW_FILE_NAME);
            ObjectMapper mapper = new ObjectMapper();
            taw = mapper.readValue(tawConfigurationFile, TAWConfiguration.class );
        } catch (Exception ex) {
            taw = TAWConfiguration.createDefaultConfiguration();
            taw.setInitialized();
            taw.save();
        }

        return taw;
    }

    private static TAWConfiguration createDefaultConfiguration() {
        return TAWConfiguration.create();
    }

    /**
     * Sets 0 and false explicitly, the same values the fields would hold anyway.
     */
    private static TAWConfiguration create() {
        TAWConfiguration taw = new TAWConfiguration();
        taw.seasonFlag = 0;
        taw.dateAutomaticUpdate = false;
        return taw;
    }
}
