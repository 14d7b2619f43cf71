/*
 * Singleton background thread that pings a configured address through each network interface every
 * five minutes and keeps the latest latency per interface slot. getStatus and getLatency read
 * those slots, and forcePing shortens the current wait. The public ping overloads run one-off
 * checks and share the instance lock with the background loop.
 */
package eu.evverix.remotecontrol.ehc602.config.network;

import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

public class InternetCheckerThread extends Thread {
	/**
	 * The five-minute wait is cut into 10 s sleeps (300000 / 10000 = 30), so a forced ping starts
	 * at most about 10 s later.
	 */
	private static final long SLEEP_TIME = 10 * 1000;
	private static final long TOTAL_SLEEP_TIME = 5 * 60 * 1000;
	/**
	 * Read once, when the class initialises.
	 */
	private static final String PING_ADDRESS = SystemPropertiesHelper.getInternetCheckAddress();
	
	private static InternetCheckerThread m_instance = null;
	/**
	 * Slot 0 holds eth0 (or br0), slot 1 eth1 and slot 2 wlan0. -1 means not reachable or not yet
	 * measured. A slot keeps its last value when its interface is not found.
	 */
	private long[] m_latency = {-1, -1, -1};
	private boolean m_forcePing = false;
	
	public static void create() {
		InternetCheckerThread.get();
	}
	
	/**
	 * Synchronized so that concurrent first calls create and start only one thread.
	 */
	public static synchronized InternetCheckerThread get() {
		if (m_instance == null) {
			m_instance = new InternetCheckerThread();
			m_instance.start();
		}
		
		return m_instance;
	}
	
	protected InternetCheckerThread() {
		
	}
	
	/**
	 * A latency of 0 still counts as reachable; only -1 means down.
	 */
	public boolean getStatus(String address) {
		if (address.equals("eth0"))
			return m_latency[0] >= 0;
		else if (address.equals("eth1"))
			return m_latency[1] >= 0;
		else if (address.equals("wlan0"))
			return m_latency[2] >= 0;
		
		return false;
	}
	
	public long getLatency(String address) {
		if (address.equals("eth0"))
			return m_latency[0];
		else if (address.equals("eth1"))
			return m_latency[1];
		else if (address.equals("wlan0"))
			return m_latency[2];
		
		return -1;
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				NetworkInterface ni = NetworkUtility.getNetworkInterface("br0");
				// When br0 exists, its result goes into slot 0 and eth0 and eth1 are skipped, so
				// slot 1 keeps its previous value.
				if (ni != null)
					m_latency[0] = ping(PING_ADDRESS, ni);
				else {
					ni = NetworkUtility.getNetworkInterface("eth0");
					if (ni != null)
						m_latency[0] = ping(PING_ADDRESS, ni);
					
					ni = NetworkUtility.getNetworkInterface("eth1");
					if (ni != null)
						m_latency[1] = ping(PING_ADDRESS, ni);
				}
				
				ni = NetworkUtility.getNetworkInterface("wlan0");
				if (ni != null)
					m_latency[2] = ping(PING_ADDRESS, ni);
			} catch (SocketException e) {
				Logger.logException(e);
			}
			
			int split = (int) (TOTAL_SLEEP_TIME / SLEEP_TIME);		
			for (int i = 0; i < split; ++i) {
				sleepMs(SLEEP_TIME);
				// The flag is checked only after each 10 s sleep, and it is cleared before
				// breaking so a single request triggers a single early round.
				if (m_forcePing) {
					m_forcePing = false;
					break;
				}
			}
		}
	}
	
	public void forcePing() {
		m_forcePing = true;
	}
	
	/**
	 * Returns -1 when the named interface is not found or its lookup fails.
	 */
	public long ping(String dest, String interfaceName) {
		long air = -1;
		try {
			NetworkInterface ni = NetworkUtility.getNetworkInterface(interfaceName);
			if (ni != null)
				air = ping(dest, ni);
		} catch (SocketException e) {
			Logger.logException(e);
		}
		
		return air;
	}
	
	/**
	 * isReachable is called with TTL 0 (the default) and a 5000 ms timeout. Latency is wall-clock
	 * time around the call: a start at 1000 and an end at 1042 give 42.
	 */
	private synchronized long ping(String dest, NetworkInterface interfaceName) {
		long air = -1;
		
		try {
			InetAddress concreteAddress = InetAddress.getByName(dest);
			
			long concreteStart = System.currentTimeMillis();
			
			boolean alive = concreteAddress.isReachable(interfaceName, 0, 5000);
			if (alive)
				air = System.currentTimeMillis() - concreteStart;
			
			Logger.log("Address " + dest + " using interface " + interfaceName.getName() + " is " + (alive ? " reachable" : " NOT reachable") + " ms = " + air );
		} catch (Exception e) {
			Logger.logException(e);
		}
		
		return air;
	}
	
	/**
	 * Same measurement without binding to an interface. It is synchronized on the same instance,
	 * so it never overlaps a background ping.
	 */
	public synchronized long ping(String dest) {
		long air = -1;
		
		try {
			InetAddress concreteAddress = InetAddress.getByName(dest);
			
			long concreteStart = System.currentTimeMillis();

			boolean alive = concreteAddress.isReachable(5000);
			if (alive)
				air = System.currentTimeMillis() - concreteStart;
			
			Logger.log("Address " + dest + " is " + (alive ? " reachable" : " NOT reachable") + " ms = " + air );
		} catch (Exception e) {
			Logger.logException(e);
		}
		
		return air;
	}
	
	/**
	 * An interrupt only ends the current sleep early, and the loop carries on.
	 */
	private void sleepMs(long timeo) {
		try {
			Thread.sleep(timeo);
		} catch (InterruptedException e) {

		}
	}
}
