package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.config.helpers.BacnetConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.LedsConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.NetworkConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.PortForwardingConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.PortsConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.ServiceConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.YlcConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.PortForwardingItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.PortItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ServiceBacnetTransparentItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ServiceModbusTransparentItem;
import eu.evverix.remotecontrol.ehc602.hal.Leds;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Questa classe si occupa di leggere la configurazione e avviare i servizi associati alle porte del povert (p.es., modbus transparent, bacnet transparent, virtual device).
 * Vengono avviati anche i servizi trasversali utilizzati dai vari servizi (p.es., ControlUnitsPollingThread, MonitoringThread).
 * Qualora venga modificata la configurazione puo' essere effettuato il reload con il metodo reload().
 *
 */
public class Services extends Thread {
	
	private static Services m_instance = null;
	private List<Service> m_services = null;
	private boolean m_running = true;
	private boolean m_reload = false;
	/**
	 * This counts down in the one-second ticks of run(). reload() sets it to 2, so services
	 * restart on the second tick. Further reload calls inside that window only restart the
	 * countdown, so there is a single restart.
	 */
	private int m_reloadSecs = 0;
	private boolean m_servicesStarted = false;
			
	public static synchronized Services create() {
		if (m_instance == null) {
			m_instance = new Services();
			
			m_instance.start();
		}

		return m_instance;
	}

	public static synchronized Services get() {
		return m_instance;
	}

	protected Services() {		
		m_services = new ArrayList<Service>();
	}
	
	public void run() {
	
		// E' un thread, lo riavvia e basta
		// La terminazione e' data dal metodo stopService()
		while (true) {
			// Each pass rebuilds m_services from the current configuration. A reload stops
			// everything and comes back here to start again.
			startServices();

			while (m_running) {
				sleepMs(1000);
				
				if (isReload()) {
					stopServices();
					
					break;
				}
			}
			
			// E' stato segnalato di terminare
			if (!m_running) {
				stopServices();
				
				break;
			}
		}
	}	
	
	public synchronized void reload() {
		// Il riavvio dei servizi avviene dopo 2 secondi
		m_reload = true;
		m_reloadSecs = 2;
	}

	private boolean isReload() {

		if (m_reload) {
			m_reloadSecs--;
			if (m_reloadSecs <= 0) {
				m_reload = false;
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Blocks the caller until run() has stopped every service, which happens on its next
	 * one-second tick. The lock is held while waiting, so reload() blocks meanwhile.
	 */
	public synchronized void stopService() {
		Logger.log("Stop services");
		
		m_running = false;
		
		// Aspetta che i servizi abbiano terminato il loro lavoro      
		while(isServicesStarted()) {
			sleepMs(500);			
		}
	}
	
	private void startServices() {		
		// Esegue avvio di tutti i servizi
		
		// Avvia strato di polling
		ControlUnitsPollingThread controlUnitsPollingThread = ControlUnitsPollingThread.create();					
		m_services.add(controlUnitsPollingThread);
		
		// Avvia strato YLC
		PortForwardingItem ylc = PortForwardingConfigurationHelper.getPortByService("ylc");				
		if (ylc != null) { // E' impostato? (per default non c'e' ylc impostato a meno che non sia configurato)
			YlcServiceThread ylcThread = YlcServiceThread.create(NetworkConfigurationHelper.getPortAddress(ylc.getFrom().getPort()), ylc.getFrom().getIPPort(), YlcConfigurationHelper.getProtocol());
			m_services.add(ylcThread);
		}
		
		// Scorre tutte le porte e se trova servizio avvia		
		List<PortItem> ports = PortsConfigurationHelper.getPorts();
		
		// Monitoring, radio discovery and the virtual device server start once per pass, however
		// many ports are set to virtual_device.
		boolean virtualDeviceStarted = false;

		// provvede ad abilitare il listener UDP sulla porta BACNET se abilitato
		BacnetConfigurationHelper.checkPorts();
		
		// Each port starts at most one service, chosen by its service string. Unknown values start
		// nothing but still get LED handling.
		for (PortItem p: ports) {
			// Gestisce i led di comunicazione delle porte seriali
			manageLed(p);
			
			// Servizio transparent mode modbus
			if (p.getService().equals("modbus_transparent")) {											
				ServiceModbusTransparentItem service = ServiceConfigurationHelper.getModbusTransparentService(p.getId());
				if (service != null) {
					// Gestisce anche protocolli misti sulle porte TCP
					TransparentModeServerThread transparentModeServerThread = null;
					if (service.getProtocol().equals("modbus_rtu"))
						transparentModeServerThread = new TransparentModeRtuServerThread(p.getId());
					else

						// Default
						transparentModeServerThread = new TransparentModeTcpServerThread(p.getId());					
					transparentModeServerThread.start();								
					m_services.add(transparentModeServerThread);
				}
			}
			// Servizio transparent mode Bacnet
			else if (p.getService().equals("bacnet_transparent")) {
				ServiceBacnetTransparentItem service = ServiceConfigurationHelper.getBacnetTransparentService(p.getId());
				if (service != null) {
					BacnetTransparentService transparentServiceServerThread = new BacnetTransparentService(p.getId(), service.getAgent());
					transparentServiceServerThread.start();
					m_services.add(transparentServiceServerThread);
				}
			}

			// Servizio transparent mode C-Bus
			else if (p.getService().equals("cbus_transparent")) {											
				TransparentModeServerThread transparentModeServerThread = null;
				transparentModeServerThread = new TransparentModeCbusServerThread(p.getId());										
				transparentModeServerThread.start();								
				m_services.add(transparentModeServerThread);	
				
				CbusAlarmsServiceThread alarmsServiceThread = new CbusAlarmsServiceThread(p.getId());
				alarmsServiceThread.start();								
				m_services.add(alarmsServiceThread);							
			}
			// Servizio virtual device
			// Se ha gia' avviato e' su altre porte non lo riavvia!
			else if (p.getService().equals("virtual_device") && !virtualDeviceStarted) {									
				// Esegue lettura del database di monitoring
				MonitoringThread monitoringThread = MonitoringThread.create();					
				m_services.add(monitoringThread);
				
				// Avvia la ricerca dei concentratori radio (UDP 7553, inoltro RTU su TCP 7554)
				RadioConcentratorsDiscoveryThread.create();
				
				// Avvia strato virtual device
				// Vi accedono via TCP alla porta indicata e instradata su quesla mediante il port forwarding
				PortForwardingItem vd = PortForwardingConfigurationHelper.getPortByService("virtual_device");				
				if (vd != null) { // Se e' impostato?
					VirtualDeviceServerThread virtualDeviceServerThread = VirtualDeviceServerThread.create(NetworkConfigurationHelper.getPortAddress(vd.getFrom().getPort()), vd.getFrom().getIPPort());
					m_services.add(virtualDeviceServerThread);
				}
				
				// Avviato
				virtualDeviceStarted = true;
			}									
		}
		
		m_servicesStarted = true;
	}
	
	/**
	 * Only rs485_1 and rs485_2 have communication LEDs, indexes 0 and 1. Other ports leave the
	 * LEDs alone.
	 */
	private void manageLed(PortItem port) {
		if (port.getId().equals("rs485_1"))
			toggleLedOwnership(LedsConfigurationHelper.getCommLed(0), port.getService());
		else if (port.getId().equals("rs485_2"))
			toggleLedOwnership(LedsConfigurationHelper.getCommLed(1), port.getService());								
	}
	
	/**
	 * bacnet_transparent gives up the LED and any other service takes it. Errors are only logged,
	 * so LED trouble never stops service start-up.
	 */
	private void toggleLedOwnership(int led, String owner) {
		if (owner.equals("bacnet_transparent")) {
			// Ma il led non e' acquisito?
			try {
				Leds.get().release(led);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		else {
			// Se il led puo' essere acquisito?
			try {
				Leds.get().acquire(led);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}
	
	private boolean isServicesStarted() {
		return m_servicesStarted;
	}
	
	private void stopServices() {
				
		// Termina i servizi gia' attivi
		if (m_services != null && m_services.size() > 0) {
			
			// Services are stopped in the order they were started and removed from the list. The
			// next startServices begins with an empty list.
			Iterator<Service> iterator = m_services.iterator();
			while(iterator.hasNext()) {			
				Service service = iterator.next();
				if (service != null && service.isAlive())
					service.stopService();
					
				Logger.log("Service: " + service.getServiceName() + " stopped!");
					
				iterator.remove();
			}
		}
		
		// Cleared only after every service has been stopped; stopService() waits on this flag.
		m_servicesStarted = false;
		
		Logger.log("All services stopped!");
	}
	
	/**
	 * Interruption is ignored: the sleep just ends early and the loops carry on.
	 */
	private void sleepMs(long millis) {
		try {
			Thread.sleep(millis);
		}
		catch(InterruptedException e) {
		}
	}
}
