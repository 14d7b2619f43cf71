/*
 * Drives six LEDs from a timer task that runs every 250 ms after a 2 s delay. setLed records a
 * command per LED (off, on or pulse). Each tick writes the command's level to every LED except one
 * that is already lit and commanded on or pulse. A pulse keeps its LED lit until 30 s after it was
 * set, then reverts to off. The static switch methods write a mask straight to the hardware. While
 * the task runs, the next tick re-applies the commands on top of that mask.
 */
package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.hal.Leds;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class LedsManagerThread extends TimerTask {
	
    public static final int LED_CMD_OFF = 0;
    public static final int LED_CMD_ON = 1;
    public static final int LED_CMD_PULSE = 2;    
    
    private static LedsManagerThread m_instance = null;

    private static final int THREAD_START_DELAY_TIME_MS = 2000;
    private static final int THREAD_PERIOD_TIME_MS = 250;
    /**
     * How long a PULSE command keeps its LED lit, measured from the last setLed call with PULSE.
     */
    private static final long LED_PULSE_DURATION_MS = 30000;
    
    protected static Timer m_threadTimer = null;

    protected Leds m_leds = null;

    /**
     * One command per LED, indexed like the hardware LEDs. The first LED starts ON and the rest
     * start OFF.
     */
    private int[] m_ledsCommand = null;
    /**
     * Time of the last PULSE command for each LED, or 0 when none is pending.
     */
    private long[] m_ledPulseStartTime = null; 
    
    public static void switchOnAll() throws IOException {

    	switchLeds((new int[]{1, 1, 1, 1, 1, 1}));

    }

    public static void switchOffAll() throws IOException {

    	switchLeds((new int[]{0, 0, 0, 0, 0, 0}));

    }
    
    public static void switchIdle() throws IOException {

    	switchLeds((new int[]{1, 0, 0, 0, 0, 0}));

    }
    
    /**
     * Writes mask[i] to LED i, bypassing the command array, and throws if the LED hardware is
     * unavailable.
     */
    public static void switchLeds(int[] mask) throws IOException {

        Leds leds = Leds.get();

        if (leds == null) {

        	throw new IOException("Error accessing leds GPIO");

        }

        for (int i=0; i < mask.length; i++) {
            
            leds.set(i, mask[i]);
            
        }

    }

    /**
     * If the constructor throws, the exception is logged, m_instance stays null and no timer is
     * created, so a later call can retry.
     */
    public static void create() {

        if (m_instance == null) {

        	try {
        	
        		m_instance = new LedsManagerThread();
        		m_threadTimer = new Timer();
                        
        		m_threadTimer.scheduleAtFixedRate(m_instance, THREAD_START_DELAY_TIME_MS, THREAD_PERIOD_TIME_MS);
                
        	}
        	catch (IOException e) {
        	
        		Logger.logException(e);
        	
        	}

        }

    }

    /**
     * m_instance is kept after cancelling, so a later create call does nothing and the task is not
     * restarted.
     */
    public static void stopService() {

        if (m_instance != null) {

            boolean cancelled = m_instance.cancel();

            Logger.log("Thread cancelled : " + cancelled);

        }

    }

    public static LedsManagerThread get() {

        return m_instance;

    }

    protected LedsManagerThread() throws IOException {

    	m_ledsCommand = new int[6];
    	m_ledPulseStartTime = new long[6];

        m_leds = Leds.get();

        if (m_leds == null) {

        	throw new IOException("Error accessing leds GPIO");

        }
        
        //Initialize all leds to off
        for (int i=0; i<m_ledsCommand.length; i++) {

        	m_ledsCommand[i] = LED_CMD_OFF;
            m_ledPulseStartTime[i] = 0; 
        
        }
        
        //Switch on the first led
        m_ledsCommand[0] = LED_CMD_ON;
        
    }

    /**
     * The loop runs over all six LEDs on every tick.
     */
    public void run() {

    	for (int i=0; i<m_ledsCommand.length; i++) {
    	
    		// An IOException on one LED is swallowed so the remaining LEDs are still handled this
    		// tick.
    		try {

    			// When a write is skipped, the LED is already lit under an ON or PULSE command, so
    			// only then is pulse expiry checked.
    			if (shouldSendCommand(i)) {

    				m_leds.set(i, commandToStatus(m_ledsCommand[i]));

    			}
                else{

                    // Locks against setLed so a new command or pulse start time isn't overwritten
                    // by the expiry reset.
                    synchronized(this){

                        if(m_ledsCommand[i] == LED_CMD_PULSE){

                            // Example: a pulse set at time t is switched to OFF on the first tick
                            // after t + 30000 ms, and the next tick writes 0.
                            if ((System.currentTimeMillis() - m_ledPulseStartTime[i]) > LED_PULSE_DURATION_MS){
                                m_ledsCommand[i] = LED_CMD_OFF;
                                m_ledPulseStartTime[i] = 0;
                            }
                        }
                    }
                }
    		}
    		catch (IOException e) {
    		}

    	}
    	
    }

    public synchronized void setLed(int l, int command) {

        // Indexes 6 and above are ignored.
        if(l < m_ledsCommand.length){

            // Repeating PULSE restarts the 30 s window.
            if(command == LED_CMD_PULSE){
                m_ledPulseStartTime[l] = System.currentTimeMillis();
            }

            m_ledsCommand[l] = command; 
        }
    }

    private boolean shouldSendCommand(int i) throws IOException {
    
    	boolean ret = false;
    	
    	int status = m_leds.get(i);
 
    	// True when the LED reads anything but 1, or when it reads 1 under an OFF command. So an
    	// LED that is off, or commanded off, is rewritten on every tick.
    	if (((m_ledsCommand[i] == LED_CMD_OFF) && status != 0) || (status != 1)) {
    		           
    		ret = true;
    		
    	}
    	
    	return ret;
    
    }
    
    /**
     * ON and PULSE map to level 1. OFF and any other value map to 0.
     */
    private int commandToStatus(int command) {

        int ret;

        switch(command){

            case LED_CMD_ON:
                ret = 1;
                break;
                
            case LED_CMD_PULSE:
                ret = 1;
                break;

            default:
                ret = 0;
        }

    	return ret; 
    	
    }
        
}
