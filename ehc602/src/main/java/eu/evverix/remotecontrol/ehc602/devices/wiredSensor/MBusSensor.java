package eu.evverix.remotecontrol.ehc602.devices.wiredSensor;

import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusData;
import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusDeviceInterface;
import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusParser;
import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusProtocol;
import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusUtility;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;

/**
 * M-Bus variant: readings come from M-Bus telegrams parsed by MBusParser, instead of from Modbus
 * registers.
 */
public abstract class MBusSensor extends GenericWiredSensor implements MBusDeviceInterface
{
	protected MBusParser m_parser = null;


	/**
	 * Costruttore
	 *
	 * @param virtualAddress numerico identificativo del device virtuale
	 * @param address indirizzo del device sul bus
	 * @param uuid id alfanumerico del device virtuale
	 * @param model tipo testuale del device
	 * @param baudrate codice del baudrate (SerialBus.BAUDRATE_*)
	 * @param parity parita' (SerialConnection.PARITY_*)
	 * @param description nome di default del device
	 * @param parent riferimento al device padre
	 */
	public MBusSensor(int virtualAddress, int address, UUID uuid, String model, int baudrate, int parity, String description,
	                  BaseDevice parent)
	{
		super(virtualAddress, address, baudrate, parity, uuid, model, description, parent);
		// The parser calls back into this device through MBusDeviceInterface to translate and
		// decode data records.
		m_parser = new MBusParser(this);
	}

	/**
	* Indica il numero di comandi da inviare al sensore per la lettura della grandezza fisica
	*
	* @return numero di comandi da inviare al sensore per la lettura della grandezza fisica
	 */
	public int getNumCommands()
	{
		// This must match the number of frames built in getCommands.
		return 2;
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
		// Only the low byte of m_address is used, so addresses above 255 wrap around.
		byte address = (byte) (m_address & 0xFF);
		// Called only for its side effect: it creates m_protocol, or throws when no port is set.
		getProtocol();
		byte[][] cmd = new byte[2][];
		// These are two fixed control codes; the second also appears as the starting C-field in
		// SAC002Mbus.sendCommands.
		cmd[0] = composeCommand(address, (byte) 64);
		cmd[1] = composeCommand(address, (byte) 91);

		return cmd;
	}

	/**
	 * Compose command frame
	 *
	 * @param address device's address
	 * @param function function to call
	 * @return byte array
	 */
	protected byte[] composeCommand(byte address, byte function)
	{
		byte[] cmd = null;
		int frameSize = 5;
		cmd = new byte[2];
		cmd[0] = function;
		cmd[1] = address;
		// The checksum covers only the function and address bytes, which is why this two-byte
		// array is built first.
		byte crc = MBusUtility.checksum(cmd);
		cmd = new byte[frameSize];
		// The frame is five bytes: start byte, function, address, checksum, stop byte.
		cmd[0] = 16;
		cmd[1] = function;
		cmd[2] = address;
		cmd[3] = crc;
		cmd[4] = 22;
		return cmd;
	}

	/**
	 * Controlla se ci sono altri telegrammi da inviare
	 * 
	 * @return true se ci sono altri telegrammi, false altrimenti
	 */
	protected boolean hasMoreTelegrams()
	{
		return m_parser.hasMoreTelegrams();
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
		//
		// Parsing unico della risposta, indipendentemente da quale richiesta l'ha generata.
		//
		Hashtable<Integer, MBusData> values = m_parser.parse(rxBuffer);

		// A null result means nothing to store, so the data points keep their previous values.
		if(values != null)
		{
			Enumeration<Integer> index = values.keys();
			// This relies on keys() and elements() of one Hashtable walking the entries in the
			// same order, so each key pairs with its value.
			Enumeration<MBusData> objects = values.elements();

			while(index.hasMoreElements()) // parsing elementi
			{
				Integer i = index.nextElement();
				MBusData next = objects.nextElement();
				int j = (int)i;

				// Entries with keys beyond the six slots are skipped.
				if(j < m_data.length)
				{
					if(next.isNumber())
					{
						setData(next.getData(), j);
					}
					else
					{
						float f = 0;
						String str = next.getValue();

						try
						{
							f = Float.parseFloat(str);
						}
						catch(NumberFormatException nf)
						{
							Logger.logException(nf);
						}
						// If the text cannot be parsed, the exception is logged and 0 is stored
						// instead.
						setData((double) f, j);
					}
				}
			}
		}
	}

	/**
	 * Invia il dato al DataPoint corretto
	 * 
	 * @param data dato
	 * @param id identificativo del datpoint da aggiornare
	 */
	private void setData(Number data, int id)
	{
		// i tipi 0 e 1 ricevono il valore intero, gli altri il valore float
		if(m_data[id].getType() != 0 && m_data[id].getType() != 1)
		{
			float value = data.floatValue();
			m_data[id].setFloatValue(value);
		}
		else
		{
			// Integer-type points get the value truncated to int, so 23.9 becomes 23.
			int value = (int)data.longValue();
			m_data[id].setIntValue(value);
		}
	}

	/**
	 * Lettore del protocollo
	 * 
	 * @return istanza del protocollo
	 * @throws Exception 
	 */
	@Override 
	public Protocol getProtocol() throws Exception
	{
		if(m_protocol == null)
		{
			if(m_parent.getPort() == null)
			{
				throw new Exception("Error: comm port not specified!");
			}

			m_protocol = new MBusProtocol(m_parent.getPort());
		}
		// This overrides the Modbus protocol of the base class, so M-Bus sensors never go through
		// ModbusMasterRtuProtocol.
		return m_protocol;
	}
}
