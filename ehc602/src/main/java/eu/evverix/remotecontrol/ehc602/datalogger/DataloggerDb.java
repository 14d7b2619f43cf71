/*
 * Owns the data logger's single SQLite connection and the table objects built on it. init() loads
 * the SQLite JDBC driver, opens the database file named by the system properties and logs driver
 * and product details. It then creates the device table and the list of data tables, and m_ready
 * turns true only when all of that succeeds. Other classes fetch the tables through the accessors.
 * addDevice and addSensor turn devices and sensors into device-table rows, updating a row that
 * already exists and inserting it otherwise.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusProtocol;
import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.VirtualDevice;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.ResiHeatMeter;
import eu.evverix.remotecontrol.ehc602.devices.radio.COP868;
import eu.evverix.remotecontrol.ehc602.devices.radio.ESE00015;
import eu.evverix.remotecontrol.ehc602.devices.radio.ESE0C015;
import eu.evverix.remotecontrol.ehc602.devices.radio.PCP868;
import eu.evverix.remotecontrol.ehc602.devices.radio.STT868;
import eu.evverix.remotecontrol.ehc602.devices.radio.STU868;
import eu.evverix.remotecontrol.ehc602.devices.radio.Sensor;
import eu.evverix.remotecontrol.ehc602.devices.radio.SensorConcentrator;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

public class DataloggerDb
{
    private static DataloggerDb m_instance = null;
    private Connection m_dbConn = null;

    private DbTable m_tableDevices;
    private Vector<DbTableData> m_tables;
    /**
     * Stays false when the driver is missing or the connection fails, because those exceptions are
     * only logged; callers can check it through isReady().
     */
    private boolean m_ready = false;

    public static DataloggerDb get()
    {
        if (m_instance == null) {
            m_instance = new DataloggerDb();
        }
        return m_instance;
    }

    protected DataloggerDb()
    {
    }

    public void init()
    {
        try {
            Logger.log("Datalogger data base initialization...");
            Class.forName("org.sqlite.JDBC");
            m_dbConn = DriverManager.getConnection("jdbc:sqlite:" + SystemPropertiesHelper.getDataloggerDb());
            if (m_dbConn != null) {
                Logger.log("Connected to datalogger DB");

                DatabaseMetaData meta = m_dbConn.getMetaData();
                Logger.log("Driver name: " + meta.getDriverName());
                Logger.log("Driver version: " + meta.getDriverVersion());
                Logger.log("Product name: " + meta.getDatabaseProductName());
                Logger.log("Product version: " + meta.getDatabaseProductVersion());

                initTables();
                m_ready = true;
            }
        }
        catch (ClassNotFoundException e) {
            Logger.logException(e);
        }
        catch (SQLException e) {
            Logger.logException(e);
        }
    }

    public void close()
    {
        try {
            m_dbConn.close();
        } catch (SQLException e) {
            Logger.logException(e);
        }
    }

    public boolean isReady()
    {
        return m_ready;
    }

    public Connection getConnection()
    {
        return m_dbConn;
    }

    public DbTable getTableDevices()
    {
        return m_tableDevices;
    }

    /**
     * Needs a successful init(), since m_tables is only created in initTables. The array keeps the
     * order in which initTables added the tables.
     */
    public DbTableData[] getAllTableData()
    {
        DbTableData[] ret = new DbTableData[m_tables.size()];
        return m_tables.toArray(ret);
    }

    public DbTableData getTableData(int id)
    {
        // Linear search that returns the first table with the given id, or null when no table has
        // it.
        for (DbTableData table : m_tables) {
            if (table.getId() == id) {
                return table;
            }
        }
        return null;
    }

    private void initTables()
    {
        // The device table is kept apart from m_tables, so code that iterates the data tables
        // never sees it.
        m_tableDevices = new DbTableDevices(m_dbConn);

        m_tables = new Vector<>();
        m_tables.add(new DbTableDataEmr(m_dbConn));
        m_tables.add(new DbTableDataEmrMp(m_dbConn));
        m_tables.add(new DbTableDataSensor(m_dbConn));
        m_tables.add(new DbTableDataGsp(m_dbConn));
        m_tables.add(new DbTableDataHeatMeter(m_dbConn));
        m_tables.add(new DbTableDataExpModule(m_dbConn));
        m_tables.add(new DbTableDataModbusSensor(m_dbConn));
        m_tables.add(new DbTableDataActuator(m_dbConn));
        m_tables.add(new DbTableDataRFG(m_dbConn));
    }

    public void addDevice(VirtualDevice d)
    {
        DbRecordDevice r = new DbRecordDevice();
        r.setId(d.getUUID().toString());
        r.setCategory(d.getCategory());
        r.setModel(d.getModel());
        r.setAddress(d.getAddress());

        // Heat meters are tagged mbus without asking for a protocol. Other devices are tagged mbus
        // when getProtocol returns an MBusProtocol, modbus for any other result, and unknown if
        // the call throws.
        if (d instanceof ResiHeatMeter) {
            r.setProtocol("mbus");
        } else {
            try {
                if (d.getProtocol() instanceof MBusProtocol) {
                    r.setProtocol("mbus");
                } else {
                    r.setProtocol("modbus");
                }
            }
            catch (Exception e) {
                r.setProtocol("unknown");
                Logger.logException(e);
            }
        }

        r.setDescription(d.getDescription());

        // The connection column holds the parent's UUID as text, or an empty string for a device
        // without a parent.
        String conn = "";
        BaseDevice parent = d.getParent();
        if (parent != null) {
            conn = parent.getUUID().toString();
        }

        r.setConnection(conn);

        // When exist reports the record, the row is updated; otherwise a new row is inserted.
        if (m_tableDevices.exist(r)) {
            m_tableDevices.update(r);
        } else {
            m_tableDevices.insert(r);
        }
    }

    public void addSensor(SensorConcentrator concentrator, Sensor s)
    {
        String m = null;

        // Picks the model string from the sensor's class, checking the classes in this order. A
        // sensor matching none of them is logged at level 2 and nothing is written.
        if (s instanceof STT868) m = "stt868";
        else if (s instanceof STU868) m = "stu868";
        else if (s instanceof PCP868) m = "pcp868";
        else if (s instanceof COP868) m = "cop868";
        else if (s instanceof ESE00015) m = "ese00015";
        else if (s instanceof ESE0C015) m = "ese0c015";
        else {
            Logger.log("Invalid probe instance!", 2);
            return;
        }

        DbRecordDevice r = new DbRecordDevice();
        r.setId(s.getUUID().toString());
        r.setCategory("sensor");
        r.setModel(m);
        // Sensors always get address 0 and protocol modbus; the parent link comes from the
        // sensor's own getParent.
        r.setAddress(0);
        r.setProtocol("modbus");
        r.setDescription(s.getDescription());

        String conn = "";
        BaseDevice parent = s.getParent();
        if (parent != null) {
            conn = parent.getUUID().toString();
        }

        r.setConnection(conn);

        if (m_tableDevices.exist(r)) {
            m_tableDevices.update(r);
        } else {
            m_tableDevices.insert(r);
        }
    }
}
