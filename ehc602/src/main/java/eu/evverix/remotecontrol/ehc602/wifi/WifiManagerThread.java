/*
 * Runs a polling state machine that switches a Wi-Fi access point on and off from a hardware
 * button and the network configuration. create and get lazily start one shared thread, whose run
 * method first stops the access point and then loops, rereading the keepalive time and the button
 * on each pass before acting on m_state. Holding the button for more than 3 s toggles the access
 * point; keeping it held leads into a factory-reset check, and a further 30 s of holding resets
 * the configuration. LED 5 mirrors the access-point state and blinks while a reset is pending.
 * Clients are detected by parsing "iw dev wlan0 station dump", and an access point without clients
 * turns off once the keepalive time elapses.
 */
package eu.evverix.remotecontrol.ehc602.wifi;

import eu.evverix.remotecontrol.ehc602.comm.LedsManagerThread;
import eu.evverix.remotecontrol.ehc602.config.helpers.NetworkConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.ProfileHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.hal.Button;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WifiManagerThread extends Thread {
	private static final int WIFI_NOT_ACTIVE = 0;
	private static final int WIFI_CHECK_ACTIVATION = 1;
	private static final int WIFI_ACTIVE_NO_CONNECTIONS = 2;
	private static final int WIFI_ACTIVE_CONNECTED = 3;
	private static final int WIFI_CHECK_DEACTIVATION = 4;
	private static final int WIFI_DEACTIVATION = 5;
	private static final int WIFI_CHECKING_FACTORY_RESET = 6;
	
	// Default timeout (3 minutes) - used when no valid timeout is configured
	private static final long DEFAULT_TIMEOUT = 3 * 60 * 1000;
	
	private Button m_button = null;
	private boolean m_running = false;
	private int m_state = WIFI_NOT_ACTIVE;
	
	/**
	 * Measured from entry into WIFI_CHECKING_FACTORY_RESET, not from the start of the press.
	 */
	private static final long FACTORY_RESET_TIMEOUT = 30 * 1000;
	
	/**
	 * A keepalive of 0 means the idle timeout in WIFI_ACTIVE_NO_CONNECTIONS never fires.
	 */
	private static final long WIFI_TIME_ACTIVE_FOREVER = 0;

	private static final String WIFI_CHECK_COMMAND = "iw dev wlan0 station dump";
	
	private static WifiManagerThread m_instance = null;
	/**
	 * Refilled by each checkConnections call with the second space-separated word of each line
	 * mentioning "Station".
	 */
	private List<String> m_stations = new ArrayList<String>();
	private long m_time_active = 0;
	
	/**
	 * The first call constructs and starts the thread; later calls return the same instance, so
	 * get also starts it when needed.
	 */
	public static WifiManagerThread create() {
		if (m_instance == null) {
			m_instance = new WifiManagerThread();
			m_instance.start();
		}
		return m_instance;
	}
	
	public static WifiManagerThread get() {
		return create();
	}
	
	/**
	 * True in both active states, whether or not clients are attached.
	 */
	public boolean isConnected() {
		return m_state == WIFI_ACTIVE_NO_CONNECTIONS || m_state == WIFI_ACTIVE_CONNECTED; 
	}
	
	/**
	 * m_running becomes true only when the button is obtained, so without a button run stops the
	 * access point and then exits without looping.
	 */
	protected WifiManagerThread() {
		try {
			m_button = Button.get();
			m_running = true;
		} catch (IOException e) {
			Logger.log("Error getting button", 4);
			Logger.logException(e);
		}
	}
	
	public void run() {
		// stateTimeout holds the start time of the current press or phase, and stateTimer counts
		// idle milliseconds without clients. enableLongPress marks that a held press has just
		// switched the access point, so continued holding counts toward a factory reset. ledStatus
		// is the blink phase.
		long stateTimeout = 0;
		long stateTimer = 0;
		boolean enableLongPress = false;
		int ledStatus = 0;
		
		// Reset WiFi AP parameters
		stopWiFiAP();

		// Main loop 
		while (m_running) {
			// Get keepalive time
			m_time_active = getKeepaliveTime();
			
			// Read button status
			boolean buttonPressed = m_button.isPressed();
			
			// State machine
			switch (m_state) {
			// Not active: waiting for button press
			case WIFI_NOT_ACTIVE:
				// Check if should re-enable from config file
				if (NetworkConfigurationHelper.isPersistentEnabled()) {
					NetworkConfigurationHelper.setWifiEnabled(true);
					m_state = WIFI_ACTIVE_NO_CONNECTIONS;
					stateTimer = 0;
					startWiFiAP();

				// First check if already enabled from config file
				} else if (NetworkConfigurationHelper.getWifiEnabled()) {
					m_state = WIFI_ACTIVE_NO_CONNECTIONS;
					stateTimer = 0;
					startWiFiAP();
					
				// Check if button pressed
				} else if (buttonPressed) {
					m_state = WIFI_CHECK_ACTIVATION;
					stateTimeout = System.currentTimeMillis();
					sleepMs(50);
					
				} else if (NetworkConfigurationHelper.restartWiFiAfterSSIDChange()) {
					NetworkConfigurationHelper.setWifiEnabled(true);
					m_state = WIFI_ACTIVE_NO_CONNECTIONS;
					stateTimer = 0;
					startWiFiAP();
					
				} else {
					// Just sleep
					sleepMs(250);
				}
				break;
								
			// Check WiFi activation 
			case WIFI_CHECK_ACTIVATION:
				if (!buttonPressed) {
					m_state = WIFI_NOT_ACTIVE;
				} else {
					// Button pressed: check time
					long timeMs = System.currentTimeMillis() - stateTimeout;
					// For example, a press starting at t activates on the first 50 ms poll after
					// t+3000, while release before then returns to WIFI_NOT_ACTIVE.
					if (timeMs > 3000) {
						m_state = WIFI_ACTIVE_NO_CONNECTIONS;
						enableLongPress = true;
						stateTimer = 0;
						startWiFiAP();
						NetworkConfigurationHelper.setWifiEnabled(true);
					}
				}
				
				sleepMs(50);
				break;
				
			// WiFi active, but no connections 
			case WIFI_ACTIVE_NO_CONNECTIONS:
				// stateTimer grows by 1000 only on idle passes without clients. For example, a
				// keepalive of "5" gives 300000 ms, so roughly 300 idle polls stop the access
				// point; script and command run time are not counted.
				if ((stateTimer >= m_time_active) && (m_time_active != WIFI_TIME_ACTIVE_FOREVER)) {
					// WiFi is active only for a predefined time...
					// timeout --> deactivate WiFi
					m_state = WIFI_NOT_ACTIVE;
					stopWiFiAP();
					NetworkConfigurationHelper.setWifiEnabled(false);
				
				} else if (buttonPressed) {
					if (enableLongPress) {
						// Check if it's a factory reset
						long timeMs = System.currentTimeMillis() - stateTimeout;
						// stateTimeout still holds the activation press start, so this fires once
						// the same press has lasted over 10 s in total.
						if (timeMs > 10000) {
							m_state = WIFI_CHECKING_FACTORY_RESET;
							stopWiFiAP();
							stateTimeout = System.currentTimeMillis();
							ledStatus = 0;
							NetworkConfigurationHelper.setWifiEnabled(false);
							Logger.log("Enter checking factory reset ...");
						}
						
					} else {
						m_state = WIFI_CHECK_DEACTIVATION;
						Logger.log("Check Wi-Fi deactivation..."); 
						stateTimeout = System.currentTimeMillis();
						enableLongPress = false;
					}
					
				} else {
					// Clearing the flag on release makes the next press a deactivation request
					// instead of counting toward a reset.
					enableLongPress = false;
					
					// Check if WiFi disabled in configuration
					if (!NetworkConfigurationHelper.getWifiEnabled()) {
						// WiFi disabled from config --> deactivate it
						m_state = WIFI_NOT_ACTIVE;
						stopWiFiAP();
							
					} else {
						// Check for connected clients
						if (checkConnections()) {
							Logger.log("Connected clients: ");
							for (int i = 0; i < m_stations.size(); i ++) {
								Logger.log("Client #" + (i + 1) + ": " + m_stations.get(i)); 
							}
							// Go to next state
							m_state = WIFI_ACTIVE_CONNECTED;
						} else {
							sleepMs(1000);
							stateTimer += 1000;
						}
					}
				}
				break;

			// WiFi connected and active
			case WIFI_ACTIVE_CONNECTED:
				if (buttonPressed) {
					m_state = WIFI_CHECK_DEACTIVATION;
					Logger.log("Check Wi-Fi deactivation..."); 
					
					stateTimeout = System.currentTimeMillis();
					enableLongPress = false;
					
				} else {
					// Check if WiFi disabled in configuration
					if (!NetworkConfigurationHelper.getWifiEnabled()) {
						// WiFi disabled from config --> deactivate it
						m_state = WIFI_NOT_ACTIVE;
						stopWiFiAP();
						
					} else {
						// Check for connected clients
						if (!checkConnections()) {
							Logger.log("No clients connected!");
							m_state = WIFI_ACTIVE_NO_CONNECTIONS;
							stateTimer = 0;
						} else {
							sleepMs(1000);
						}
					}
				}
				break;
				
			// Check WiFi deactivation
			case WIFI_CHECK_DEACTIVATION:
				if (buttonPressed) {
					// Button pressed: check time
					long timeMs = System.currentTimeMillis() - stateTimeout;
					if (timeMs > 3000) {
						m_state = WIFI_DEACTIVATION;
						stopWiFiAP();
						
						stateTimeout = System.currentTimeMillis();
						enableLongPress = true;
						NetworkConfigurationHelper.setWifiEnabled(false);
					}
					
				} else {
					// A release within 3 s returns to the active state without resetting
					// stateTimer, so idle time keeps accumulating.
					m_state = WIFI_ACTIVE_NO_CONNECTIONS;
				}
				
				sleepMs(50);
				break;
			
			// WiFi deactivation
			case WIFI_DEACTIVATION:
				if (buttonPressed && enableLongPress) {
					// Check if button pressed for a long time --> potential FACTORY RESET
					long timeMs = System.currentTimeMillis() - stateTimeout;
					// Here stateTimeout was reset at deactivation, so a reset check needs about 3
					// s plus more than 10 s of continuous holding.
					if (timeMs > 10000) {
						m_state = WIFI_CHECKING_FACTORY_RESET;
						stateTimeout = System.currentTimeMillis();
						Logger.log("Enter checking factory reset ...");
						// Leaves the switch at once, skipping the 50 ms sleep below.
						break;
					}
					
				} else {
					m_state = WIFI_NOT_ACTIVE;
				}

				sleepMs(50);
				break;
				
			// Checking factory reset
			case WIFI_CHECKING_FACTORY_RESET:
				if (buttonPressed) {
					// Button pressed: factory reset started
					long timeMs = System.currentTimeMillis() - stateTimeout;
					if (timeMs > FACTORY_RESET_TIMEOUT) {
						Logger.log("Resetting to factory default!");
						try {
							setLedOff();
							
							SystemUtils.resetConfigurationToFabricSettings();
						} catch (IOException e) {
							Logger.logException(e);
						}
						m_state = WIFI_NOT_ACTIVE;
					} else {
						// Waiting for factory reset --> LED blinking
						sleepMs(500);
						// Each 500 ms pass sends the current phase (0 or 1) to the LED and flips
						// it, which produces the blink.
						ledStatus = toggleLed(ledStatus);
					}
				
				} else {
					// Button released 
					m_state = WIFI_NOT_ACTIVE;
					setLedOff();
				}
				break;
			}
		}
	}
	
	/**
	 * Converts the configured minutes to milliseconds, for example "10" gives 600000. "forever"
	 * gives 0, and non-numeric text falls back to the profile default.
	 */
	private long getKeepaliveTime() {
		long time = DEFAULT_TIMEOUT;
		
		// Get configured keepalive time and return it
		String keepaliveTime = NetworkConfigurationHelper.getWiFiSettings().getKeepaliveTime();
		if (keepaliveTime.equals("forever")) {
			time = WIFI_TIME_ACTIVE_FOREVER;
			
		} else {
			try {
				time = Long.parseLong(keepaliveTime) * 60 * 1000;
			} catch (NumberFormatException e) {
				time = getDefaultTimeout();
			}
		}
		return time;
	}
	
	/**
	 * Parses the profile timeout the same way; a null value or non-numeric text yields 3 minutes.
	 */
	private long getDefaultTimeout() {
		long time = DEFAULT_TIMEOUT;
		
		// Get default timeout and return it
		String timeoutStr = ProfileHelper.getWifiTimeout();
		if (timeoutStr != null) {
			if (timeoutStr.equals("forever")) {
				time = WIFI_TIME_ACTIVE_FOREVER;
				
			} else {
				try {
					time = Long.parseLong(timeoutStr) * 60 * 1000;
				} catch (NumberFormatException e) {
					time = DEFAULT_TIMEOUT;
				}
			}
		}
		return time;
	}
	
	/**
	 * Runs the station dump through bash with stderr merged and reads until the output ends. The
	 * method returns true if any line contains "Station", even when it has fewer than two words
	 * and so adds no entry.
	 */
	private boolean checkConnections() {
		m_stations.clear();
		try {
			ProcessBuilder pb = new ProcessBuilder("bash", "-c", WIFI_CHECK_COMMAND);
			pb.redirectErrorStream(true);
			InputStream inputStream = pb.start().getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			String line = null;
			boolean found = false;
			while ((line = br.readLine()) != null) {
				if (line.contains("Station")) {
					String words[] = line.split(" ");
					if (words.length >= 2) {
						m_stations.add(words[1]);
					}
					found = true;
				}
			}
			return found;
		} catch (IOException e) {
			Logger.logException(e);
			return false;
		}
	}
	
	private void startWiFiAP() {
		runScript(SystemPropertiesHelper.getWifiStartScript());
		setLedOn();
		Logger.log("Wi-Fi activated!");
	}
	
	private void stopWiFiAP() {
		runScript(SystemPropertiesHelper.getWifiStopScript());
		setLedOff();
		Logger.log("Wi-Fi deactivated!");
	}
	
	/**
	 * Runs "./" plus the script name from the configured Wi-Fi directory and echoes the merged
	 * output to stdout until the process closes it. An IOException is printed and ignored, so the
	 * loop keeps running.
	 */
	private void runScript(String script) {
		final List<String> command = new LinkedList<>();
		command.add("./" + script);
		
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(new File(SystemPropertiesHelper.getWifiDir()));
		try {
			pb.redirectErrorStream(true);
			try (InputStream inputStream = pb.start().getInputStream()) {
				int c;
				while ((c = inputStream.read()) != -1) {
					System.out.print((char)c);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void setLedOn() {
		setLed(LedsManagerThread.LED_CMD_ON);
	}

	private void setLedOff() {
		setLed(LedsManagerThread.LED_CMD_OFF);
	}
	
	private int toggleLed(int ledStatus) {
		setLed(ledStatus);
		return (ledStatus == 0) ? 1 : 0;
	}
	
	/**
	 * LED index 5 is used; the call does nothing when no LedsManagerThread instance is available.
	 */
	private void setLed(int status) {
		// LED 5 handled in LEDs manager thread
		LedsManagerThread ledsManagerThread = LedsManagerThread.get();
		if (ledsManagerThread != null) {
			ledsManagerThread.setLed(5, status);
		}
	}
	
	/**
	 * An interruption is swallowed, so the loop simply continues after a shorter sleep.
	 */
	private void sleepMs(long timeMs) {
		try {
			Thread.sleep(timeMs);
		} catch (InterruptedException e) {
		}
	}
}
