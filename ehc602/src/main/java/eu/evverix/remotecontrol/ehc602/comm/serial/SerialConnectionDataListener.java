/*
 * Receives each chunk of bytes that SerialConnection reads when the port signals data.
 */
package eu.evverix.remotecontrol.ehc602.comm.serial;

public interface SerialConnectionDataListener {
	public void newData(byte[] data);
}
