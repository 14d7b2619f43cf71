package eu.evverix.remotecontrol.ehc602.devices.wiredSensor;

import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusData;
import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusUtility;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.Hashtable;
import java.util.UUID;

/**
 * Classe per la gestione del sensore di qualita' aria Sac002
 */
public class SAC002Mbus extends MBusSensor 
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
	public SAC002Mbus(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent)
	{
		// 4 and 2 are the baud code (SerialBus.BAUDRATE_2400) and parity
		// (SerialConnection.PARITY_EVEN) passed to the base class.
		super(virtualAddress, address, uuid, "sac002mbus", 4, 2, description, parent);
		// A 2500 ms receive timeout is used for every frame in sendCommands.
		m_recvTimeout = 2500;
	}

	/**
	 * Inizializza le strutture dati interne
	 */
	@Override
	protected void initData()
	{
		super.initData();

		for(int i = 0; i < m_data.length; i++)
		{
			// Every slot starts unavailable; only data that actually arrives through parse fills
			// them.
			m_data[i].setUnavailable();
		}
	}

	/**
	* Invia i comandi al sensore.
	 *
	 */
	@Override
	protected void sendCommands() throws Exception
	{
		// variabili
		byte[] raw = null;
		// Only the low byte of m_address is sent on the bus.
		byte address = (byte) (m_address & 0xFF);
		// Ensures m_protocol exists before it is passed to sendAndRecv, and throws if no port is
		// set.
		getProtocol();

		// primo comando
		raw = sendAndRecv(composeCommand(address, (byte) 64), m_baudrate, m_parity, m_recvTimeout, m_protocol);
		// The reply to the first frame is parsed with index 0, even though the base parse ignores
		// the index.
		parse(0, raw);

		// first C-Field
		int cinit = 91;

		// Repeats while the parser reports that more telegrams are pending; the exit depends only
		// on the parser.
		while(hasMoreTelegrams()) // sequential data reading
		{
			// The first follow-up frame uses 91 and then alternates with 91 ^ 0x20 = 123, so each
			// request differs from the one before it.
			raw = sendAndRecv(composeCommand(address, (byte) cinit), m_baudrate, m_parity, m_recvTimeout, m_protocol);
			parse(1, raw);
			// alterna il bit 0x20 del C-Field
			cinit = (cinit ^ 0x20);
		}
	}

	/**
	 * interpreta i dati in arrivo dall'MBus
	 *
	 * @param nInd indice del comando inviato
	 * @param rxBuffer stringa di risposta
	 *
	 * @throws Exception
	 */
	@Override
	public void parse(int nInd, byte[] rxBuffer) throws Exception
	{
		super.parse(nInd, rxBuffer);
	}

	/**
	 * Traduttore dati primitivi a dati significativi
	 *
	 *
	 * @param data oggetto di astrazione MBus del dato
	 * @param storageNumber memorizzato nel DIF & DIFES "Storage NR" field
	 * @param unitBit memorizzato .. in ogni DIFES
	 * @param function il "Function Field " type (l`ultimo) memorizzato nel DIF
	 * @param tariff tiatura del dato
	 * @param dif DIF grezzo
	 * @param dife ULTIMO DIFE grezzo letto (-1 se nessuno)
	 * @param difExt array degli estensori di indice di memoria
	 * @param vif dimensionalita' del dato
	 * @param vifExt array degli estensori di dimensionalita
	 * @return dato tradotto
	 */
	@Override
	public MBusData translate(MBusData data, long storageNumber, int unitBit, int function, int tariff, int dif,
	                          int dife, int[] difExt, int vif, int[] vifExt)
	{
		
		int type = -1;
		
		// The length check keeps vifExt[0] from going out of bounds when no extension is present.
		if(vif == 0xFD && vifExt.length >= 1)
		{
			type = MBusUtility.getMeasureTypeFD(vifExt[0]);
	
			switch(type)
			{
				// Type 14 from getMeasureTypeFD is routed to translateDimensionless; other types
				// leave data untouched.
				case 14:
					translateDimensionless(data, storageNumber, unitBit, function, tariff, dif, dife, difExt, vif, vifExt);
					break;
			}
		}
		else
		{	
			type = MBusUtility.getMeasureType(vif);
			
			switch(type)
			{
				// Type 13 is routed to translateExternalTemperature.
				case 13:
					translateExternalTemperature(data, storageNumber, unitBit, function, tariff, dif, dife, difExt, vif, vifExt);
					break;
			}
		}

		// The same object passed in is always returned, translated or not.
		return data;
	}

	/**
	* Routine di codifica del segnale
	 *
	 * @param dif DIF grezzo
	 * @param dife ULTIMO DIFE grezzo letto (-1 se nessuno)
	 * @param difExt array degli estensori di indice di memoria
	 * @param vif dimensionalita' del dato
	 * @param vifExt array degli estensori di dimensionalita
	 * @param number valore grezzo del dato
	 * @return oggetto di astrazione dati rappresentante il dato fisico della grandezza
	 */
	@Override
	public MBusData decode(int dif, int dife, int[] difExt, int vif, int[] vifExt, Number number)
	{
		int type = -1;
		MBusData result = null;

		if(vif == 0xFD && vifExt.length >= 1)
		{
			type = MBusUtility.getMeasureTypeFD(vifExt[0]);
	
			switch(type)
			{
				case 14:
					// Types not matched here leave result null.
					result = decodeDimensionless(dif, vif, vifExt, number);
					break;
			}
		}
		else
		{
			type = MBusUtility.getMeasureType(vif);
			
			switch(type)
			{
				case 13:
					// Note that decode matches type 13 for temperature, as translate does.
					result = decodeTemperature(vif, vifExt, number);
					break;
			}
		}
		
		return result;
	}
	
	/**
	 * Routine di traduzione dei dati specifici del costruttore
	 * 
	 * @param values dati specifici del costruttore
	 * @return dati interpretati
	 */
	@Override
	public Hashtable<Integer, MBusData> translateManufacturerSpecificData(int[] values)
	{
		// No manufacturer-specific data is interpreted for this device.
		return null;
	}

	// routine per la traduzione significativa dei dati
	protected void translateExternalTemperature(MBusData data, long storageNumber, int unitBit, int function, int tariff, int dif,
	                                            int dife, int[] difExt, int vif, int[] vifExt)
	{
		if(storageNumber == 0 && function == 0)
		{
			// Key 0 matches TEMPERATURE in GenericWiredSensor, so the reading lands in that slot
			// of m_data.
			data.translated(0, "Temperatura esterna");
		}
	}

	protected void translateDimensionless(MBusData data, long storageNumber, int unitBit, int function, int tariff, int dif,
	                                      int dife, int[] difExt, int vif, int[] vifExt)
	{
		if(storageNumber == 0 && function == 0)
		{
			// DIF values 1 and 2 map to keys HUMIDITY_REL and CO2.
			if (dif == 1)
			{
				data.translated(1, "Umidit\u00c3\u00a0");
			}
			else if (dif == 2)
			{
				data.translated(2, "CO2");
			}
		}
	}

	// routine per la conversione significativa del dato utile (codifica secondo il VIF)
	protected MBusData decodeTemperature(int vif, int[] vifExt, Number data)
	{
		int p0 = MBusUtility.getPowerBits2(vif);
		// Scales by 10^(p0-3); for example p0 = 2 with a raw value of 215 gives 21.5.
		double d = data.doubleValue() * Math.pow(10, (p0 - 3));
		return new MBusData(d, "\u00c2\u00b0C", "Temperature");
	}

	protected MBusData decodeDimensionless(int dif, int vif, int[] vifExt, Number data)
	{
		if (dif == 1)
		{
			return new MBusData(data, "%", "Humidity");
		}
		else if (dif == 2)
		{
			return new MBusData(data, "ppm", "CO2");
		}

		// Any other dif gives null.
		return null;
	}
}
