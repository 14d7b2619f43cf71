/*
 * Process-wide holder that collects export settings across calls, namely the output kind, the date
 * interval and the chosen tables, then runs one export with them. Only OUTPUT_FTP creates an
 * exporter; any other value is logged at level 3 and nothing is exported. The settings persist
 * between exports until reset() clears them.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;
import java.util.ArrayList;

public class DataloggerExportManager
{
    public static final int OUTPUT_NONE = 0;
    public static final int OUTPUT_FTP = 1;
    public static final int OUTPUT_USB = 2;

    private static DataloggerExportManager m_instance = null;

    private int m_output = OUTPUT_NONE;
    private String m_dateFrom = null;
    private String m_dateTo = null;
    private ArrayList<DbTableData> m_tables = new ArrayList<>();

    public static DataloggerExportManager get()
    {
        // Singleton pattern
        if (m_instance == null) {
            m_instance = new DataloggerExportManager();
        }
        return m_instance;
    }

    public void reset()
    {
        m_output = OUTPUT_NONE;
        m_dateFrom = null;
        m_dateTo = null;
        m_tables.clear();
    }

    public void setOutput(int output)
    {
        m_output = output;
    }

    public void setInterval(String dateFrom, String dateTo)
    {
        m_dateFrom = dateFrom;
        m_dateTo = dateTo;
    }

    public void addAllTables()
    {
        // Appends without checking for duplicates, so calling this twice, or after addTable, lists
        // the same table more than once.
        for (DbTableData item : DataloggerDb.get().getAllTableData()) {
            m_tables.add(item);
        }
    }

    public void addTable(int tableId)
    {
        // Unknown ids are dropped silently.
        DbTableData table = DataloggerDb.get().getTableData(tableId);
        if (table != null) {
            m_tables.add(table);
        }
    }

    public void export() throws IOException, InterruptedException
    {
        DataloggerExport export = null;

        switch (m_output) {
            // The exporter gets this list itself. An empty list still produces an archive with the
            // readme and the device table.
            case OUTPUT_FTP:    export = new DataloggerExportForFtp(m_tables); break;

            default:
                Logger.log("Invalid output mode", 3);
                break;
        }

        if (export != null) {
            export.exportCsv(m_dateFrom, m_dateTo);
        }
    }
}
