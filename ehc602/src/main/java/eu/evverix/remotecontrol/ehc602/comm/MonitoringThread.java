package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.comm.serial.SerialConnection;
import eu.evverix.remotecontrol.ehc602.config.helpers.PortsConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.VirtualDevConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.PortItem;
import eu.evverix.remotecontrol.ehc602.hal.Uarts;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

/**
 * This class implement a monitoring thread working in background for communication
 * with sensors in the field
 * 
 */
public class MonitoringThread extends Thread implements Service
{
    private static final String SERVICE_NAME = "Monitoring";
    /**
     * The first polling cycle starts 30 s after the thread starts.
     */
    private static final int THREAD_START_DELAY_TIME_MS = 30 * 1000; // Expressed in ms
    
    // Monitoring object
    private MonitoringManager   m_monitoringManager = null;

    /**
     * One on-demand read request. Its status moves one way only: PENDING, then RUNNING, then
     * COMPLETED or ERROR. The request UUID is its key, not the device UUID, so several requests
     * may target the same device.
     */
    private class ForcedReadDevice
    {
        public static final int STATUS_PENDING = 0;
        public static final int STATUS_RUNNING = 1;
        public static final int STATUS_COMPLETED = 2;
        public static final int STATUS_ERROR = 3;
        
        private UUID deviceId = null;
        private UUID requestId = null;
        private volatile int status;
        
        public ForcedReadDevice(UUID deviceId)
        {
            this.deviceId = deviceId;
            this.requestId = UUID.randomUUID();
            this.status = STATUS_PENDING;
        }
        
        public UUID getDeviceId()
        {
            return this.deviceId;
        }
        
        public UUID getRequestId()
        {
            return this.requestId;
        }
        
        public void start()
        {
            this.status = STATUS_RUNNING;
        }
        
        public void complete()
        {
            this.status = STATUS_COMPLETED;
        }
        
        public void error()
        {
            this.status = STATUS_ERROR;
        }
        
        public int getStatus()
        {
            return this.status;
        }
    }
    
    /**
     * This is a plain TreeMap that is written from callers and read by the thread. Every access
     * is synchronized on the map itself.
     */
    private TreeMap<UUID, ForcedReadDevice> m_forcedReadDevices = null;
    
    /**
     * Both flags are volatile because they form the suspend handshake between a caller thread and
     * this thread.
     */
    private volatile boolean m_suspend = false;
    private volatile boolean m_isSuspended = false;
    
    /* Service attributes */
    private boolean m_running = false;
    private boolean m_isRunning = false;
    
    /* Monitoring ports */
    private List<PortItem> m_ports = null;
    
    /**
     * Singleton
     */
    private static MonitoringThread m_instance = null;
    
    /**
     * Creating the singleton also starts the thread and builds the MonitoringManager.
     */
    public static MonitoringThread create()
    {
        /* Create the instance */
        if (m_instance == null)
        {
            m_instance = new MonitoringThread();
            m_instance.start();
        }
        
        return m_instance;
    }
    
    public static MonitoringThread get()
    {
        return m_instance;
    }
    
    public String getServiceName()
    {
        return SERVICE_NAME;
    }
    
    /**
     * Waits for the current cycle to finish before clearing m_running, so that the manager is not
     * cleared in the middle of a read.
     */
    public void stopService()
    {
        /* Wait until the service will cyclically stop */
        while (m_isRunning) {
            sleepMs(100);
        }
        
        /* Stop the thread */
        m_running = false;
        
        /* Free the monitor manager */
        MonitoringManager.clear();
        
        /* Release used ports */
        releaseUsedPorts();
        
        Logger.log("Thread cancelled!");
        m_instance = null;
    }
    
    /**
     * Protected constructor
     */
    protected MonitoringThread()
    {
        /* Register monitoring ports */
        saveUsedPorts();
        
        /* Set terminator status */
        setTerminatorStatus();
        
        // The MonitoringManager must be created after the ports are registered, because its
        // constructor initializes port devices and all device instances.
        m_monitoringManager = MonitoringManager.create();
        m_forcedReadDevices = new TreeMap<UUID, ForcedReadDevice>();
        m_running = true;
        m_suspend = false;
        m_isSuspended = false;
    }
    
    /*
     * Generate the list of ports configured for monitoring service
     */
    private void saveUsedPorts()
    {
        m_ports = new ArrayList<PortItem>();
        List<PortItem> ports = PortsConfigurationHelper.getPorts();
        for (PortItem port : ports) {
            if (port.getService().equals("virtual_device")) {
                m_ports.add(port);
            }
        }
    }
    
    private void releaseUsedPorts()
    {
        for (PortItem port : m_ports) {
            VirtualDevConfigurationHelper.releasePort(port.getId());
        }
    }
    
    
    /*****************************
     *  Thread methods
     *****************************/
    
    public void run()
    {
        /* Initial delay before starting the main loop */
        sleepMs(THREAD_START_DELAY_TIME_MS);
        
        /* Main loop */
        while (m_running)
        {
            m_isRunning = true;
            
            /* Set the status of the terminating resistors */
            setTerminatorStatus();
            
            /* Reading loop */
            try {
                // While a suspension is requested, the cycle parks in steps of 10 s. m_isSuspended is
                // what releases the waiting suspendActivity caller.
                if (m_suspend)
                {
                    // This tag is used by suspendActivity to detect the suspension
                    m_isSuspended = true;
                    Logger.log("Thread suspended!");
                    do {
                        sleepMs(10000);
                    } while (m_suspend);
                    Logger.log("Thread resumed");
                    m_isSuspended = false;
                }
                
                /* Check the list of devices request forced pool */
                if (hasPendingRequests())
                {
                    /* Try the list of non-processed requests */
                    List<ForcedReadDevice> requests;
                    synchronized (m_forcedReadDevices) {
                        requests = new ArrayList<ForcedReadDevice>(m_forcedReadDevices.values());
                    }
                    for (ForcedReadDevice dev : requests) 
                    {
                        /* Check the status */
                        if (dev.getStatus() == ForcedReadDevice.STATUS_PENDING)
                        {
                            /* Do the read and set the completed status */
                            dev.start();
                            if (m_monitoringManager.readForced(this, dev.getDeviceId())) {
                                dev.complete();
                            } else {
                                dev.error();
                            }
                        }
                    }
                } else {
                    /* Do Monitoring manager read calls */
                    m_monitoringManager.read(this);
                }
                
            } catch (Exception e) {
                Logger.logException(e);
            }
            
            m_isRunning = false;
            
            /* Pause between polling cycles */
            sleepMs(5000);
        }
    }
    
    /**
     * Generate a forced request to read the device having deviceId
     * @param deviceId
     */
    public UUID requestDeviceRead(UUID deviceId)
    {
        /* Add request to list of requests */
        ForcedReadDevice dev = new ForcedReadDevice(deviceId);
        synchronized (m_forcedReadDevices) {
            m_forcedReadDevices.put(dev.getRequestId(), dev);
        }
        
        return dev.getRequestId();
    }
    
    public String getDeviceReadStatus(UUID requestId)
    {
        String result = "pending";
        
        synchronized (m_forcedReadDevices) {
            ForcedReadDevice dev = m_forcedReadDevices.get(requestId);
            // An unknown or already reported request can never complete.
            if (dev == null)
                return "error";
            switch(dev.getStatus())
            {
            default:
            case ForcedReadDevice.STATUS_PENDING:
                result = "pending";
                break;
            case ForcedReadDevice.STATUS_RUNNING:
                result = "running";
                break;
            case ForcedReadDevice.STATUS_COMPLETED:
                // A completed or failed request is removed once its final status has been reported, so
                // it can be read only once.
                m_forcedReadDevices.remove(requestId);
                result = "completed";
                break;
            case ForcedReadDevice.STATUS_ERROR:
                m_forcedReadDevices.remove(requestId);
                result = "error";
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Return if the thread is suspended or not
     * @return True if the thread is suspended, False either
     */
    public boolean isInSuspending()
    {
        return m_suspend;
    }
    
    /**
     * Suspend the monitoring activity
     */
    public synchronized void suspendActivity()
    {
        while (isInSuspending()) {
            sleepMs(250);
        }
        
        /* Set suspension request */
        m_suspend = true;
        
        /* Wait until the monitoring thread will suspend its activity */
        if (m_isRunning) {
            while (!m_isSuspended) {
                sleepMs(10);
            }
        } else {
            // Between cycles the thread is considered already suspended. Its next cycle will see
            // m_suspend and park.
            m_isSuspended = true;
        }
    }
    
    /**
     * Resume the monitoring activity
     */
    public synchronized void resumeActivity()
    {
        // m_isSuspended is left to the thread to clear after its 10 s pause. Resuming therefore
        // takes effect on the next cycle, not immediately.
        m_suspend = false;
    }
    
    /**
     * Applies the configured terminating resistor setting to each RS-485 port assigned to the
     * virtual device service. An I/O error on one port is logged and does not stop the other port.
     */
    private void setTerminatorStatus()
    {
        /* For each port enabled for monitoring service, set the termination resistor status */
        String[] portArray = new String[] { "rs485_1", "rs485_2" };       
        for (int i=0; i<portArray.length; i++)
        {
            /* Try to recover the port */
            if (PortsConfigurationHelper.isPortEnabledFor(portArray[i], "virtual_device"))
            {
                Connection conn = getSerialComm(portArray[i]);
                if (conn != null && conn instanceof SerialConnection)
                {
                    /* Set port terminator status */
                    int port = ((SerialConnection) conn).getPort();
                    try {
                        Uarts.checkTerminatorStatus(port, PortsConfigurationHelper.getTerminator(port));
                    } catch (IOException e) {
                        Logger.logException(e);
                    }
                }
            }
        }
    }
    
    private Connection getSerialComm(String portModuleName)
    {
        /* Retrieve the port device */
        return VirtualDevConfigurationHelper.getPort(portModuleName);
    }
    
    private boolean hasPendingRequests()
    {
        synchronized (m_forcedReadDevices) {
            for (ForcedReadDevice dev : m_forcedReadDevices.values()) {
                if (dev.getStatus() == ForcedReadDevice.STATUS_PENDING) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Interruption is swallowed, so an interrupted sleep just returns early.
     */
    private void sleepMs(long time)
    {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e){}
    }
}
