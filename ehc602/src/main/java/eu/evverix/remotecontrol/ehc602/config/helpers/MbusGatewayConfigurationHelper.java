/*
 * Keeps M-Bus gateways and their heat meters in the virtual device configuration. For the cdpv1
 * and cdpv2 models it parses an uploaded CSV file through ResiDevice, registers a heat meter for
 * each parsed meter and saves each meter's point layout with MeterProperties. For cmc42x it
 * creates a requested number of numbered meters without a file. Heat meters take virtual addresses
 * found from a shared static search start, with at most 40 "hmr" devices in total. Removal drops
 * the attached meters and the uploaded file, or a single meter's properties file.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.config.storage.MeterProperties;
import eu.evverix.remotecontrol.ehc602.config.storage.json.HmrItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.MbusGtwItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.MonitoringItem;
import eu.evverix.remotecontrol.ehc602.devices.mbusGtw.resiCsv.ResiDevice;
import eu.evverix.remotecontrol.ehc602.devices.mbusGtw.resiCsv.ResiMeter;
import eu.evverix.remotecontrol.ehc602.devices.mbusGtw.resiCsv.ResiPoint;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class MbusGatewayConfigurationHelper {
    
    /**
     * Start of the next free-address search; it begins at 60 and then holds the address last
     * assigned, shared by every caller in the process.
     */
    private static int m_metersVirtualAddress = 60;

    private static final String FILENAME_TEMPLATE = "mbusgtw_s_%d_b_%d.csv";

    /**
     * For example, station 3 and bus 1 give "mbusgtw_s_3_b_1.csv".
     */
    public static String composeFileName(int station, int bus) {
        return String.format(FILENAME_TEMPLATE, station, bus);
    }

    private static File resolveUploadFile(String uploadDir, String filename) throws IOException {
        File baseDir = new File(uploadDir + "/").getCanonicalFile();
        File file = new File(uploadDir + "/" + filename).getCanonicalFile();
        // Both paths are made canonical so ".." parts and links are resolved first; a name such as
        // "../x.csv" lands outside the directory and is rejected, as is a name that resolves to
        // the directory itself.
        if (file.equals(baseDir) || !file.toPath().startsWith(baseDir.toPath())) {
            throw new IOException("Invalid configuration file name: " + filename);
        }
        return file;
    }

    /**
     * Reads the uploaded CDP configuration file and creates a heat meter for each meter it describes.
     * A failure is logged and handed on to the caller.
     */
    public static List<MonitoringItem> addMbusGateway(MbusGtwItem item, String filename) throws Exception {
        List<MonitoringItem> heatMeters = new ArrayList<MonitoringItem>();
        String model = item.getModel();
        // Other models return an empty list and change no configuration.
        if (model.equals("cdpv2") || model.equals("cdpv1")) {
            try {
                String uploadDir = SystemPropertiesHelper.getUploadConfigDir();
                String filenamePath = resolveUploadFile(uploadDir, filename).getPath();
                ResiDevice resiDevice = new ResiDevice(model, item.getAddress(), filenamePath);
                resiDevice.parse();
                List<ResiMeter> meters = resiDevice.getMeters();
                for (ResiMeter meter : meters) {
                    // Returns null when the meter limit is reached or no address is free; that
                    // meter is left out of the result, but its properties are still saved below.
                    MonitoringItem heatMeter = MbusGatewayConfigurationHelper.addHeatMeter(false, "ief276", meter.getAddress(), item.getId(), meter.getDescription());
                    if (heatMeter != null) {
                        heatMeters.add(heatMeter);
                    }
                    Iterator<ResiPoint> points = meter.getPoints();
                    // The device this gateway is connected to; its address, with the gateway and
                    // meter addresses, keys the properties that removeHeatMeter later deletes.
                    MonitoringItem cdp = VirtualDevConfigurationHelper.getDevice(item.getConnection());
                    MeterProperties meterProperties = new MeterProperties(item.getAddress(), cdp.getAddress(), meter.getAddress());
                    // Each point takes the next register slot, so three points fill slots 0 to 2
                    // and set the register count to 3.
                    int index = 0;
                    while (points.hasNext()) {
                        ResiPoint point = (ResiPoint) points.next();
                        meterProperties.setAddress(index, point.getAddress());
                        meterProperties.setMeasure(index, point.getMeasure());
                        meterProperties.setDataType(index, point.getDataType());
                        meterProperties.setUom(index, point.getUoM());
                        meterProperties.setMbusId(index, point.getId());
                        index++;
                    }
                    meterProperties.setNumRegisters(index);
                    meterProperties.save();
                }
                // Counts every parsed meter, including any that got no heat meter.
                item.setNumMeters(meters.size());
                item.setFilename(filename);
                VirtualDevConfigurationHelper.updateDevice(item);
            } catch (Exception e) {
                Logger.logException(e);
                // Logged here, then rethrown so the caller still sees the failure.
                throw e;
            }
        }
        return heatMeters;
    }
    
    /**
     * Meters get physical addresses 0 to numMeters-1, and descriptions are numbered from 1. An
     * unknown gateway or any model other than cmc42x gives an empty list.
     */
    public static List<MonitoringItem> addMbusGateway(UUID mbusGtwUuid, int numMeters) {
        List<MonitoringItem> heatMeters = new ArrayList<MonitoringItem>();
        MonitoringItem mbusGtw = VirtualDevConfigurationHelper.getDevice(mbusGtwUuid);
        if (mbusGtw != null) {
            String model = mbusGtw.getModel();
            if (model.equals("cmc42x")) {
                MbusGtwItem item = new MbusGtwItem(mbusGtw);
                for (int i=0; i<numMeters; i++) {
                    MonitoringItem heatMeter = MbusGatewayConfigurationHelper.addHeatMeter(false, "cmcmeter", i, item.getId(), Messages.getDynamicString("HMR.CMCMeterDescr", (i+1)));
                    if (heatMeter != null) {
                        heatMeters.add(heatMeter);
                    }
                }
                item.setNumMeters(numMeters);
                // The stored filename is cleared because this model has no uploaded file.
                item.setFilename("");
                VirtualDevConfigurationHelper.updateDevice(item);
            }
        }
        return heatMeters;
    }
    
    /**
     * Removes the meters attached to the gateway and deletes its uploaded configuration file.
     */
    public static boolean removeCDP(MonitoringItem mbusGtw) {
        if (mbusGtw != null) {
            // Only the "mbusgtw" category is handled; true is returned even if the file cannot be
            // deleted.
            if (mbusGtw.getCategory().equals("mbusgtw")) {
                Logger.log("Remove MBus Gateway id = "+mbusGtw.getId());
                List<MonitoringItem> meters = VirtualDevConfigurationHelper.getDevices("hmr");
                Logger.log("Searching meters (num meters = "+meters.size());
                for (MonitoringItem meter : meters) {
                    Logger.log("Checking meter: "+meter.getId());
                    // A meter belongs to this gateway when its connection equals the gateway's id.
                    if (meter.getConnection().equals(mbusGtw.getId())) {
                        Logger.log("Found meter: "+meter.getId());
                        VirtualDevConfigurationHelper.removeDevice(meter.getId());
                    }
                }
                Logger.log("Remove CDP device");
                MbusGtwItem mbusGtwItem = new MbusGtwItem(mbusGtw);
                String filename = mbusGtwItem.getFilename();
                String uploadDir = SystemPropertiesHelper.getUploadConfigDir();
                String filenamePath = uploadDir+"/"+filename;
                try {
                    // The stored name is checked against the upload directory again before
                    // deletion; a rejected name is logged at level 3 like a failed delete.
                    File file = resolveUploadFile(uploadDir, filename);
                    boolean res = file.delete();
                    if (res) {
                        Logger.log("File "+filenamePath+" deleted = "+res);
                    } else {
                        Logger.log("Error deleting file: "+filenamePath, 3);
                    }
                } catch (IOException e) {
                    Logger.log("Error deleting file: "+filenamePath, 3);
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Only CDP models have saved properties to delete; the result is true for every meter whose
     * connection can be looked up.
     */
    public static boolean removeHeatMeter(MonitoringItem heatMeter) {
        MonitoringItem mbusGtw = VirtualDevConfigurationHelper.getDevice(heatMeter.getConnection());
        if (mbusGtw != null) {
            String model = mbusGtw.getModel();
            if (model.equals("cdpv2") || model.equals("cdpv1")) {
                Logger.log("Remove meter id = "+heatMeter.getId());
                MonitoringItem cdp = VirtualDevConfigurationHelper.getDevice(mbusGtw.getConnection());
                // Built from the same three addresses used when the properties were saved, so it
                // refers to the same stored file.
                MeterProperties meterProperties = new MeterProperties(mbusGtw.getAddress(), cdp.getAddress(), heatMeter.getAddress());
                meterProperties.deleteFile();
            }
        }
        return true;
    }
    
    /**
     * Creates a heat meter on the first free virtual address, up to 40 meters.
     */
    public static MonitoringItem addHeatMeter(boolean volatileMemory, String physMeterType, int physAddress, UUID connection, String description) {
        MonitoringItem device = null;
        List<MonitoringItem> meters = VirtualDevConfigurationHelper.getDevices("hmr");
        // The limit counts all "hmr" devices, not just those of one gateway; at 40 or more, null
        // is returned.
        if (meters.size() < 40) {
            m_metersVirtualAddress = VirtualDevConfigurationHelper.findFirstFreeVirtualAddress(m_metersVirtualAddress);
            if (m_metersVirtualAddress != -1) {
                // The meter is created on the found virtual address with "mbus" as its link type
                // and the gateway as its connection, then added to the configuration.
                device = HmrItem.create(m_metersVirtualAddress, false, physMeterType, physAddress, "mbus", connection, description);
                VirtualDevConfigurationHelper.addDevice(device);
            }
        }
        return device;
    }
}
