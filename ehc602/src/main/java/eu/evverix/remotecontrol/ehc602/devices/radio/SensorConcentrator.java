package eu.evverix.remotecontrol.ehc602.devices.radio;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.config.helpers.VirtualDevConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.BitArrayDataPoint;
import eu.evverix.remotecontrol.ehc602.devices.BitDataPoint;
import eu.evverix.remotecontrol.ehc602.devices.DataPoint;
import eu.evverix.remotecontrol.ehc602.devices.RadioDeviceInterface;
import eu.evverix.remotecontrol.ehc602.devices.VirtualDevice;
import eu.evverix.remotecontrol.ehc602.devices.WriteDataPoint;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public abstract class SensorConcentrator extends VirtualDevice implements RadioDeviceInterface {
	/**
	 * Numero massimo di sonde collegabili al concentratore
	 */
	public static final int MAX_NUM_RADIO_PROBES = 40;

	/*
	 * Codici modello concentratore
	 */
	public static final int MODEL_CONC_40_PROBES = 3;
	public static final int MODEL_CONC_WITH_DATALOGGER = 4;

	/*
	 * Codici versioni concentratore con compact Modbus registers
	 */
	public static final int VERSION_CONC_PCP = 3;
	public static final int VERSION_CONC_COP = 4;
	public static final int VERSION_CONC_ATR = 5;

	/**
	 * Indirizzo della concentratore di default
	 */
	public static final int MB_ADDRESS_CONC_DEFAULT = 81;

	/*
	 * Registri Modbus
	 */
	protected static final int MB_REG_INPUT_GLOBAL_REGS_START = 0;
	protected static final int NUM_GLOBAL_REGISTERS = 15;
	protected static final int MB_REG_INPUT_COMPACT_REGS_START = 200;

	protected static final int MB_REG_INPUT_EXTENDED_REGS_START = 2000;
	protected static final int NUM_EXTENDED_REGS_PER_PROBE = 24;
	protected static final int EXTENDED_REGS_READ_FREQ = 64;

	protected static final int MB_REG_INPUT_NV_REGS_START = 12000;
	protected static final int NUM_NV_REGS_PER_PROBE = 6;

	protected static final int MB_REG_HOLD_SET_DATE = 24;
	protected static final int MB_REG_INPUT_GET_DATE = 24;

	protected static final int NUM_COMPACT_REGS_PER_PCP = 8;
	protected static final int MB_REG_INPUT_COMPACT_REGS_PCP_START = 500;

	protected static final int NUM_COMPACT_REGS_PER_COP = 7;
	protected static final int MB_REG_INPUT_COMPACT_REGS_COP_START = 900;

	protected static final int NUM_COMPACT_REGS_PER_ATR = 8;
	protected static final int MB_REG_INPUT_COMPACT_REGS_ATR_START = 1200;

	/**
	 * Ultima sonda iscritta
	 */
	protected int m_lastJoinedSensor = -1;
	/**
	 * Categoria dispositivo
	 */
	protected int m_cswCategory = 0;
	/**
	 * Modello del concentratore
	 */
	protected int m_productModel = 0;
	/**
	 * Versioni del concentratore
	 */
	protected int m_productVersion = 0;

	/**
	 * SSN del concentratore
	 */
	protected SSN m_ssn = new SSN();
	/**
	 * Step delle sonde
	 */
	protected int m_step = 6;
	/**
	 * Frequenza operativa
	 */
	protected double m_frequency = 0;
	/**
	 * RSSI
	 */
	protected int m_rssi = 0;
	/**
	 * Registri non volatili
	 */
	protected int[] m_nvRegs = new int[MAX_NUM_RADIO_PROBES * NUM_NV_REGS_PER_PROBE];

	/**
	 * Registri estesi
	 */
	protected int[] m_extRegs = new int[MAX_NUM_RADIO_PROBES * NUM_EXTENDED_REGS_PER_PROBE];

	/**
	 * Lista comandi
	 */
	protected Vector<CswCommand> m_commands = new Vector<CswCommand>();

	/**
	 *  Lista sonde associate al concentratore. La lista viene indicizzata con l'indirizzo
	 *  modbus della sonda
	 */
	protected HashMap<Integer, Sensor> m_sensors;

	/**
	 * Lista sensori trovati
	 */
	protected TreeMap<Integer, DetectedSensor> m_scannedSensors = null;

	/**
	 * Numero di sensori gestiti dal concentratore
	 */
	protected int m_numSensors = 0;

	/**
	 * Scan mode
	 */
	protected static final int SCAN_MODE_NOT_ACTIVE = 0; // Scan mode not active
	protected static final int SCAN_MODE_PHASE_1 = 1; // Scan mode phase 1: Read global registers
	protected static final int SCAN_MODE_PHASE_2 = 2; // Scan mode phase 2: Read NV / extended / compact registers
	protected int m_scanMode = SCAN_MODE_NOT_ACTIVE;

	/**
	 * Inidirizzo virtuale dei dispoisitivi SENSORE
	 */
	protected int m_sensorsVirtualAddress = 90;

	protected int m_extendedReadFreqCounter = 0;

	/**
	 * Costruttore
	 * @param virtualAddress	Indirizzo virtuale
	 * @param address		Indirizzo MODBUS (default = 81)
	 * @param uuid			Unique Id
	 * @param model			Modello
	 * @param baudrate		Codice del baudrate (SerialBus.BAUDRATE_*)
	 * @param parity		Parita' (SerialConnection.PARITY_*)
	 * @param description	Descrizione
	 * @param parent		Dispositivo 'genitore'
	 */
	public SensorConcentrator(int virtualAddress, int address, UUID uuid, String model, int baudrate, int parity, String description, BaseDevice parent) {
		super(virtualAddress, address, uuid, "csw", model, baudrate, parity, description, parent);

		this.m_sensors = new HashMap<Integer, Sensor>();
	}

	/**
	 * Inizializzazione dati
	 */
	@Override
	protected void initData() {
		super.initData();
		this.m_data = new DataPoint[0];
	}

	/**
	 * Restituisce una lista di dati contenente tutti i registri letti dal concentratore
	 *
	 * @return DataPoints dei sensori
	 */
	@Override
	public List<DataPoint> getDataPoints() {
		List<DataPoint> dataPoints = new ArrayList<DataPoint>();

		for (Map.Entry<Integer, Sensor> entry : m_sensors.entrySet()) {
			Sensor s = entry.getValue();

			List<DataPoint> sensorDataPoints = s.getDataPoints();
			// Each sensor's points are shifted by (address - 1) * the register block size, and the
			// names get the prefix s<address>_, so points from different sensors do not collide.
			int baseOffset = (s.getAddress() - 1) * Sensor.getRegistersSize();

			for (DataPoint dp : sensorDataPoints) {
				DataPoint newDP = null;

				String name = "s" + s.getAddress() + "_" + dp.getName();
				String descr = s.getDescription() + " - " + dp.getDescr();
				int offset = baseOffset + dp.getAddress();

				if (dp.isWriteable())
					newDP = new WriteDataPoint(dp.getId(), offset, dp.getType(), name, descr, dp.getTags(), dp.getUnit());
				else if (dp instanceof BitArrayDataPoint) {
					newDP = new BitArrayDataPoint(dp.getId(), offset, name, descr, dp.getTags(), dp.getUnit());
					for (BitDataPoint bitdp : ((BitArrayDataPoint)dp).getBits()) {
						String bitName = "s" + s.getAddress() + "_" + bitdp.getName();
						String bitDescr = s.getDescription() + " - " + bitdp.getDescr();
						((BitArrayDataPoint)newDP).addBit(bitdp.getId(), bitdp.getBit(), bitName, bitDescr, bitdp.getTags());
					}
				}
				else
					newDP = new DataPoint(dp.getId(), offset, dp.getType(), name, descr, dp.getTags(), dp.getUnit());

				dataPoints.add(newDP);
			}
		}

		return dataPoints;
	}

	/**
	 * Aggiunge la sonda alla lista di quelle gestite dal conc.
	 *
	 * @param sensor
	 */
	public void addSensor(Sensor sensor) {
		this.m_sensors.put(Integer.valueOf(sensor.getAddress()), sensor);
	}

	/**
	 * Rimuove la sonda alla lista di quelle gestite dal conc.
	 *
	 * @param sensor
	 */
	public void removeSensor(Sensor sensor) {
		this.m_sensors.remove(Integer.valueOf(sensor.getAddress()));
	}

	/**
	 * Parsing della risposta ad un comando
	 *
	 * @param index	Indice del comando nella lista dei comandi
	 * @param response	Risposta al comondo
	 * @throws Exception
	 */
	@Override
	public void parse(int index, byte[] response) throws Exception {
		int[] regs;

		regs = getProtocol().parse(response);
		if (regs != null) {
			// A valid response with an out-of-range index is silently ignored. Only an unparsable
			// response throws.
			if (index < m_commands.size()) {
				CswCommand command = m_commands.elementAt(index);

				parseCommand(command, regs);
			}
		}
		else {
			throw new Exception("Risposta non valida");
		}
	}

	/**
	 * Parsing della risposta ad un comando
	 *
	 * @param command	Comando eseguito
	 * @param regs		Lista di registri letti o scritti
	 */
	protected void parseCommand(CswCommand command, int[] regs) {

		// Command types: 0 is global, 1 is NV, 2 is compact, 3 sets the date, 4 reads the date, 5
		// is PCP, 6 is COP, 7 is ATR, 8 is extended and 9 is a single write. Types 3 and 9 need no
		// parsing.
		if (command.m_cmdType == 7)
			parseCompactATRRegs(command, regs);
		else if (command.m_cmdType == 6)
			parseCompactCOPRegs(command, regs);
		else if (command.m_cmdType == 5)
			parseCompactPCPRegs(command, regs);
		else {
			switch(command.m_cmdType) {
			case 0:
				parseGlobalRegs(regs);
				setNumOfSensors();
				break;
			case 2:
				parseCompactRegs(command, regs);
				break;
			case 8:
				parseExtendedRegs(command, regs);
				break;
			case 1:
				parseNvRegs(command, regs);
				break;
			case 4:
				Logger.log("Read back time, days = " + regs[0] + " minutes = " + regs[1]);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Parse dei registri compatti delle sonde ATR (modello 7)
	 *
	 * @param command	Comando eseguito
	 * @param regs		Registri
	 */
	protected void parseCompactATRRegs(CswCommand command, int[] regs) {
		int offset = 0;
		int numProbe;

		// The probe index comes from the command start address. With ATR register 1200 + 8*k the
		// index is k, and i + 1 is the sensor's Modbus address in m_sensors. An index of 40 or
		// more reads past the end of m_nvRegs and m_extRegs, and copyOfRange pads the result with
		// zeros.
		numProbe = (command.m_addr - MB_REG_INPUT_COMPACT_REGS_ATR_START) / NUM_COMPACT_REGS_PER_ATR;

		int numSensors = command.m_nregs / NUM_COMPACT_REGS_PER_ATR;

		// The model check relies on m_nvRegs already holding this probe's non-volatile data. This
		// holds because the NV read command is always queued before the compact reads in the same
		// cycle. Probes whose model is not 7 are skipped, but offset still advances so the next
		// probe stays aligned.
		for (int i = numProbe; i < numProbe + numSensors; i++ ) {
			int[] sensorRegs = Arrays.copyOfRange(regs, offset, offset + NUM_COMPACT_REGS_PER_ATR);
			int[] nvRegs = Arrays.copyOfRange(m_nvRegs, i * NUM_NV_REGS_PER_PROBE, i * NUM_NV_REGS_PER_PROBE + NUM_NV_REGS_PER_PROBE);
			int[] extRegs = Arrays.copyOfRange(m_extRegs, i * NUM_EXTENDED_REGS_PER_PROBE, i * NUM_EXTENDED_REGS_PER_PROBE + NUM_EXTENDED_REGS_PER_PROBE);
			int model = Sensor.getModel(nvRegs);

			if (model == 7) {
				if (m_scanMode == SCAN_MODE_PHASE_2)
					addDetectedSensor(i, new DetectedSensor(Sensor.getModel(nvRegs), Sensor.getVersion(nvRegs)));

				Sensor sensor = m_sensors.get(i + 1);
				if (sensor != null) {
					sensor.parseNonVolatileRegs(nvRegs);
					sensor.parseExtendedRegs(extRegs);
					sensor.parseCompactRegs(sensorRegs);
				}
			}

			offset += NUM_COMPACT_REGS_PER_ATR;
		}
	}

	/**
	 * Parse dei registri compatti delle sonde COP (modello 6)
	 *
	 * @param command	Comando eseguito
	 * @param regs		Registri
	 */
	protected void parseCompactCOPRegs(CswCommand command, int[] regs) {
		int offset = 0;
		int numProbe;

		// Same layout as the ATR block, using 7 registers per probe starting at 900. For example,
		// address 914 is probe index 2.
		numProbe = (command.m_addr - MB_REG_INPUT_COMPACT_REGS_COP_START) / NUM_COMPACT_REGS_PER_COP;

		int numSensors = command.m_nregs / NUM_COMPACT_REGS_PER_COP;

		for (int i = numProbe; i < numProbe + numSensors; i++ ) {
			int[] sensorRegs = Arrays.copyOfRange(regs, offset, offset + NUM_COMPACT_REGS_PER_COP);
			int[] nvRegs = Arrays.copyOfRange(m_nvRegs, i * NUM_NV_REGS_PER_PROBE, i * NUM_NV_REGS_PER_PROBE + NUM_NV_REGS_PER_PROBE);
			int[] extRegs = Arrays.copyOfRange(m_extRegs, i * NUM_EXTENDED_REGS_PER_PROBE, i * NUM_EXTENDED_REGS_PER_PROBE + NUM_EXTENDED_REGS_PER_PROBE);
			int model = Sensor.getModel(nvRegs);

			if (model == 6) {
				if (m_scanMode == SCAN_MODE_PHASE_2)
					addDetectedSensor(i, new DetectedSensor(Sensor.getModel(nvRegs), Sensor.getVersion(nvRegs)));

				Sensor sensor = m_sensors.get(i + 1);
				if (sensor != null) {
					sensor.parseNonVolatileRegs(nvRegs);
					sensor.parseExtendedRegs(extRegs);
					sensor.parseCompactRegs(sensorRegs);
				}
			}

			offset += NUM_COMPACT_REGS_PER_COP;
		}
	}

	/**
	 * Parse dei registri compatti delle sonde PCP (modello 5)
	 *
	 * @param command	Comando eseguito
	 * @param regs		Registri
	 */
	protected void parseCompactPCPRegs(CswCommand command, int[] regs) {
		int offset = 0;
		int numProbe;

		// Same layout as the ATR block, using 8 registers per probe starting at 500.
		numProbe = (command.m_addr -  MB_REG_INPUT_COMPACT_REGS_PCP_START) / NUM_COMPACT_REGS_PER_PCP;

		int numSensors = command.m_nregs / NUM_COMPACT_REGS_PER_PCP;

		for (int i = numProbe; i < numProbe + numSensors; i++ ) {
			int[] sensorRegs = Arrays.copyOfRange(regs, offset, offset + NUM_COMPACT_REGS_PER_PCP);
			int[] nvRegs = Arrays.copyOfRange(m_nvRegs, i * NUM_NV_REGS_PER_PROBE, i * NUM_NV_REGS_PER_PROBE + NUM_NV_REGS_PER_PROBE);
			int[] extRegs = Arrays.copyOfRange(m_extRegs, i * NUM_EXTENDED_REGS_PER_PROBE, i * NUM_EXTENDED_REGS_PER_PROBE + NUM_EXTENDED_REGS_PER_PROBE);
			int model = Sensor.getModel(nvRegs);

			if (model == 5) {
				if (m_scanMode == SCAN_MODE_PHASE_2)
					addDetectedSensor(i, new DetectedSensor(Sensor.getModel(nvRegs), Sensor.getVersion(nvRegs)));

				Sensor sensor = m_sensors.get(i + 1);
				if (sensor != null) {
					sensor.parseNonVolatileRegs(nvRegs);
					sensor.parseExtendedRegs(extRegs);
					sensor.parseCompactRegs(sensorRegs);
				}
			}

			offset += NUM_COMPACT_REGS_PER_PCP;
		}
	}

	/**
	 * Imposta il numero effettivo di sonde gestite
	 */
	protected abstract void setNumOfSensors();

	/**
	 * Indica se il concentratore e' dotato di datalogger interno
	 *
	 * @return Flag di datalogger interno
	 */
	public boolean hasDatalogger() {
		if (m_productModel >= MODEL_CONC_WITH_DATALOGGER)
			return true;

		return false;
	}

	/**
	 * Parse dei registri globali
	 *
	 * @param regs	Registri
	 */
	protected void parseGlobalRegs(int[] regs) {
		m_cswCategory = regs[0];
		// Register 1 packs the model in the high byte and the version in the low byte. For
		// example, 0x0405 gives model 4 and version 5.
		m_productModel = (regs[1] & 0xFF00) >> 8;
		m_productVersion = (regs[1] & 0xFF);
		m_step = regs[2];
		m_frequency = computeFrequency(regs[5]);
		m_rssi = regs[7];
		m_ssn.setDigit(0, regs[10]);
		m_ssn.setDigit(1, regs[11]);
		m_ssn.setDigit(2, regs[12]);
		m_ssn.setDigit(3, regs[13]);
		m_lastJoinedSensor = regs[14];
	}

	/**
	 * Parse registri non volatili
	 *
	 * @param command	Comando eseguito
	 * @param regs		Registri
	 */
	protected void parseNvRegs(CswCommand command, int[] regs) {
		int offset = 0;
		// Copies each probe's 6 NV registers into the cache at index*6. For example, a command at
		// 12024 with 12 registers fills probes 4 and 5. The later compact parses depend on this
		// cache.
		int numProbe = (command.m_addr - MB_REG_INPUT_NV_REGS_START) / NUM_NV_REGS_PER_PROBE;
		int numSensors = command.m_nregs / NUM_NV_REGS_PER_PROBE;

		for (int i = numProbe; i < numProbe + numSensors; i++) {

			for (int j = 0; j < NUM_NV_REGS_PER_PROBE; j++) {
				m_nvRegs[i * NUM_NV_REGS_PER_PROBE + j] = regs[offset + j];
			}
			offset += NUM_NV_REGS_PER_PROBE;
		}
	}

	/**
	 * Parse dei registri estesi
	 *
	 * @param command	Comando eseguito
	 * @param regs		Registri
	 */
	protected void parseExtendedRegs(CswCommand command, int[] regs) {
		int offset = 0;
		// Caches 24 registers per probe. These are refreshed only once every
		// EXTENDED_REGS_READ_FREQ cycles, so in between the compact parsers use the last values
		// read.
		int numProbe = (command.m_addr - MB_REG_INPUT_EXTENDED_REGS_START) / NUM_EXTENDED_REGS_PER_PROBE;
		int numSensors = command.m_nregs / NUM_EXTENDED_REGS_PER_PROBE;

		for (int i = numProbe; i < numProbe + numSensors; i++) {

			for (int j = 0; j < NUM_EXTENDED_REGS_PER_PROBE; j++) {
				m_extRegs[i * NUM_EXTENDED_REGS_PER_PROBE + j] = regs[offset + j];
			}
			offset += NUM_EXTENDED_REGS_PER_PROBE;
		}
	}

	/**
	 * Parse dei registri compatti
	 *
	 * @param command	Comando eseguito
	 * @param regs		Registri
	 */
	protected void parseCompactRegs(CswCommand command, int[] regs) {
		int offset = 0;
		int numProbe;

		// The generic compact block uses m_step registers per probe, and m_step is read from
		// global register 2. A changed step realigns every probe index, and a step of 0 throws
		// ArithmeticException here.
		numProbe = (command.m_addr - MB_REG_INPUT_COMPACT_REGS_START) / m_step;
		int numSensors = command.m_nregs / m_step;

		for (int i = numProbe; i < numProbe + numSensors; i++ ) {
			int[] sensorRegs = Arrays.copyOfRange(regs, offset, offset + m_step);
			int[] nvRegs = Arrays.copyOfRange(m_nvRegs, i * NUM_NV_REGS_PER_PROBE, i * NUM_NV_REGS_PER_PROBE + NUM_NV_REGS_PER_PROBE);
			int[] extRegs = Arrays.copyOfRange(m_extRegs, i * NUM_EXTENDED_REGS_PER_PROBE, i * NUM_EXTENDED_REGS_PER_PROBE + NUM_EXTENDED_REGS_PER_PROBE);
			int model = Sensor.getModel(nvRegs);

			// Only models 1 and 3 are read from the generic block. PCP, COP and ATR probes are
			// filled from their own blocks.
			if (isModelSupportedInCompactRegs(model)) {
				if (m_scanMode == SCAN_MODE_PHASE_2)
					addDetectedSensor(i, new DetectedSensor(Sensor.getModel(nvRegs), Sensor.getVersion(nvRegs)));

				Sensor sensor = m_sensors.get(i + 1);
				if (sensor != null) {
					sensor.parseNonVolatileRegs(nvRegs);
					sensor.parseExtendedRegs(extRegs);
					sensor.parseCompactRegs(sensorRegs);
				}
			}

			offset += m_step;
		}
	}

	/**
	 * Indica se il modello di sonda e' letto tramite i registri compatti generici (modelli 1 e 3)
	 *
	 * @param model	Modello della sonda
	 * @return	true se supportato
	 */
	protected boolean isModelSupportedInCompactRegs(int model) {
		if (model == 1 || model == 3)
			return true;
		return false;
	}
	/**
	 * Metodo per ottenere le sonde presenti sul bus
	 *
	 * @return Vettore contenente le sonde
	 */
	public Sensor[] getSensors() {
		Sensor[] nodes = (Sensor[]) this.m_sensors.values().toArray(new Sensor[0]);
		Arrays.sort(nodes);
		return nodes;
	}

	/**
	 * Metodo per ottenere la singola sonda per il concentratore
	 *
	 * @return Sonda
	 */
	public Sensor getSensor(int addr) {
	   return m_sensors.get(addr);
	}


	/**
	 * Recupera l'ultima lettura
	 *
	 * @return Data/oraultima lettura
	 */
	public Date getUltimaLettura() {

	   if (m_lastReadTime == null)
	       return null;

	   return m_lastReadTime.getTime();
	}

	/**
	 * Restituisce l'indirizzo dell'ultima sonda che ha fatto il join.
	 * Restituisce -1 se non ha mai fatto il join
	 *
	 * @return Indirizzo Modbus dell'ultima sonda
	 */
	public int getLastJoinedRemoteDevice() {
		return m_lastJoinedSensor;
	}

	/**
	 * Restituisce i dati di tutte le sonde iscritte al concentratore
	 *
	 * @return Dati letti
	 */
	@Override
	public String[] getCloudData() {
		Vector<String> data = new Vector<String>();

		for (Sensor s : getSensors()) {
			if (s.isJoined()) {
				String[] sensorData = s.getCloudData();

				for(String dato : sensorData)
					data.add(dato);
			}
		}

		return data.toArray(new String[data.size()]);
	}
	/**
	 * Restituisce il dato richiesto
	 *
	 * @param id	Indice del dato
	 * @return	Numero contente il dato
	 */
	@Override
	public Number getData(int id) {
		int sensorNum, regNum;
		float data = 0;

		// The id is split by 40 into a probe index and a register number. Registers whose number
		// is a multiple of 7 or 8, including 0, are divided by 10.
		sensorNum = id / MAX_NUM_RADIO_PROBES;
		regNum = id % MAX_NUM_RADIO_PROBES;

		data = getRegister(sensorNum, regNum);
		if (((regNum % 7) == 0) || ((regNum % 8) == 0))
			data = data / 10;

		return data;
	}


	/**
	 * Restituisce il registro di una sonda
	 *
	 * @param address	Indice della sonda (a partire da 0)
	 * @param register	Indice del registro
	 * @return	Valore del registro (0xFFFF se la sonda non esiste)
	 */
	public int getRegister(int address, int register) {
		int data = 0xFFFF;

		// m_sensors is keyed by the 1-based address, so address index 0 maps to sensor 1. A
		// missing sensor returns 0xFFFF.
		Sensor sensor = m_sensors.get(address + 1);
		if (sensor != null)
			data = sensor.getRegister(register);

		return data;
	}

	/**
	 * Restituisce il registro con indice specificato.
	 *
	 * @param id	Indice del dato
	 * @return	Numero contente il dato
	 */
	@Override
	public int getRegister(int id) {
		// The id is split by the sensor block size. The address is 1-based, matching the keys of
		// m_sensors.
		int address = (id / Sensor.getRegistersSize()) + 1;
		int e2pAddr = id % Sensor.getRegistersSize();

		Sensor s = m_sensors.get(address);
		if (s != null)
			return s.getRegister(e2pAddr);

		return 0xFFFF;
	}

	@Override
	public String getSSN() {
		return m_ssn.getAsString();
	}

	/**
	 * Restituisce l'unita' di misura per la label di indice id
	 *
	 * @param id	Indice del dato
	 * @return Unita' di misura per il dato
	 */
	@Override
	public String getMeasureUnit(int id) {
		return "";
	}

	/**
	 * Restituisce la descrizione del dato
	 *
	 * @param id	Indice del dato
	 * @return	Stringa con la descrizione del dato
	 */
	@Override
	public String getDataName(int id) {
		return "";
	}

	/**
	 * Metodo da invocare per cancellare i dati globali
	 */
	@Override
	public void clearData() {
	}

	@Override
	/**
	 * Restituisce il modello di prodotto
	 */
	public int getProductModel() {
		return m_productModel;
	}

	@Override
	/**
	 * Restituisce la versione di prodotto
	 */
	public int getProductVersion() {
		return m_productVersion;
	}

	/**
	 * Restituisce la descrizione del modello
	 * @return Descrizione del modello
	 */
	public String getProductModelDescr() {
		String descr = "";
		int probes = 0;
		String suffix = "";
		boolean isPCP = false;
		boolean isCOP = false;
		boolean isATR = false;

		// Models below 3 report 32 probes. Model 4 uses its version to choose the variant, and
		// models above 4 are treated as COP.
		if (m_productModel < MODEL_CONC_40_PROBES) {
			probes = 32;
		}
		else if (m_productModel == MODEL_CONC_40_PROBES) {
			probes = 40;
		}
		else if (m_productModel == MODEL_CONC_WITH_DATALOGGER) {
			if (m_productVersion == VERSION_CONC_PCP)
				isPCP = true;
			else if (m_productVersion == VERSION_CONC_COP)
				isCOP = true;
			else if (m_productVersion >= VERSION_CONC_ATR)
				isATR = true;
			probes = 40;
			suffix = "DL";
		}
		else if (m_productModel > MODEL_CONC_WITH_DATALOGGER) {
			isCOP = true;
			probes = 40;
			suffix = "DL";
		}

		if (isATR)
			descr = Messages.getDynamicString("RADIO.CSWModelATR", probes, suffix);
		else if (isPCP)
			descr = Messages.getDynamicString("RADIO.CSWModelPCP", probes, suffix);
		else if (isCOP)
			descr = Messages.getDynamicString("RADIO.CSWModelCOP", probes, suffix);
		else
			descr = Messages.getDynamicString("RADIO.CSWModel", probes, suffix);
		return descr;
	}

	/**
	 * Restituisce true se il concentratore supporta le sonde PCP
	 * @return true se almeno PCP
	 */
	public boolean supportPCP() {
		return supportPCP(m_productModel, m_productVersion);
	}

	/**
	 * Metodo per stabilire se il modello/versione del concentratore supporta le PCP
	 * @param model     Modello del concentratore
	 * @param version   Versione del concentratore
	 * @return  true se almeno PCP
	 */
	private boolean supportPCP(int model, int version) {
		// A concentrator supports the sub-families only when the model is at least 4. For example,
		// version 4 supports PCP and COP but not ATR.
		if (model >= MODEL_CONC_WITH_DATALOGGER && version >= VERSION_CONC_PCP)
			return true;
		else
			return false;
	}

	/**
	 * Restituisce true se il concentratore supporta le sonde COP
	 * @return true se almeno COP
	 */
	public boolean supportCOP() {
	    return supportCOP(m_productModel, m_productVersion);
	}

	/**
	 * Metodo per stabilire se il modello/versione del concentratore supporta le COP
	 * @param model     Modello del concentratore
	 * @param version   Versione del concentratore
	 * @return  true se almeno COP
	 */
	private boolean supportCOP(int model, int version) {
		if (model >= MODEL_CONC_WITH_DATALOGGER && version >= VERSION_CONC_COP)
			return true;
		else
			return false;
	}

	/**
	 * Restituisce true se il concentratore supporta le sonde ATR
	 * @return true se almeno ATR
	 */
	public boolean supportATR() {
		return supportATR(m_productModel, m_productVersion);
	}

	/**
	 * Metodo per stabilire se il modello/versione del concentratore supporta le ATR
	 * @param model     Modello del concentratore
	 * @param version   Versione del concentratore
	 * @return  true se almeno ATR
	 */
	private boolean supportATR(int model, int version) {
		if (model >= MODEL_CONC_WITH_DATALOGGER && version >= VERSION_CONC_ATR)
			return true;
		else
			return false;
	}

	/**
	 * Restituisce l'RSSI
	 *
	 * @return RSSI
	 */
	public int getRssi() {
		return m_rssi;
	}

	/**
	 * Restituisce l'SSN del concentratore
	 *
	 * @return SSN
	 */
	public String getSsn() {
		return m_ssn.getAsString();
	}

	/**
	 * Restituisce il valore corrente della frequenza
	 *
	 * @return Frequenza
	 */
	@Override
	public double getFrequency() {
		return m_frequency;
	}

	/**
	 * Calcola il valore della frequenza
	 *
	 * @param freq	Valore iniziale
	 * @return	Frequenza finale
	 */
	private double computeFrequency(int freq) {
		int mhz, khz;

		mhz = (freq & 0xFF00) >> 8;
		khz = freq & 0x00FF;

		// The high byte adds whole MHz to 868 and the low byte adds 5 kHz steps. For example,
		// 0x0102 gives 869.010.
		return (double)(868000 + mhz * 1000 + khz * 5) / 1000;
	}

	@Override
	/**
	 * Nessun dato locale da aggiornare
	 */
	protected void updateData() {
	}

	@Override
	/**
	 * Restituisce la lista ordinata di comandi Modbus
	 */
	public byte[][] getCommands() throws Exception {
		if (m_scanMode == SCAN_MODE_NOT_ACTIVE) {
			m_commands.clear();

			m_commands.add(new CswCommand(0, MB_REG_INPUT_GLOBAL_REGS_START, NUM_GLOBAL_REGISTERS));
		    if (m_numSensors > 0)
		    	addReadCommands(m_numSensors);

		    if (hasDatalogger()) {
		    	// Comando per aggiornare data/ora nel concentratore
		    	m_commands.add(new CswCommand(3, MB_REG_HOLD_SET_DATE, 2));

		    	// Comando per rileggere data/ora dal concentratore
		    	m_commands.add(new CswCommand(4, MB_REG_INPUT_GET_DATE, 2));
		    }
		}
		else
			return getCommandsScanMode();

		return createCommands();
	}

	/**
	 * Comandi relativi alla procedura di scansione
	 *
	 * @return	I comandi
	 * @throws Exception
	 */
	private byte[][] getCommandsScanMode() throws Exception {
		m_commands.clear();

		if (m_scanMode == SCAN_MODE_PHASE_1) {
			m_commands.add(new CswCommand(0, MB_REG_INPUT_GLOBAL_REGS_START, NUM_GLOBAL_REGISTERS));
		}
		else if (m_scanMode == SCAN_MODE_PHASE_2) {
			if (m_numSensors > 0) {
				addReadCommands(m_numSensors);
			}
		}
		return createCommands();
	}

	/**
	 * Restituisce la lista ordinata di comandi Modbus
	 * @throws Exception
	 */
	protected byte[][] createCommands() throws Exception {

		byte[][] commands = new byte[m_commands.size()][];

		for (int i = 0; i < m_commands.size(); i++) {
			CswCommand command = m_commands.elementAt(i);

			// Type 3 writes the current date and time as two registers: days since 1/1/2000, and
			// minutes since midnight. For example, 14:30 gives 870.
			if (command.m_cmdType == 3) {
			    Calendar cal = SysTime.getCalendar();
			    Calendar calRif = SysTime.getCalendar();
			    // Milliseconds are not reset by set(). The whole-day truncation in the next step
			    // absorbs this difference.
			    calRif.set(2000, 0, 1, 0, 0, 0);

			    long msDiff = cal.getTime().getTime() - calRif.getTime().getTime();
			    int[] regs = new int[2];

			    // Giorni trascorsi dal 1/1/2000
			    regs[0] = (int) TimeUnit.DAYS.convert(msDiff, TimeUnit.MILLISECONDS);

			    // Minuti correnti
			    regs[1] = (cal.get(Calendar.HOUR_OF_DAY)*60) + cal.get(Calendar.MINUTE);
			    Logger.log("Synchronize datalogger time, days = " + regs[0] + " minutes = " + regs[1]);
				commands[i] = getProtocol().createWriteMultipleRegisterCommand(this.m_address, command.m_addr, regs);
			}
			else if (command.m_cmdType == 9) {
				commands[i] = getProtocol().createWriteSingleRegisterCommand(this.m_address, command.m_addr, command.m_writeValue);
			}
			else {
				commands[i] = getProtocol().createReadInputRegisterCommand(this.m_address, command.m_addr, command.m_nregs);
			}
		}

		return commands;
	}

	/**
	 * Aggiunge i comandi per la lettura dei dati dalle radio probes.
	 * Il metodo aggiunge solo comandi fino all'ultima sonda iscritta
	 * al concentratore.
	 *
	 * @param numSensors	Numero di sensori facenti riferimento al concentratore
	 */
	protected void addReadCommands(int numSensors) {
		int nvBatchMaxValue = 16;
		int compactBatchMaxValue = 16;
		int pcpBatchMaxValue = 12;
		int copBatchMaxValue = 14;
		int atrBatchMaxValue = 12;
		int extBatchMaxValue = 4;
		int readSensors = numSensors;

		/*
		 * Comandi per concentratore collegato ad un Bridge: batch di dimensione ridotta
		 */
		if (m_parent instanceof Bridge) {
			nvBatchMaxValue = 4;
			compactBatchMaxValue = 4;
			pcpBatchMaxValue = 3;
			copBatchMaxValue = 3;
			atrBatchMaxValue = 3;
			extBatchMaxValue = 1;
		}

		// Se e' nota l'ultima sonda iscritta al concentratore, allora
		// leggo a partire dalla prima fino a quella
		if (m_lastJoinedSensor != -1) {
			readSensors = m_lastJoinedSensor;
		}

		// Order matters. NV and extended reads must come before the compact reads so that the
		// compact parsers see current model data.
		addReadCommands(1, MB_REG_INPUT_NV_REGS_START, readSensors, nvBatchMaxValue, NUM_NV_REGS_PER_PROBE);
		// The extended registers are queued only when the counter is 0, which is once every 64
		// cycles. The counter wraps back to 0 after 63.
		if (m_extendedReadFreqCounter == 0) {
			addReadCommands(8, MB_REG_INPUT_EXTENDED_REGS_START, readSensors, extBatchMaxValue, NUM_EXTENDED_REGS_PER_PROBE);
		}
		m_extendedReadFreqCounter = (m_extendedReadFreqCounter + 1) % EXTENDED_REGS_READ_FREQ;
		addReadCommands(2, MB_REG_INPUT_COMPACT_REGS_START, readSensors, compactBatchMaxValue, m_step);

		if (supportPCP()) {
			addReadCommands(5, MB_REG_INPUT_COMPACT_REGS_PCP_START, readSensors, pcpBatchMaxValue, NUM_COMPACT_REGS_PER_PCP);
		}
		if (supportCOP()) {
			addReadCommands(6, MB_REG_INPUT_COMPACT_REGS_COP_START, readSensors, copBatchMaxValue, NUM_COMPACT_REGS_PER_COP);
		}
		if (supportATR()) {
			addReadCommands(7, MB_REG_INPUT_COMPACT_REGS_ATR_START, readSensors, atrBatchMaxValue, NUM_COMPACT_REGS_PER_ATR);
			addATRWriteStatusCommands();
		}
	}

	/**
	 * Verifica se ci sono sonde ATR pronte per un comando di scrittura e aggiunge
	 * il comando di scrittura dello status
	 */
	private void addATRWriteStatusCommands() {
		for (Map.Entry<Integer, Sensor> entry : m_sensors.entrySet()) {
	       Sensor s = entry.getValue();
	       if (s instanceof ATR868) {
	           ATR868 atr868 = (ATR868)s;
	           // The status write is queued once and then the flag is reset, so each pending write
	           // is sent only in this cycle's command list.
	           if (atr868.writeReady()) {
	               addWriteCommand(9, atr868.getAddress() - 1, atr868.getHoldingReg(0));
	               atr868.resetWrite();
            }
	       }
        }
	}

	/**
	 * Aggiunge i comandi di lettura per uno specifico tipo di dato
	 *
	 * @param type		Tipo di comando
	 * @param startAddr	Indirizzo di partenza
	 * @param numSensors	Numero di sensori
	 * @param batchSize Dimensione del batch
	 * @param regsPerSensor Numero di registri letti per ogni modulo
	 */
	protected void addReadCommands(int type, int startAddr, int numSensors, int batchSize, int regsPerSensor) {
		// Splits numSensors probes into ceil(numSensors / batchSize) read commands, each covering
		// whole probes only. For example, 40 probes with batch 16 and 6 registers per probe give
		// reads of 96, 96 and 48 registers at 12000, 12096 and 12192. Zero probes add no command,
		// and batchSize must be positive or the division throws.
		int numBatches = numSensors / batchSize;
	    if ((numSensors % batchSize) > 0) numBatches++;

	    int rem = numSensors;
	    for (int i=0; i<numBatches; i++) {
	        int amount = rem > batchSize ? batchSize : rem;
	        m_commands.add(new CswCommand(type, startAddr, amount * regsPerSensor));

	        // Each batch starts where the previous one ended, so the batches cover one contiguous
	        // register block with no gaps or overlap.
	        startAddr += amount * regsPerSensor;
	        rem -= amount;
	    }
	}

	/**
	 * Aggiunge un comando di scrittura di un singolo registro (indirizzo spostato di 50)
	 *
	 * @param type			Tipo di comando
	 * @param writeAddress	Indirizzo di scrittura
	 * @param value			Valore da scrivere
	 */
	protected void addWriteCommand(int type, int writeAddress, int value) {
		// The holding register written is the probe index plus 50. For example, the probe at
		// Modbus address 3 writes register 52.
		m_commands.add(new CswCommand(type, writeAddress + 50, 1, value));
	}

	@Override
	/**
	 * Metodo per ottenere il protocollo
	 *
	 * @return	Modbus master RTU protocol
	 */
	public ModbusMasterProtocol getProtocol() throws Exception {

    	if (m_protocol == null) {
            if (m_parent.getPort() == null) throw new Exception("Error: comm port not specified!");
            m_protocol = new ModbusMasterRtuProtocol(m_parent.getPort());
    	}

    	// The protocol is created lazily on the parent's port. It throws if that port is not set.
    	return (ModbusMasterRtuProtocol)m_protocol;
	}

	/**
	 * Scansione sensori collegati alla radio
	 *
	 * @return	Lista dei sensori trovati
	 */
	public TreeMap<Integer, Sensor> scanForSensors() {

		if (m_scannedSensors == null)
			m_scannedSensors = new TreeMap<Integer, DetectedSensor>();
		else
			m_scannedSensors.clear();

		// Phase 2 runs only if the phase 1 read succeeded. The mode always returns to NOT_ACTIVE
		// afterwards, so normal polling resumes.
		m_scanMode = SCAN_MODE_PHASE_1;
		if (readData(true)) {
			m_scanMode = SCAN_MODE_PHASE_2;
			readData(true);
		}
		m_scanMode = SCAN_MODE_NOT_ACTIVE;

		return getDetectedSensors();
	}

	/**
	 * Memorizza informazioni su sonda trovata in fase di scan
	 *
	 * @param index     Indice lista sensori
	 * @param sensor    Informazioni sul sensore
	 */
	protected void addDetectedSensor(int index, DetectedSensor sensor) {
		Sensor deviceExisting = m_sensors.get(index + 1);

		Logger.log("Add detected sensor, index = " + (index + 1) + " model: " + sensor.model + " version: " + sensor.version + " result model = " + (deviceExisting == null ? "Not found" : deviceExisting.getProductModel()));
		// Only addresses with no configured sensor are reported, so already-configured probes are
		// not proposed again.
		if (deviceExisting == null)
			m_scannedSensors.put(index, sensor);
	}

	/**
	 * Restituisce la lista sonda trovate in fase di scan.
	 * Per ogni sonda creo un'istanza che viene restituita
	 * al metodo chiamante
	 *
	 * @return Mappa con le sonde, la chiave e' l'indirizzo logico
	 */
	private TreeMap<Integer, Sensor> getDetectedSensors() {
		TreeMap<Integer, Sensor> detectedSensors = new TreeMap<Integer, Sensor>();

		for (Map.Entry<Integer, DetectedSensor> entry : m_scannedSensors.entrySet()) {
			Integer key = entry.getKey();
			DetectedSensor detected = entry.getValue();
			UUID uuid = UUID.randomUUID();
			Sensor sensor = null;
			// A failed virtual address lookup (-1) skips the probe. Each successful lookup
			// advances the search start, so two new probes never get the same address.
			int virtualAddress = createVirtualAddress();
			if (virtualAddress != -1) {
				int address = key + 1;
				String description = Messages.getDynamicString("RADIO.Sensor", address);
				sensor = createDevice(detected.model, detected.version, virtualAddress, address, uuid, description);
				if (sensor != null) {
					detectedSensors.put(address, sensor);
				}
			}
		}
		return detectedSensors;
	}

	/**
	 * Creazione della sonda
	 *
	 * @param model             Modello
	 * @param version           Versione
	 * @param virtualAddress    Indirizzo virtuale
	 * @param address           Indirizzo logico
	 * @param uuid              UUID
	 * @param description       Descrizione
	 * @return  sonda creata
	 */
	protected abstract Sensor createDevice(int model, int version, int virtualAddress, int address, UUID uuid, String description);
	/**
	 * Restituisce il primo indirizzo virtuale libero per una nuova sonda
	 */
	private int createVirtualAddress() {
		int virtualAddress = VirtualDevConfigurationHelper.findFirstFreeVirtualAddress(m_sensorsVirtualAddress);

		// After a -1 result the next search restarts from 0.
		m_sensorsVirtualAddress = virtualAddress + 1;

		return virtualAddress;
	}

	@Override
	protected int getDiagnosticOffset() {
		return 0;
	}

	protected class DetectedSensor {
		public int model = 0;
		public int version = 0;

		public DetectedSensor(int model, int version) {
			this.model = model;
			this.version = version;
		}
	}
}
