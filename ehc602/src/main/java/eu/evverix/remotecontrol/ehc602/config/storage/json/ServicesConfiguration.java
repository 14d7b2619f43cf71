/*
 * Keeps the site's services.json settings (a port list, a port-forwarding list and a per-service
 * section) behind one lazily created instance returned by get(). The first get() reads the file
 * and ignores unknown keys. If any exception occurs there, a built-in default set is used instead,
 * marked initialized and saved. Each setter is synchronized, assigns its value and then calls the
 * inherited save(). patch() is separate from get(): for "v1" and "v2" it rebuilds the file from
 * its old JSON tree and saves it, without touching the cached instance.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ServicesConfiguration extends GenericConfigurationFile {

    @JsonIgnore
    private final static String SERVICES_FILE_NAME = SystemPropertiesHelper.getSiteConfigDir() + "/services.json";
    @JsonIgnore
    private static ServicesConfiguration m_instance = null;

    /**
     * Jackson fills these through the public setters, so each setter's save() also runs while the
     * file is being parsed, before setInitialized() is called.
     */
    protected List<PortItem> ports;
    protected List<PortForwardingItem> portForwarding;
    protected ServicesSection services;

    /**
     * Returns the stored list itself; adding to or removing from it does not call save(), only the
     * setter does.
     */
    public synchronized List<PortItem> getPorts() {
        return ports;
    }

    public synchronized void setPorts(List<PortItem> ports) {
        this.ports = ports;
        save();
    }

    public synchronized List<PortForwardingItem> getPortForwarding() {
        return portForwarding;
    }

    public synchronized void setPortForwarding(List<PortForwardingItem> portForwarding) {
        this.portForwarding = portForwarding;
        save();
    }

    public synchronized ServicesSection getServices() {
        return services;
    }

    public synchronized void setServices(ServicesSection services) {
        this.services = services;
        save();
    }

    /**
     * Parses once and caches the result, so later calls return the same object even if the file
     * changes on disk; after a failed parse the cache holds the default set.
     */
    public static ServicesConfiguration get() {
        if (m_instance == null) {
            m_instance = parseConfigurationFile();
        }
        return m_instance;
    }

    /**
     * Only "v1" and "v2" trigger the rebuild, so "v3", for example, does nothing; a null version
     * throws NullPointerException.
     */
    public static void patch(String version) {
        if (version.equals("v1") || version.equals("v2")) {
            patchV1_V2();
        }
    }


    /**
     * Builds a bare instance rather than using create(), so only what is copied or set below ends
     * up in it. A missing ports, ylc or modbusTransparent node just leaves that field null. A
     * missing portForwarding, services or cbusTransparent node, or any of cbusTransparent's four
     * keys, throws NullPointerException, which the IOException handler does not catch.
     */
    private static void patchV1_V2() {
        File file;
        ObjectMapper mapper;
        try {
            file = new File(SERVICES_FILE_NAME);
            ServicesConfiguration service = new ServicesConfiguration();

            mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(file);
            service.ports = mapper.convertValue(rootNode.get("ports"), new TypeReference<List<PortItem>>(){});
            service.portForwarding = mapper.convertValue(rootNode.get("portForwarding"), new TypeReference<List<PortForwardingItem>>(){});

            // set udp option for BACnet ports
            for (PortForwardingItem item : service.portForwarding) {
                // Each forwarding entry needs a non-null service and from; only the protocol of
                // "bacnet_transparent" entries changes, and their IP port is kept.
                if (item.service.equals("bacnet_transparent")) {
                    item.from.IPProtocol = "udp";
                }
            }

            // A plain ServicesSection rather than ServicesSection.create(), so no defaults leak
            // in; each field is taken from the old file or set to fixed values below.
            service.services = new ServicesSection();
            JsonNode servicesRoot = rootNode.get("services");

            // add YLC parameters from old file
            JsonNode ylcRoot = servicesRoot.get("ylc");
            service.services.ylc = mapper.convertValue(ylcRoot, ServiceYLCItem.class);


            // set new bacnet route for the first and second RS485 ports
            service.services.bacnetTransparent = new ArrayList<ServiceBacnetTransparentItem>();
            // The same rs485_1→agent1 and rs485_2→agent2 pair that ServicesSection.create() uses;
            // the old file's bacnetTransparent content is never read.
            service.services.bacnetTransparent.add(ServiceBacnetTransparentItem.create("rs485_1", "agent1"));
            service.services.bacnetTransparent.add(ServiceBacnetTransparentItem.create("rs485_2", "agent2"));

            // add Modbus parameters from old file
            service.services.modbusTransparent = mapper.convertValue(servicesRoot.get("modbusTransparent"), new TypeReference<List<ServiceModbusTransparentItem>>(){});

            // add CBus parameters from old file
            JsonNode cbusRoot = servicesRoot.get("cbusTransparent");
            // Rebuilt from four keys instead of converted whole, so only baudrate, parity, bits
            // and stopBits carry over; asInt() yields 0 for a value it cannot read as a number.
            service.services.cbusTransparent = ServiceCbusTransparentItem.create(
                    cbusRoot.get("baudrate").asInt(),
                    cbusRoot.get("parity").asText(),
                    cbusRoot.get("bits").asInt(),
                    cbusRoot.get("stopBits").asText());

            service.setInitialized();
            service.save();
        } catch (IOException e) {
            // Reached when readTree or a later step throws IOException; the trace is printed and
            // the method returns normally.
            e.printStackTrace();
        }
    }


    protected ServicesConfiguration() {
        super(SERVICES_FILE_NAME);
    }

    private static ServicesConfiguration parseConfigurationFile() {
        ServicesConfiguration service = null;

        try {
            File siteConfigFile = new File(SERVICES_FILE_NAME);
            // Unknown keys are ignored, so a file with extra fields still loads instead of falling
            // back to the defaults.
            ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            service = mapper.readValue(siteConfigFile, ServicesConfiguration.class );
            service.setInitialized();
        } catch (Exception ex) {
            service = ServicesConfiguration.createDefaultConfiguration();
            service.setInitialized();
            service.save();
        }

        return service;
    }

    /**
     * Builds 4 ports, each with "undefined" as its second value, and 15 forwarding entries: 2 YLC,
     * 2 Modbus, 4 virtual device, 2 BACnet, 1 CBus and 4 undefined; nothing is saved here.
     */
    private static ServicesConfiguration createDefaultConfiguration() {
        ServicesConfiguration service = ServicesConfiguration.create();

        // create default ports list
        service.addPort(new PortItem("rs485_1", "undefined"));
        service.addPort(new PortItem("rs485_2", "undefined"));
        service.addPort(new PortItem("mbus", "undefined"));
        service.addPort(new PortItem("cbus", "undefined"));

        // create default port forwarding list
        service.addPortForwarding(createDefaultYLCPortForwarding("rs485_1"));
        service.addPortForwarding(createDefaultYLCPortForwarding("rs485_2"));
        service.addPortForwarding(createDefaultModbusPortForwarding("rs485_1"));
        service.addPortForwarding(createDefaultModbusPortForwarding("rs485_2"));
        service.addPortForwarding(createDefaultVirtualDevicePortForwarding("rs485_1"));
        service.addPortForwarding(createDefaultVirtualDevicePortForwarding("rs485_2"));
        service.addPortForwarding(createDefaultVirtualDevicePortForwarding("mbus"));
        service.addPortForwarding(createDefaultVirtualDevicePortForwarding("cbus"));
        service.addPortForwarding(createDefaultBacnetPortForwarding("rs485_1"));
        service.addPortForwarding(createDefaultBacnetPortForwarding("rs485_2"));
        service.addPortForwarding(createDefaultCBusPortForwarding("cbus"));
        service.addPortForwarding(createUndefinedPortForwarding("rs485_1"));
        service.addPortForwarding(createUndefinedPortForwarding("rs485_2"));
        service.addPortForwarding(createUndefinedPortForwarding("mbus"));
        service.addPortForwarding(createUndefinedPortForwarding("cbus"));


        return service;

    }

    /**
     * Appends without save(); it needs the list made by create(), otherwise it throws
     * NullPointerException.
     */
    @JsonIgnore
    private void addPort(PortItem port) {
        this.ports.add(port);
    }

    @JsonIgnore
    private void addPortForwarding(PortForwardingItem port) {
        this.portForwarding.add(port);
    }

    /**
     * Creates the empty lists that addPort and addPortForwarding append to, plus the default
     * services section.
     */
    private static ServicesConfiguration create() {
        ServicesConfiguration service = new ServicesConfiguration();
        service.ports = new ArrayList<PortItem>();
        service.services = ServicesSection.create();
        service.portForwarding = new ArrayList<PortForwardingItem>();
        return service;
    }

    /**
     * The id is "ylc_" plus the port, e.g. "rs485_2" → "ylc_rs485_2"; the source port is "all"
     * with TCP IP port 1470, and the target is the given port name.
     */
    private static PortForwardingItem createDefaultYLCPortForwarding(String portName) {
        PortForwardingItem portForwarding = new PortForwardingItem("ylc_" + portName);

        portForwarding.setService("ylc");

        PortForwardingFromItem from = new PortForwardingFromItem();
        from.setPort("all");
        from.setIPPort(1470);
        from.setIPProtocol("tcp");

        PortForwardingToItem to = new PortForwardingToItem();
        to.setPort(portName);

        portForwarding.setFrom(from);
        portForwarding.setTo(to);

        return portForwarding;
    }

    /**
     * Same shape as the YLC entry but with service "modbus_transparent" and IP port 1472, e.g. id
     * "modbus_transparent_rs485_1".
     */
    private static PortForwardingItem createDefaultModbusPortForwarding(String portName) {
        PortForwardingItem portForwarding = new PortForwardingItem("modbus_transparent_"+portName);

        portForwarding.setService("modbus_transparent");

        PortForwardingFromItem from = new PortForwardingFromItem();
        from.setPort("all");
        from.setIPPort(1472);
        from.setIPProtocol("tcp");

        PortForwardingToItem to = new PortForwardingToItem();
        to.setPort(portName);

        portForwarding.setFrom(from);
        portForwarding.setTo(to);

        return portForwarding;
    }

    /**
     * Service "virtual_device" on TCP IP port 1471; it is built for all four ports, so ids run
     * from "virtual_device_rs485_1" to "virtual_device_cbus".
     */
    private static PortForwardingItem createDefaultVirtualDevicePortForwarding(String portName) {
        PortForwardingItem portForwarding = new PortForwardingItem("virtual_device_"+portName);

        portForwarding.setService("virtual_device");

        PortForwardingFromItem from = new PortForwardingFromItem();
        from.setPort("all");
        from.setIPPort(1471);
        from.setIPProtocol("tcp");

        PortForwardingToItem to = new PortForwardingToItem();
        to.setPort(portName);

        portForwarding.setFrom(from);
        portForwarding.setTo(to);

        return portForwarding;
    }

    /**
     * The only builder that uses UDP. "rs485_1" gets IP port 47809 and any other name gets 47810,
     * so "rs485_2" → 47810, and a third port name would also get 47810.
     */
    private static PortForwardingItem createDefaultBacnetPortForwarding(String portName) {
        PortForwardingItem portForwarding = new PortForwardingItem("bacnet_transparent_"+portName);

        portForwarding.setService("bacnet_transparent");

        PortForwardingFromItem from = new PortForwardingFromItem();
        from.setPort("all");
        if (portName.equals("rs485_1")) {
            from.setIPPort(47809);
        } else {
            from.setIPPort(47810);
        }
        from.setIPProtocol("udp");

        PortForwardingToItem to = new PortForwardingToItem();
        to.setPort(portName);

        portForwarding.setFrom(from);
        portForwarding.setTo(to);

        return portForwarding;
    }

    /**
     * Service "cbus_transparent" on TCP IP port 10001; it is called only with "cbus", which gives
     * id "cbus_transparent_cbus".
     */
    private static PortForwardingItem createDefaultCBusPortForwarding(String portName) {
        PortForwardingItem portForwarding = new PortForwardingItem("cbus_transparent_"+portName);

        portForwarding.setService("cbus_transparent");

        PortForwardingFromItem from = new PortForwardingFromItem();
        from.setPort("all");
        from.setIPPort(10001);
        from.setIPProtocol("tcp");

        PortForwardingToItem to = new PortForwardingToItem();
        to.setPort(portName);

        portForwarding.setFrom(from);
        portForwarding.setTo(to);

        return portForwarding;
    }

    /**
     * Placeholder entry for a port, with service "undefined" and IP port 0 over TCP, e.g. id
     * "undefined_mbus".
     */
    private static PortForwardingItem createUndefinedPortForwarding(String portName) {
        PortForwardingItem portForwarding = new PortForwardingItem("undefined_"+portName);

        portForwarding.setService("undefined");

        PortForwardingFromItem from = new PortForwardingFromItem();
        from.setPort("all");
        from.setIPPort(0);
        from.setIPProtocol("tcp");

        PortForwardingToItem to = new PortForwardingToItem();
        to.setPort(portName);

        portForwarding.setFrom(from);
        portForwarding.setTo(to);

        return portForwarding;
    }
}
