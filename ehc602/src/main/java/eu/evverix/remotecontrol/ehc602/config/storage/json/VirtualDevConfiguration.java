/*
 * Loads the factory virtual-device database (categories and models from virtualdev_db.json), then
 * appends one model for each driver_ file in the same directory. get() caches the result. If the
 * main file cannot be read, null is returned and the cache stays empty, so the next get() tries
 * again; no defaults are created or saved.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;

import java.io.File;
import java.util.List;

public class VirtualDevConfiguration extends GenericConfigurationFile {

    @JsonIgnore
    private final static String VIRTUAL_DEV_PATH = SystemPropertiesHelper.getFactoryConfigDir();
    @JsonIgnore
    private final static String VIRTUAL_DEV_FILE_NAME = SystemPropertiesHelper.getFactoryConfigDir() + "/virtualdev_db.json";
    @JsonIgnore
    private static VirtualDevConfiguration m_instance = null;

    private List<VirtualDevCategory> categories;
    private List<VirtualDevModel> models;

    public List<VirtualDevCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<VirtualDevCategory> categories) {
        this.categories = categories;
    }

    public List<VirtualDevModel> getModels() {
        return models;
    }

    public void setModels(List<VirtualDevModel> models) {
        this.models = models;
    }

    public static VirtualDevConfiguration get() {
        if (m_instance == null) {
            m_instance = parseConfigurationFile();
        }

        return m_instance;
    }

    protected VirtualDevConfiguration() {
        super(VIRTUAL_DEV_FILE_NAME);
    }


    private static VirtualDevConfiguration parseConfigurationFile() {
        VirtualDevConfiguration dev = null;

        try {
            File virtualDevConfigFile = new File(VIRTUAL_DEV_FILE_NAME);
            ObjectMapper mapper = new ObjectMapper();
            // A default mapper, so one unknown key in the main file fails the whole load and null
            // is returned.
            dev = mapper.readValue(virtualDevConfigFile, VirtualDevConfiguration.class );

            // add custom drivers to model list
            readCustomDrivers(dev);

            dev.setInitialized();
        } catch (Exception ex) {
        }

        return dev;
    }

    /**
     * Adds each file accepted by VirtualDevDriversFilter as one model, in the order File.list()
     * returns, which is unspecified. A file that fails to parse is skipped. If the main file had
     * no models list, add() throws inside the try, so every driver is skipped. File.list() returns
     * null when the directory cannot be listed, and files.length then throws out of this method.
     */
    private static void readCustomDrivers(VirtualDevConfiguration dev) {
        ObjectMapper mapper;
        String filePath;
        VirtualDevModel model;

        String[] files = new File(VIRTUAL_DEV_PATH).list(new VirtualDevDriversFilter());

        // check if the directory is empty
        if (files.length == 0) {
           return;
        }

        // for each configuration file
        for (int i = 0; i < files.length; i++) {
            filePath = VIRTUAL_DEV_PATH + "/" + files[i];

            try {
                mapper = new ObjectMapper();
                model = mapper.readValue(
                        new File(filePath), VirtualDevModel.class);
                dev.models.add(model);
            } catch (Exception exc) {
                continue;
            }
        }
    }
}
