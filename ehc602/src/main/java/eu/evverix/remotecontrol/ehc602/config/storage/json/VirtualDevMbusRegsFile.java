/*
 * Reads one model's register list from the factory config directory on every call, with no
 * caching. On any failure it logs the exception and returns null, so callers must handle null.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.File;
import java.util.List;

public class VirtualDevMbusRegsFile {

    private final static String VIRTUAL_DEV_PATH = SystemPropertiesHelper.getFactoryConfigDir();

    public static List<VirtualDevMbusReg> parseFile(String model) {
        List<VirtualDevMbusReg> list = null;

        try {
            // The model goes into the file name unchanged, e.g. "abc" → regs_abc.json; a null
            // model becomes regs_null.json.
            File file = new File(VIRTUAL_DEV_PATH + "/regs_" + model + ".json");
            ObjectMapper mapper = new ObjectMapper();
            list = mapper.readValue(file, new TypeReference<List<VirtualDevMbusReg>>(){});
            Logger.log("M-Bus custom registers file for model " + model + " successfully loaded");
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        return list;
    }
}
