package eu.evverix.remotecontrol.ehc602.devices.wiredSensor;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

/**
 * Classe per la gestione di sensori di velocita' dell'aria RheasgardKLGFVT
 * Trasmettitore per portata d'aria e velocita' dell'aria
 */
public class RheasgardKLGFVT extends GenericWiredSensor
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
	public RheasgardKLGFVT(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent)
	{
		// This sensor supplies temperature, flow velocity and volume flow.
		super(virtualAddress, address, 0, 0, uuid, "rheasgardklgfvt", description, parent);
	}

	/**
	 * Inizializza le strutture dati interne
	 */
	@Override
	protected void initData()
	{
		super.initData();

		m_data[HUMIDITY_REL].setUnavailable();
		m_data[CO2].setUnavailable();
		// TEMPERATURE stays available, because parse fills it from register 3.
		m_data[PRESSURE].setUnavailable();

		// m_data[FLOW_VELOCITY]  -> flow velocity allowed
		// m_data[VOLUME_FLOW]    -> volume flow allowed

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
	
					// Stored as the raw count; getData divides it by ten when it is read.
					m_data[FLOW_VELOCITY].setFloatValue(registryData[0]);
					m_data[TEMPERATURE].setFloatValue(registryData[3]);
					// Register offsets here count from the read start address of 4, so [5] and [6]
					// are absolute registers 9 and 10.
					int unita = registryData[5];
					int fattore = registryData[6];
					m_data[VOLUME_FLOW].setFloatValue(computeVolume(unita, fattore));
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
	 * Calcola la portata utilizzando l'unita' di flusso corretta
	 * 
	 * @param unita unita scelta
	 * @param fattore fattore scelto
	 * @return valore della portata normalizzato in m3/h
	 */
	private int computeVolume(int unita, int fattore)
	{
		// Any factor outside 0 to 5 gives 0.
		int mq_h = 0;

		switch(fattore)
		{
			case 0:
			case 3:
				// Factors 0 and 3 keep the value as is, 1 and 4 multiply by 60, and 2 and 5 by
				// 3600; for example unit 5 with factor 4 gives 300.
				mq_h = unita;
				break;
			
			case 1:
			case 4:
				mq_h = 60 * unita;
				break;
			
			case 2:
			case 5:
				mq_h = 3600 * unita;
				break;
		}

		return mq_h;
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
			// Reads 7 registers from address 4, so the highest offset parse uses, [6], is in
			// range.
			cmd[0] = prot.createReadInputRegisterCommand(m_address, 4, 7);
	
			return cmd;
		}
		else
		{
			throw new Exception("Invalid protocol");
		}
	}
}
