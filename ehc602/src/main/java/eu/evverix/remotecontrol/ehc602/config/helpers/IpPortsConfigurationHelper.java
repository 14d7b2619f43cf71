package eu.evverix.remotecontrol.ehc602.config.helpers;

/**
 * This interface defines the port of the services
 *
 *
 */
public interface IpPortsConfigurationHelper  {

	/**
	 * Constants shared by all implementers. Port 502 is the standard Modbus TCP port; 503 serves
	 * the Modbus server for field devices.
	 */
	public static final int PORTA_SERVER_CLIMAOFFICE 	       					=1470;	// Server IP
	public static final int PORTA_COMUNICAZIONE_TRASPARENTE_IDENTIFICAZIONE   	=7553;	// Comunicazione trasparente - identificazione
	public static final int PORTA_COMUNICAZIONE_TRASPARENTE_COMUNICAZIONE   	=7554;	// Comunicazione trasparente - comunicazione con l'unita' periferica
	public static final int PORTA_SERVER_MODBUS_TCP							=502;	// MODbus server su rete IP
	public static final int PORTA_SERVER_MODBUS_TCP_DISPOSITIVI_DI_CAMPO	=503;	// MODbus server per i dispositivi di campo

}
