/*
 * Reads and writes the per-service settings held in ServicesConfiguration: the YLC and Cbus
 * entries are single objects, while Modbus and BACnet transparent entries are lists keyed by port
 * name. Writers modify the section, store it back and reload services. BACnet agent configuration
 * itself is kept by BacnetConfigurationHelper, chosen by the agent that a port's entry names.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.comm.Services;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ServiceBacnetTransparentItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ServiceCbusTransparentItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ServiceModbusTransparentItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ServiceYLCItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ServicesConfiguration;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ServicesSection;

import java.util.List;

public class ServiceConfigurationHelper {

    public static ServiceYLCItem getYLCService() {
        ServicesSection sections = ServicesConfiguration.get().getServices();
        return sections.getYlc();
    }

    /**
     * Stores the section with the new YLC entry and reloads services so it takes effect.
     */
    public static void putYLCService(ServiceYLCItem ylcItem) {
        ServicesSection sections = ServicesConfiguration.get().getServices();
        sections.setYlc(ylcItem);
        ServicesConfiguration.get().setServices(sections);
        Services.get().reload();
    }

    /**
     * Returns the first Modbus transparent entry for the port, or null.
     */
    public static ServiceModbusTransparentItem getModbusTransparentService(String port) {
        List<ServiceModbusTransparentItem> serviceModbusTransparentItems = ServicesConfiguration.get().getServices().getModbusTransparent();
        for ( ServiceModbusTransparentItem item : serviceModbusTransparentItems ){
            if(item.getPort().equals(port))
                return item;
        }
        return null;
    }

    /**
     * Replaces only the first entry for the port; a port with no entry is ignored and no reload
     * happens.
     */
    public static void putModbusTransparentService(String port, ServiceModbusTransparentItem modbusTransparentItem) {
        ServicesSection sections = ServicesConfiguration.get().getServices();

        List<ServiceModbusTransparentItem> serviceModbusTransparentItems = sections.getModbusTransparent();
        for ( int i=0; i < serviceModbusTransparentItems.size(); i++ ){
            if (serviceModbusTransparentItems.get(i).getPort().equals(port)) {
                serviceModbusTransparentItems.set(i, modbusTransparentItem);
                ServicesConfiguration.get().setServices(sections);
                Services.get().reload();
                break;
            }
        }
    }

    public static ServiceCbusTransparentItem getCbusTransparentService() {
        return ServicesConfiguration.get().getServices().getCbusTransparent();
    }

    /**
     * Replaces the single Cbus entry outright, with no per-port matching.
     */
    public static void putCbusTransparentService(ServiceCbusTransparentItem transparentItem) {
        ServicesSection sections = ServicesConfiguration.get().getServices();

        sections.setCbusTransparent(transparentItem);
        ServicesConfiguration.get().setServices(sections);
        Services.get().reload();
    }

    /**
     * Pairs the two rs485 ports: rs485_1 maps to rs485_2, and any other name, rs485_2 included,
     * maps to rs485_1.
     */
    public static String getBacnetCompanionPort(String port) {
        if (port.equals("rs485_1"))
            return "rs485_2";
        else
            return "rs485_1";
    }

    /**
     * Pairs the agent ids the same way: 1 gives 2 and any other value gives 1.
     */
    public static int getBacnetCompanionAgentId(int agent) {
        if (agent == 1) {
            return 2;
        }
        return 1;
    }

    public static ServiceBacnetTransparentItem getBacnetTransparentService(String port) {
        List<ServiceBacnetTransparentItem> serviceBacnetTransparentItems = ServicesConfiguration.get().getServices().getBacnetTransparent();
        for ( ServiceBacnetTransparentItem item : serviceBacnetTransparentItems ){
            if(item.getPort().equals(port))
                return item;
        }
        return null;
    }

    /**
     * Agent agent2 selects agent 2 and any other value agent 1; a port without a BACnet entry
     * gives the empty JSON object {}.
     */
    public static String getBacnetTransparentServiceConfiguration(String port) {
        ServiceBacnetTransparentItem item = getBacnetTransparentService(port);
        if (item != null) {
            int bacnetAgent = 1;
            if (item.getAgent().equals("agent2"))
                bacnetAgent = 2;
            return BacnetConfigurationHelper.getConfiguration(bacnetAgent);
        }
        return "{}";
    }

    /**
     * Returns the port's bbmd default; a null value is filled with enabled and stored, without a
     * services reload. A port with no entry also gives enabled, but nothing is stored.
     */
    public static String getBacnetBbmdConfigurationEnabled(String port) {
        ServicesSection services = ServicesConfiguration.get().getServices();
        List<ServiceBacnetTransparentItem> serviceBacnetTransparentItems = services.getBacnetTransparent();
        for ( ServiceBacnetTransparentItem item : serviceBacnetTransparentItems ){
            if(item.getPort().equals(port)) {
                String enabled = item.getBbmdDefault();
                if (enabled == null) {
                    enabled = "enabled";
                    item.setBbmdDefault(enabled);
                    ServicesConfiguration.get().setServices(services);
                }
                return enabled;
            }
        }
        return "enabled";
    }

    /**
     * Writes the configuration to the agent named by the port's entry and reloads services;
     * ServicesConfiguration is not touched, and a port without an entry changes nothing.
     */
    public static void putBacnetTransparentService(String port, String configuration) {
        List<ServiceBacnetTransparentItem> serviceBacnetTransparentItems = ServicesConfiguration.get().getServices().getBacnetTransparent();
        for ( ServiceBacnetTransparentItem item : serviceBacnetTransparentItems ){
            if(item.getPort().equals(port)) {
                int bacnetAgent = 1;
                if (item.getAgent().equals("agent2"))
                    bacnetAgent = 2;
                BacnetConfigurationHelper.setConfiguration(bacnetAgent, configuration);
                Services.get().reload();
                break;
            }
        }
    }

    /**
     * Sets the bbmd default on the first entry for the port, stores and reloads; an unknown port
     * is ignored.
     */
    public static void putBacnetBbmdConfigurationEnabled(String port, String enabled) {
        ServicesSection services = ServicesConfiguration.get().getServices();
        List<ServiceBacnetTransparentItem> serviceBacnetTransparentItems = services.getBacnetTransparent();
        for ( ServiceBacnetTransparentItem item : serviceBacnetTransparentItems ){
            if(item.getPort().equals(port)) {
                item.setBbmdDefault(enabled);
                ServicesConfiguration.get().setServices(services);
                Services.get().reload();
                break;
            }
        }
    }

}
