/*
 * Checked exception that stores the int size given to its constructor and returns it from getSize.
 */
package eu.evverix.remotecontrol.ehc602.comm.modbus;

public class PacketSizeTooBigException extends Exception {

    private int m_size = 0;

    public PacketSizeTooBigException(int size) {
        m_size = size;
    }

    public int getSize() {
        return m_size;
    }
}
