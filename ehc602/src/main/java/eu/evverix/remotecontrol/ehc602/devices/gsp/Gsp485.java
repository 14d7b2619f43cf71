/*
 * Polls a two-channel pulse counter over a serial line and turns its replies into scaled readings.
 * getCommands builds one framed ASCII request per channel, and parse reads the hex counter in each
 * reply into the data point with the same index, so the command array order must match the data
 * point order. The readers getCloudData, getComputedPulse, getData and getRegister all apply each
 * channel's multiplier and offset, which default to 1 and 0 until setMultiplierInfo replaces them.
 * setMultiplierInfo writes descriptions into m_data, so it needs initData to have run first.
 */
package eu.evverix.remotecontrol.ehc602.devices.gsp;

import eu.evverix.remotecontrol.ehc602.comm.serial.SerialRawProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.DataPoint;
import eu.evverix.remotecontrol.ehc602.devices.VirtualDevice;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.util.UUID;

/**
 * Pulses counter with two channels, read over a serial line
 */
public class Gsp485 extends VirtualDevice {
	public static final int NUM_OF_MEASURES = 2;
	public static final int IMPULSI_TOTALI_1 = 0;
	public static final int IMPULSI_TOTALI_2 = 1;

        protected String[] m_descrIn = new String[NUM_OF_MEASURES];
	protected double[] m_multiplierIn = new double[NUM_OF_MEASURES];
	protected String[] m_uomIn = new String[NUM_OF_MEASURES];
	protected double[] m_offsetIn = new double[NUM_OF_MEASURES];
        
        /**
         * Equals 4, since each measure takes two 16-bit registers in getRegister.
         */
        public static final int DIAGNOSTICS_OFFSET = NUM_OF_MEASURES*2;
	
        protected static final String DP_NAME_PulseCount 
            = "totalNoOfPulses%d";

        
	public Gsp485(int slot, int address, UUID code, String name,
                BaseDevice parent) {

		super(slot, address, code, "gsp",
                      "gsp485", 0, 0, name, parent);
                // With multiplier 1 and offset 0, scaled values equal the raw counts until
                // setMultiplierInfo is called.
                for ( int i = 0; i < m_multiplierIn.length; i++ ) {
                    m_multiplierIn[i] = 1;
                    m_offsetIn[i] = 0;
                }
	}
	
	@Override
        protected void initData() {
                super.initData();
                
                // The index returned by the first createDataPoint call feeds the second; the
                // second call's result is not kept.
                m_data = new DataPoint[NUM_OF_MEASURES];
                int dp = 0;
                dp = createDataPoint(IMPULSI_TOTALI_1, dp, 2,
                      "volume " + getObjHisTags("ai", 1),null);
		createDataPoint(IMPULSI_TOTALI_2, dp, 2,
                    "volume " + getObjHisTags("ai", 2),null);
	}
	public void setMultiplierInfo(String descr1, double multiplier1,
                    String uom1, double offset1,
                    String descr2, double multiplier2,
                    String uom2, double offset2) {
		m_descrIn[IMPULSI_TOTALI_1] = descr1;
		m_descrIn[IMPULSI_TOTALI_2] = descr2;
		m_multiplierIn[IMPULSI_TOTALI_1] = multiplier1;
		m_multiplierIn[IMPULSI_TOTALI_2] = multiplier2;
		m_uomIn[IMPULSI_TOTALI_1] = uom1;
		m_uomIn[IMPULSI_TOTALI_2] = uom2;
		m_offsetIn[IMPULSI_TOTALI_1] = offset1;
		m_offsetIn[IMPULSI_TOTALI_2] = offset2;
		// Throws NullPointerException if initData has not yet created m_data.
		m_data[IMPULSI_TOTALI_1].setDescr(descr1);
		m_data[IMPULSI_TOTALI_2].setDescr(descr2);
	}
        
	@Override
	public void parse(int command, byte[] buffer) throws Exception {
		// command is used directly as the data point index, so it must be 0 or 1, as set by the
		// order in getCommands.
		float ct = (float) parseContatore(buffer);
		m_data[command].setFloatValue(ct);
	}
	
	private long parseContatore(byte[] response) {
		// Characters 4 to 11 of the reply are read as an 8-digit hex count, e.g. "0000012A" gives
		// 298. A shorter reply throws StringIndexOutOfBoundsException and non-hex text throws
		// NumberFormatException. Counts above 2^24 are rounded when parse casts them to float.
		return Long.parseLong(new String(response).substring(4, 12), 16);
	}
            
	@Override
	 public byte[][] getCommands() {
		byte[][] commands = new byte[0][];
		// Addresses outside 1..8 give an empty array, so nothing is polled for this device.
		if( m_address < 1 || m_address > 8 )
                    return commands;
		
		int addr = m_address-1; // configured addresses start from 1, device addresses from 0
		
                    byte[] cmd;
                    commands = new byte[2][];
                    // For configured address 3 the request text is "$2CNT0" for channel 1 and
                    // "$2CNT1" for channel 2.
                    cmd = createCommand(new String("$"+addr+"CNT0"));
                    commands[IMPULSI_TOTALI_1] = cmd;
                    cmd =  createCommand(new String("$"+addr+"CNT1"));
                    commands[IMPULSI_TOTALI_2] = cmd;
		return commands;
	}
	
	/**
	 * Frame layout is STX (2), the ASCII command, two checksum characters, then 26. A 6-character
	 * command gives a 10-byte frame.
	 */
	private static byte[] createCommand(String cmd) {
		byte[] data = cmd.getBytes();
		byte[] command = new byte[data.length+4];
		byte[] checksum = computeParity(cmd).getBytes();
		command[0] = 2; // STX
		for (int i=0; i < data.length; i++)
			command[i+1] = data[i];
		command[data.length+1] = checksum[0];
		command[data.length+2] = checksum[1];
		command[data.length+3] = 26; // EOF
		return command;
	}
	
	/**
	 * XORs every character, then maps the high nibble and then the low nibble to 'a'..'p' (97 +
	 * 0..15). For "$0CNT0" the XOR is 0x7D, which gives "hn".
	 */
	private static String computeParity (String command) {
		char[] raw = command.toCharArray();
		int xor = 0;
		for (int i=0; i<raw.length; i++) {
			xor ^= raw[i];
		}
		int b = (xor&15)+97;
		int a = ((xor&240)>>4)+97;
		char[] data = {(char)a, (char)b};
		return new String(data);
	}

	public int getNumData() {
		return NUM_OF_MEASURES;
        }
	/**
	 * Returns the scaled counter values as strings
	 * 
	 * @return scaled values as strings
	 */
	
        public String[] getCloudData() { 
            String[] values = new String[NUM_OF_MEASURES]; 
            for ( int i = 0; i < values.length; i++ ) {
                // Scaled value = multiplier * raw + offset; raw 1000, multiplier 0.01, offset 5
                // gives "15.0".
                double val = m_data[i].getValue().floatValue();
                values[i] = ""+String.valueOf((m_multiplierIn[i]
                        * val + m_offsetIn[i]));				
            }
            return values;
        }
        
        /**
         * Same scaling as getCloudData, but returned as doubles.
         */
        public double[] getComputedPulse() {
            double[] result = new double[NUM_OF_MEASURES];
            for ( int i = 0; i < result.length; i++ ) {
                    float val = m_data[i].getValue().floatValue();
                    result[i] = (m_multiplierIn[i]
                        * val + m_offsetIn[i]);
            }
            return result;
        }

        public String getMeasureUnit(int i) {
		// Indexes of 2 or more give an empty string; a negative index throws.
		return i < NUM_OF_MEASURES ? m_uomIn[i] : "";
	}
	
	/**
	 * register / 2 picks the measure and register % 2 picks the high or low half of its IEEE-754
	 * float bits. For a value of 1.0 (bits 0x3F800000), register 0 returns 0x3F80 and register 1
	 * returns 0. Registers 2 and 3 hold channel 2; 4 to 7 and anything above 9 return 65535.
	 */
	public int getRegister(int register) {
                double[] values = getComputedPulse();
		int slot = register / 2;
		int reg = register % 2;
		int ret;
		if( slot >= values.length ) {
			switch( register ) {
			case 8: // errors
				ret = getNumConsecutiveErrors();
				break;
			case 9: // age
                                // The difference is divided by 1000 and then by 60, and integer
                                // division truncates, so 119 seconds reports 1. It returns 65535
                                // if no read has happened yet.
                                if ( m_lastReadTime != null )
                                    ret = (int) ((SysTime.now()-m_lastReadTime.getTime().getTime())/1000/60);
                                else 
                                    ret = 65535;
				break;
			default:
				ret = 65535;
			}
		} else {
			double val = (double) values[slot];
			int bval = Float.floatToIntBits((float)val);
			if( reg == 0 ) { // H 16bit register
				ret = (bval>>16)&0xffff;
			} else { // L 16bit register
				ret = bval&0xffff;
			}		
		}
		return ret;
	}

	/**
	 * Returns the scaled value as a Float; indexes of 2 or more return 0.
	 */
	public Number getData(int index) {
                Float result = null;
		if( index < NUM_OF_MEASURES ) {
			float val = m_data[index].getValue().floatValue();
			result = (float) (m_multiplierIn[index]
                                   * val + m_offsetIn[index]);				
		}
		else
			result = 0f;
		return result;
	}

	
	@Override
	protected String getDataName(int index) {
                String result = null;
		switch (index) {
		case IMPULSI_TOTALI_1:
		case IMPULSI_TOTALI_2:
			// Produces "totalNoOfPulses1" or "totalNoOfPulses2".
			result = String.format(DP_NAME_PulseCount, ((index-IMPULSI_TOTALI_1)+1));
			break;			
		default:
			result = "";
		}
		return result;
	}

	public String getDataNameDescr(int index) {
                String result = null;
		switch (index) {
		case IMPULSI_TOTALI_1:
		case IMPULSI_TOTALI_2:
			int i = (index-IMPULSI_TOTALI_1);
			// Falls back to the default point name when the user description is null or empty.
			if( m_descrIn != null && m_descrIn[i] != null 
							&& m_descrIn[i].length() != 0 )
				result = m_descrIn[i];
			else
				result = String.format(DP_NAME_PulseCount, i+1);
			break;			
		default:
			result = "";
		}
		return result;
	}
	
        @Override
	protected String getDataDescr(int index) {
                String result = null;
		switch (index) {
		case IMPULSI_TOTALI_1:
		case IMPULSI_TOTALI_2:
			// Passes the 1-based channel number into the localized message.
			result = Messages.getDynamicString("GSP.Desc_PulseCount", 
                                (index-IMPULSI_TOTALI_1)+1);
			break;
		default:
			result = "";
		}
		return result;
	}

	@Override
	protected void connect() throws Exception {
		getProtocol().open();	
	}
	@Override
	protected void disconnect() throws Exception {
		getProtocol().close();		
	}
	
	/**
	 * Creates the serial protocol on the parent's port the first time and caches it in m_protocol,
	 * so connect and disconnect act on the same instance. It throws if the parent has no port.
	 */
	public SerialRawProtocol getProtocol() throws Exception {
		if( m_protocol == null ) {
			if( m_parent.getPort() == null )
				throw new Exception("Error: comm port not specified!");
			m_protocol = new SerialRawProtocol(m_parent.getPort());
		}
		return (SerialRawProtocol) m_protocol;
	}
        
        protected int getDiagnosticOffset() {
		return DIAGNOSTICS_OFFSET;
	}
}
