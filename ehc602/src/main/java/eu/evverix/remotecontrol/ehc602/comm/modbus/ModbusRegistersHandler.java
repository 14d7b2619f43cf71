package eu.evverix.remotecontrol.ehc602.comm.modbus;

/**
 * Interface used for operations with Modbus data registers.
 */
public interface ModbusRegistersHandler {
    /**
     * Reads value of input register
     * 
     * @param devAddr
     *            Address of requested device-slave
     * @param regAddr
     *            Address of content of input register unique in device (16-bit
     *            integer)
     * @return Value of requested register
     */
    public int getInputRegister(int devAddr, int regAddr);

    /**
     * Reads value of holding register
     * 
     * @param devAddr
     *            Address of requested device-slave
     * @param regAddr
     *            Address of content of holding register unique in device
     *            (16-bit integer)
     * @return Value of requested register
     */
    public int getHoldingRegister(int devAddr, int regAddr);

    /**
     * Sets value of holding register
     * 
     * @param devAddr
     *            Address of requested device-slave
     * @param regAddr
     *            Address of requested content of holding register unique in
     *            device (16-bit integer)
     * @param value
     *            Value to write into required register
     */
    public void setHoldingRegister(int devAddr, int regAddr, int value);
}
