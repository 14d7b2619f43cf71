/*
 * Lists the names of regular files in the FTP directory given by SystemPropertiesHelper whose
 * names match dl_.*\.zip, logging each file it finds.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FtpHelper
{
    /**
     * Returns bare file names, not paths, so callers must resolve them against the same directory.
     * The order follows listFiles, which is unspecified.
     */
    public static List<String> getDataloggerFiles()
    {
        final String pattern = "dl_.*\\.zip";
        File ftpDir = new File(SystemPropertiesHelper.getFtpDir());

        Logger.log("Searching DL files in: " + ftpDir.getAbsolutePath());

        List<String> dataLoggersFiles = new ArrayList<>();

        // listFiles returns null when the directory is missing or unreadable, in which case an
        // empty list is returned.
        File[] files = ftpDir.listFiles();
        if (files == null)
        {
            return dataLoggersFiles;
        }
        for (File file : files)
        {
            // Subdirectories are skipped even if their names match.
            if (file.isFile())
            {
                Logger.log("Found file: " + file.getName());

                // matches needs the whole name to fit and is case-sensitive: dl_01.zip passes,
                // while old_dl_01.zip, dl_01.zip.bak and DL_01.ZIP do not.
                if (file.getName().matches(pattern))
                {
                    Logger.log("File: " + file.getName() + " match pattern <" + pattern + ">");                    
                    dataLoggersFiles.add(file.getName());
                }
            }
        }

        return dataLoggersFiles;
    }
}
