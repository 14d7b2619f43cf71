/*
 * Exports into the configured export directory, then copies the resulting zip into the FTP
 * directory under the same name and deletes the original; nothing is copied when export returns
 * null.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;

import java.io.IOException;
import java.util.ArrayList;

public class DataloggerExportForFtp extends DataloggerExport
{
    public DataloggerExportForFtp()
    {
        super();
    }

    public DataloggerExportForFtp(ArrayList<DbTableData> tables)
    {
        super(tables);
    }

    @Override
    public void exportCsv(String dateFrom, String dateTo) throws IOException, InterruptedException
    {
        // Null dates are skipped, so a value set earlier on this object stays in effect.
        if (dateFrom != null) {
            setDateFrom(dateFrom);
        }
        if (dateTo != null) {
            setDateTo(dateTo);
        }

        setExportPath(SystemPropertiesHelper.getExportDir());

        String fileName = export();
        if (fileName != null) {
            copyFile(fileName, SystemPropertiesHelper.getFtpDir());
            removeFile(fileName);
        }
    }
}
