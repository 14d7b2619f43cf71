package eu.evverix.remotecontrol.ehc602.comm;

/**
 * Questa interfaccia deve essere implementata da tutti i servizi basati sui thread (p.es., TransparentModeServerThread).
 * Puo' essere utilizzata per fermare il servizio durante il riavvio o terminazione dell'applicazione.
 *
 */
public interface Service {
	/**
	 * Called during application restart or shutdown to stop the service's thread.
	 */
	public void stopService();
	public boolean isAlive();
	public String getServiceName();
}
