/*
 * Product profile loaded from profile.json in the factory config directory. It holds a profile
 * name, a product section, a list of ports with their default services, and a list of service
 * names. get() parses the file on first use and caches the result.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;

import java.io.File;
import java.util.List;

public class ProfileConfiguration extends GenericConfigurationFile {
    @JsonIgnore
    private static final String PROFILE_FILE_NAME = SystemPropertiesHelper.getFactoryConfigDir()
            + "/profile.json";

    @JsonIgnore
    private static ProfileConfiguration m_instance = null;

    private String profile;
    private ProfileProductSection product;
    private List<ProfilePortItem> ports;
    private List<String> services;

    /**
     * If parsing failed, the cached value stays null, so each later call reads the file again and
     * may still return null.
     */
    public static ProfileConfiguration get() {
        if (m_instance == null) {
            m_instance = parseConfigurationFile();
        }

        return m_instance;
    }

    protected ProfileConfiguration() {
        super(PROFILE_FILE_NAME);
    }

    private static ProfileConfiguration parseConfigurationFile() {
        ProfileConfiguration configuration = null;

        try {
            // Unlike the monitoring file, this read uses Jackson's default settings, so unknown
            // JSON properties throw; that lands in the catch and leaves the result null.
            configuration = (ProfileConfiguration) new ObjectMapper().readValue(
                    new File(PROFILE_FILE_NAME), ProfileConfiguration.class);

            configuration.setInitialized();
        } catch (Exception e) {
            // Prints only the exception message, after which the method returns null.
            System.out.println(e.getMessage());
        }

        return configuration;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }


    public ProfileProductSection getProduct() {
        return product;
    }

    public void setProduct(ProfileProductSection product) {
        this.product = product;
    }


    public List<ProfilePortItem> getPorts() {
        return ports;
    }

    public void setPorts(List<ProfilePortItem> ports) {
        this.ports = ports;
    }

    public List<String> getServices() {
        return services;
    }

    public void setServices(List<String> services) {
        this.services = services;
    }

}
