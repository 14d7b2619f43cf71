/*
 * Singleton timer task that polls all control units on a 15 s period, after a 10 s start delay.
 * Each tick advances a round-robin slot, and the slot decides whether that tick reads shared data,
 * writes shared data, reads alarms or reads date and time. With up to five enabled units the cycle
 * has 6 slots and every tick does a job. More units stretch the cycle to 12, 18 or 24 slots, so
 * the same jobs run less often and the ticks in between do nothing. create starts the singleton;
 * stopService resets the control units and cancels it.
 */
package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.devices.controlUnits.ControlUnitGeneric;
import eu.evverix.remotecontrol.ehc602.devices.controlUnits.ControlUnits;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.HeapUtils;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class ControlUnitsPollingThread extends TimerTask implements Service{
   
    private static final String SERVICE_NAME = "Control Units polling";
    
    private static final int THREAD_START_DELAY_TIME_MS = 10000;
    private static final int THREAD_PERIOD_TIME_MS = 15000;
    
    private static final int NUM_POLLING_SLOTS_DEFAULT = 6;
    
    /**
     * Base slot numbers for the 6-slot cycle. They are multiplied by m_slotFactor to spread the
     * jobs across a longer cycle.
     */
    private static final int SLOT_0_SHARED_DATA_R = 0;
    private static final int SLOT_1_SHARED_DATA_W = 1;
    private static final int SLOT_2_ALARMS = 2;
    private static final int SLOT_3_SHARED_DATA_R = 3;
    private static final int SLOT_4_SHARED_DATA_W = 4;
    private static final int SLOT_5_DATE_AND_TIME = 5;

    protected static Timer m_threadTimer = null;
    
    private static ControlUnitsPollingThread m_instance = null;
    
    /**
     * Incremented before use, so the first tick after start or a cycle change handles slot 1.
     */
    private int m_slot = 0;
    
    private int m_pollingSlots = NUM_POLLING_SLOTS_DEFAULT;
    
    /**
     * m_pollingSlots / 6, giving 1, 2, 3 or 4.
     */
    private int m_slotFactor = 1;
    
    /**
     * Repeated calls return the existing instance. After stopService has cleared m_instance, the
     * next call builds a new task on a new Timer.
     */
    public static ControlUnitsPollingThread create(){
        
        if (m_instance == null){
            
            m_instance = new ControlUnitsPollingThread();
            
            m_threadTimer = new Timer();
            
            m_threadTimer.scheduleAtFixedRate(m_instance, THREAD_START_DELAY_TIME_MS, THREAD_PERIOD_TIME_MS);
            
        }
        
        return m_instance;
        
    }

    public String getServiceName() {
        
        return SERVICE_NAME;
        
    }
   
    public static ControlUnitsPollingThread get(){
        
        return m_instance;
        
    }
    
    /**
     * Works on the static instance whichever object it is called on, so it stops the running
     * singleton.
     */
    public void stopService(){
        
        if (m_instance != null){
            
            // Reset the control units
            ControlUnits.get().reset();
            
            // cancel stops future runs, but a run already in progress finishes its polling.
            boolean cancelled = m_instance.cancel();
      
            Logger.log("Thread cancelled : " + cancelled);
            
            m_instance = null;
            
        }
        
    }
    
    /**
     * Reflects whether a singleton currently exists, not the state of this particular object.
     */
    public boolean isAlive(){
        
        return (m_instance != null);
        
    }
    
    protected ControlUnitsPollingThread(){

    }
    
    public void run() {

        // update slots, if so necessary
        updateSlots();
        
        // With 6 slots m_slot cycles 1,2,3,4,5,0. Each tick is 15 s, so a full cycle takes 90 s.
        m_slot = (m_slot + 1) % m_pollingSlots;
        
        Logger.log("Slot # " + m_slot + " start");
        
        doPolling(m_slot, m_slotFactor);
           
        Logger.log("Slot # " + m_slot + " stop");
        
    }
    
    /**
     * Example with factor 2 (12 slots): reads run at slots 0 and 6, writes at 2 and 8, alarms at 4
     * and date/time at 10, and odd slots do nothing. Reads therefore come every 90 s instead of
     * every 45 s.
     */
    private void doPolling(int slot, int factor){
        
        if ((slot == (SLOT_0_SHARED_DATA_R * factor)) || (slot == (SLOT_3_SHARED_DATA_R * factor))) {
            
            pollReadSharedData();
            
        } else if ((slot == (SLOT_1_SHARED_DATA_W * factor)) || (slot == (SLOT_4_SHARED_DATA_W * factor))) {
          
            pollWriteSharedData();
                        
        } else if (slot == (SLOT_2_ALARMS * factor)) {
            
            pollAlarms();
            
            HeapUtils.printHeapStats();
            
        } else if (slot == (SLOT_5_DATE_AND_TIME * factor)) {
            
            pollDateAndTime();
            
        }
        
    }
    
    /**
     * Enabled-unit thresholds: 0–5 give 6 slots, 6–10 give 12, 11–15 give 18, and more give 24.
     */
    private void updateSlots(){
        
        int numEnabled = ControlUnits.get().getNumEnabled();
        
        int pollingSlots = 0;
        
        //Choose slot amount based on Control Units active amount
        if(numEnabled <= 5){
           pollingSlots = 6;
           
        }
        else if(numEnabled <= 10){
           pollingSlots = 12;
            
        }else if(numEnabled <= 15){
            pollingSlots = 18;
            
        }else{
            pollingSlots = 24;
        }
        
        if(pollingSlots != m_pollingSlots){
            m_pollingSlots = pollingSlots;
            m_slotFactor = m_pollingSlots / NUM_POLLING_SLOTS_DEFAULT;
            // Restarting at 0 means the increment in run then starts the new cycle at slot 1.
            m_slot = 0;
        }
        
    }
    
    private void pollReadSharedData() {
        
        Iterator<ControlUnitGeneric> i = ControlUnits.get().getAll().iterator();

        ControlUnitGeneric cu = null;

        while (i.hasNext()) {

            cu = i.next();
                            
            // Each unit sleeps 250 ms unless it is type 2, so 24 such units add about 6 s per
            // pass. A longer pass delays the next tick, and scheduleAtFixedRate then runs late
            // ticks back to back to catch up.
            cu.readSharedData();
            
            // Pause between units, except after type 2 units
            if(cu.getType() != 2){
                
                sleepMs(250);
            }

        }

    }
    
    private void pollWriteSharedData(){
        
        
        Iterator<ControlUnitGeneric> i = ControlUnits.get().getAll().iterator();

        ControlUnitGeneric cu = null;

        while (i.hasNext()) {

            cu = i.next();
            
            cu.writeSharedData();
            
            // Pause between units, except after type 2 units
            if(cu.getType() != 2){
                
                sleepMs(250);
            }
                        

        }
    }

    private void pollAlarms() {
        
        Iterator<ControlUnitGeneric> i = ControlUnits.get().getAll().iterator();

        ControlUnitGeneric cu = null;

        while (i.hasNext()) {

            cu = i.next();
            
            cu.readAlarms();

            // Pause between units, except after type 2 units
            if(cu.getType() != 2){
                
                sleepMs(250);
            }

        }
    }
    
    private void pollDateAndTime() {
        
        Iterator<ControlUnitGeneric> i = ControlUnits.get().getAll().iterator();

        ControlUnitGeneric cu = null;

        while (i.hasNext()) {

            cu = i.next();
                        
            cu.readDateAndTime();

            // Pause between units, except after type 2 units
            if(cu.getType() != 2){
                
                sleepMs(250);
            }
        }
        
    }

    private void sleepMs(long ms) {

        try {
            
            // An interruption only shortens the pause between units.
            Thread.sleep(ms);
            
        } catch (InterruptedException e) {
        }

    }

}
