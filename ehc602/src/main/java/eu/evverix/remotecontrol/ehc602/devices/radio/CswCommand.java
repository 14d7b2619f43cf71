/*
 * Holds one request: a CMDTYPE command code, a start register, a register count and an optional
 * value to write.
 */
package eu.evverix.remotecontrol.ehc602.devices.radio;

public class CswCommand {
	public static final int CMDTYPE_GLOBAL_REGS = 0;
	public static final int CMDTYPE_NV_REGS = 1;
	public static final int CMDTYPE_COMPACT_REGS = 2;
	public static final int CMDTYPE_SET_DATETIME = 3;
	public static final int CMDTYPE_GET_DATETIME = 4;
	public static final int CMDTYPE_COMPACT_REGS_PCP = 5;
	public static final int CMDTYPE_COMPACT_REGS_COP = 6;
	public static final int CMDTYPE_COMPACT_REGS_ATR = 7;
	public static final int CMDTYPE_EXTENDED_REGS = 8;
	public static final int CMDTYPE_WRITE_ATR_STATUS = 9;

	/**
	 * These public, mutable fields each default to 0 and are set only by the constructors.
	 */
	public int m_cmdType = 0;
	public int m_addr = 0;
	public int m_nregs = 0;
	public int m_writeValue = 0;

	public CswCommand(int cmdType, int addr, int nregs) {
		// Commands built without a write value carry 0.
		this(cmdType, addr, nregs, 0);
	}

	public CswCommand(int cmdType, int addr, int nregs, int writeValue) {
		this.m_cmdType = cmdType;
		this.m_addr = addr;
		this.m_nregs = nregs;
		this.m_writeValue = writeValue;
	}
}
