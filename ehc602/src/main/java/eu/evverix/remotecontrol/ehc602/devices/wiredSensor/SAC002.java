package eu.evverix.remotecontrol.ehc602.devices.wiredSensor;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

/**
 * Classe per la gestione del sensore di qualita' aria Sac002
 */
public class SAC002 extends GenericWiredSensor 
{


	/**
	 * Costruttore
	 *
	 * @param virtualAddress numerico identificativo del device virtuale
	 * @param address indirizzo del device sul bus
	 * @param uuid id alfanumerico del device virtuale
	 * @param description nome di default del device
	 * @param parent riferimento al device padre
	 */
	public SAC002(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent)
	{
		super(virtualAddress, address, 0, 0, uuid, "sac002", description, parent);
	}

	/**
	 * Inizializza le strutture dati interne
	 */
	@Override
	protected void initData()
	{
		super.initData();

		// setta i data as unavailable
		m_data[PRESSURE].setUnavailable();
		m_data[FLOW_VELOCITY].setUnavailable();
		m_data[VOLUME_FLOW].setUnavailable();
	}

	/**
	 * Interpreta i dati ricevuti dal device e li carica negli oggetti di comunicazione
	 *
	 * @param nInd indice del comando
	 * @param rxBuffer dati di risposta
	 */
	@Override
	public void parse(int nInd, byte[] rxBuffer) throws Exception 
	{
		int registryData[] = null;

		// elabora
		if(getProtocol() instanceof ModbusMasterRtuProtocol)
		{
			registryData = ((ModbusMasterRtuProtocol)getProtocol()).parse(rxBuffer);
	
			// risposta non valida
			if(registryData == null)
			{
				throw new Exception("Risposta non valida");
			}
	
			switch(nInd)
			{
				case 0:
					// The registers are in read order from 4301: CO2, temperature, then humidity.
					m_data[CO2].setFloatValue(registryData[0]); 
					m_data[TEMPERATURE].setAsTemperature(registryData[1]); 
					m_data[HUMIDITY_REL].setFloatValue(registryData[2]);
					break;
	
				default:
					break;
			}
		}
		else
		{
			throw new Exception("Invalid protocol");
		}
	}

	/**
	 * Compone tutti i comandi necessari per la lettura del dato fisico
	 * 
	 * @return stringhe dei comandi
	 * @throws Exception
	 */
	@Override 
	public byte[][] getCommands() throws Exception
	{
		if(getProtocol() instanceof ModbusMasterRtuProtocol)
		{
			ModbusMasterRtuProtocol prot = (ModbusMasterRtuProtocol)getProtocol();
			byte cmd[][] = new byte[1][];
			// Three consecutive input registers, matching the three indices read in parse.
			cmd[0] = prot.createReadInputRegisterCommand(m_address, 4301, 3);

			return cmd;
		}
		else
		{
			throw new Exception("Invalid protocol");
		}
	}
}
