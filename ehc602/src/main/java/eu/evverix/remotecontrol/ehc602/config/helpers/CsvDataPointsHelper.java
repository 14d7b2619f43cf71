/*
 * Builds a timestamped zip in the config directory holding one CSV file per virtual device that
 * has data points, and returns the zip's full path. Each CSV is written through the static
 * CsvFileGenerator calls (init, one add per data point, close), added to the zip, then deleted
 * from disk. The code closes each CSV before the next device's init, so only one file is open at a
 * time.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.comm.MonitoringManager;
import eu.evverix.remotecontrol.ehc602.config.storage.json.VirtualDevModel;
import eu.evverix.remotecontrol.ehc602.devices.CsvFileGenerator;
import eu.evverix.remotecontrol.ehc602.devices.DataPoint;
import eu.evverix.remotecontrol.ehc602.devices.VirtualDevice;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;
import eu.evverix.remotecontrol.ehc602.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * This class creates the zip file containing with all current data point values
 * saved in csv files. Only virtual devices are put in the zip
 *
 */
public class CsvDataPointsHelper {
    /**
     * Creates the zip file with all csv files
     * @return Full path name of zip file
     * @throws IOException Exception thrown when error occurred
     */
    public static String createZip() throws IOException {
        ZipUtils zipUtils = new ZipUtils();
        String zipFile = SystemPropertiesHelper.getConfigDir() + File.separator + "wg_virtual_device_" +
                SysTime.getTimeStampFilename() + ".zip";
        zipUtils.createZip(zipFile);

        List<VirtualDevice> virtDevices = MonitoringManager.get().getVirtualDevices();
        Logger.log("Number of virtual devices: " + virtDevices.size());

        for(VirtualDevice dev : virtDevices) {
            Logger.log("Processing virtual device: " + dev.getDescription() + " model: " + dev.getModel());
            List<DataPoint> currDevDP = dev.getDataPoints();
            // Devices without data points get no CSV and no zip entry; if none qualify, the zip is
            // still closed and returned, with no entries.
            if(currDevDP.size() > 0) {
                String modelDescr = "NA";
                VirtualDevModel device = VirtualDevConfigurationHelper.getModel(dev.getModel());
                // A null model lookup keeps the model part of the name as "NA".
                if(device != null)
                    modelDescr = device.getDescription();

                // For example, description "Room 1/A", model "NA" and address 5 give
                // "Room_1_A-NA-5.csv".
                String fileName = composeFileName(dev.getVirtualAddress(),
                        dev.getDescription(),  modelDescr);
                Logger.log("File name: " + fileName);
                CsvFileGenerator.init(SystemPropertiesHelper.getConfigDir() + File.separator + fileName);
                for(DataPoint dp : currDevDP) {
                    Logger.log("Add data point: " + dp.getName() + " / " + dp.getDescr());
                    CsvFileGenerator.add(dp);
                }
                CsvFileGenerator.close();
                // The file is added by directory and name, so it is deleted only after it has been
                // added.
                zipUtils.addFile(SystemPropertiesHelper.getConfigDir(), fileName);

                File csvFile = new File(SystemPropertiesHelper.getConfigDir() + File.separator + fileName);
                csvFile.delete();
            }
        }

        zipUtils.closeZip();

        return zipFile;
    }

    private static String composeFileName(int virtualVddress, String userDescr, String productDescr) {
        return replaceSpaces(userDescr) +  "-" + replaceSpaces(productDescr) + "-" + virtualVddress + ".csv";
    }

    /**
     * Only spaces and slashes become underscores; any other character passes through unchanged.
     */
    private static String replaceSpaces(String str) {
        str = str.replace(' ', '_');
        str = str.replace('/', '_');

        return str;
    }
}
