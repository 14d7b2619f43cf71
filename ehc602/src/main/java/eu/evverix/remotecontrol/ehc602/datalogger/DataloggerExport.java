/*
 * Builds a zip archive of data-logger CSV exports for a subclass to deliver. A subclass first sets
 * the export directory and optional dates, then calls export(). export() copies a readme from the
 * assets directory, writes the device table and every selected data table as CSV files into that
 * directory, and zips them into one archive. It then deletes the loose files and returns the
 * archive path. The no-argument constructor selects every data table known to DataloggerDb, while
 * the other uses the list it is given.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public abstract class DataloggerExport
{
    private static final String DATALOGGER_README_FILE = "readme.txt";
    protected ArrayList<DbTableData> m_tables;
    protected String m_dateFrom = null;
    protected String m_dateTo = null;
    protected String m_exportPath = null;

    public DataloggerExport()
    {
        m_tables = new ArrayList<DbTableData>();
        for (DbTableData item : DataloggerDb.get().getAllTableData()) {
            m_tables.add(item);
        }
    }

    public DataloggerExport(ArrayList<DbTableData> tables)
    {
        m_tables = tables;
    }

    protected void setDateFrom(String dateFrom)
    {
        m_dateFrom = dateFrom;
    }

    protected void setDateTo(String dateTo)
    {
        m_dateTo = dateTo;
    }

    protected void setExportPath(String exportPath)
    {
        m_exportPath = exportPath;
    }

    public abstract void exportCsv(String dateFrom, String dateTo) throws IOException, InterruptedException;

    public String export()
    {
        ArrayList<String> fileList = new ArrayList<>();

        try {
            copyFile(SystemPropertiesHelper.getDataloggerAssetsDir() + "/" + DATALOGGER_README_FILE, m_exportPath);
            // The readme is listed only if the copy worked. A failed copy, for example because a
            // readme is already there, is logged and the archive goes without it.
            fileList.add(DATALOGGER_README_FILE);
        } catch (IOException e) {
            Logger.logException(e);
        }

        DbTable devices = DataloggerDb.get().getTableDevices();
        // The device table is always written in full, whatever the dates.
        exportTable(devices, m_exportPath + "/" + devices.getName() + ".csv");
        fileList.add(devices.getName() + ".csv");

        for (DbTableData item : m_tables) {
            String fileName = m_exportPath + "/" + item.getName() + ".csv";
            // With no start date, all rows are exported even if an end date is set. A start
            // without an end uses queryDateFrom, and a start with an end uses queryDateInterval.
            if (m_dateFrom == null) {
                exportTable(item, fileName);
            } else if (m_dateTo == null) {
                exportTableFromDate(item, m_dateFrom, fileName);
            } else {
                exportTableDateInterval(item, m_dateFrom, m_dateTo, fileName);
            }
            fileList.add(item.getName() + ".csv");
        }

        String zipFile = compress(fileList);
        // Deletion runs whether or not compression worked, so when null is returned the CSV files
        // are gone as well.
        remove(fileList);

        return zipFile;
    }

    private void exportTable(DbTable table, String fileName)
    {
        DbRecord[] data = table.queryAll();
        exportToCsv(fileName, table, data);
    }

    private void exportTableFromDate(DbTableData table, String date, String fileName)
    {
        DbRecord[] data = table.queryDateFrom(date);
        exportToCsv(fileName, table, data);
    }

    private void exportTableDateInterval(DbTableData table, String dateFrom, String dateTo, String fileName)
    {
        DbRecord[] data = table.queryDateInterval(dateFrom, dateTo);
        exportToCsv(fileName, table, data);
    }

    private void exportToCsv(String fileName, DbTable t, DbRecord[] data)
    {
        // Writes one header row from getFieldNames, then one row per record in the order returned.
        // An IOException is logged and may leave a partial file behind.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
                CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT)) {

            String[] fieldNames = t.getFieldNames();
            for (String item : fieldNames) {
                csvPrinter.print(item);
            }

            csvPrinter.println();

            // Write all
            for (DbRecord d : data) {
                String[] fields = d.getFields();
                for (String item : fields) {
                    csvPrinter.print(item);
                }
                csvPrinter.println();
            }

        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    private String compress(ArrayList<String> fileList)
    {
        byte[] buffer = new byte[1024];
        // The archive is named dl_ plus a timestamp and sits in the export directory. Entries use
        // the bare file names, so the archive is flat.
        String zipFile = m_exportPath + File.separator
                + "dl_" + SysTime.getTimeStampFilename()
                + ".zip";
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            for (String file : fileList) {
                ZipEntry ze = new ZipEntry(file);
                // putNextEntry closes the previous entry, so a single closeEntry after the loop is
                // enough.
                zos.putNextEntry(ze);

                try (FileInputStream in = new FileInputStream(m_exportPath + File.separator + file)) {
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                }
            }

            zos.closeEntry();
        } catch (IOException e) {
            Logger.logException(e);
            // Any IOException, including one from a listed file that does not exist, makes the
            // method return null.
            zipFile = null;
        }
        return zipFile;
    }

    private void remove(ArrayList<String> fileList)
    {
        for (String item : fileList) {
            File f = new File(m_exportPath + File.separator + item);
            f.delete();
        }
    }

    protected void removeFile(String filePath) throws IOException
    {
        Files.delete(Paths.get(filePath));
    }

    protected void copyFile(String source, String target) throws IOException
    {
        Path sourcePath = Paths.get(source);
        Path fileName = sourcePath.getFileName();
        // target is a directory and the source's file name is kept, so copying /a/readme.txt to /x
        // gives /x/readme.txt. Without REPLACE_EXISTING, the copy throws if that file already
        // exists.
        Path targetPath = Paths.get(target + "/" + fileName.toString());

        Path newFilePath = Files.copy(sourcePath, targetPath);
        Logger.log("File copied: " + newFilePath);
    }
}
