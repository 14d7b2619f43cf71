package eu.evverix.remotecontrol.ehc602.devices.wiredSensor;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusUtility;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

/**
 * Classe per la gestione di sensori di pressione differenziale ProdualPelM
 */
public class ProdualPelM extends GenericWiredSensor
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
	public ProdualPelM(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent)
	{
		// baudrate and parity are both 0 here, the same as the other Modbus sensors.
		super(virtualAddress, address, 0, 0, uuid, "produalpelm", description, parent);
	}

	/**
	 * Inizializza le strutture dati interne
	 */
	@Override
	protected void initData()
	{
		// Only differential pressure is served; every other slot is marked unavailable after the
		// base setup.
		super.initData();

		m_data[TEMPERATURE].setUnavailable();
		m_data[HUMIDITY_REL].setUnavailable();
		m_data[CO2].setUnavailable();

		// m_data[PRESSURE]  -> diff. pressure allowed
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
				// A null parse result is reported as an exception rather than leaving stale values
				// in place.
				throw new Exception("Risposta non valida");
			}
	
			switch(nInd)
			{
				case 0:
					// Register 0 is read as a signed value through two's complement, so negative
					// differential pressure is kept.
					m_data[PRESSURE].setFloatValue(ModbusUtility.twosToSignedInt(registryData[0]));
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
			// Reads 4 input registers from address 0; only the first one is used in parse.
			cmd[0] = prot.createReadInputRegisterCommand(m_address, 0, 4);
	
			return cmd;
		}
		else
		{
			throw new Exception("Invalid protocol");
		}
	}
}
