/*
 * Sends M-Bus frames over a Connection and collects replies by polling available(). A reply counts
 * as complete once the number of buffered bytes stops growing between checks. sendAndRecv locks on
 * the connection, so a request and its reply are not interleaved with another sendAndRecv on the
 * same connection object. Each received frame, timeout and read error is recorded in the
 * connection's stats.
 */
package eu.evverix.remotecontrol.ehc602.comm.mbus;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.io.IOException;

public class MBusProtocol extends Protocol {
    public MBusProtocol(Connection c) {
        super(c, 0);
    }

    @Override
    public void send( byte[] buffer ) {
        // An IOException is logged and swallowed, so send returns normally and the caller is not
        // told that the write failed.
        try{
            m_connection.write(buffer);

            Logger.log("Sent " + buffer.length + "bytes to " + m_connection.getPortName(), 0);
            Logger.log("Data: " + trace( buffer ), 0);
        }catch(IOException e){
            Logger.log("Send to " + m_connection.getPortName(), 4);
            Logger.logException(e);
        }
    }

    @Override
    public byte[] recv( int timeout ) {
        byte[] frame = null;

        int available = 0;
        int previousAvailable = 0;
        long start = SysTime.now();

        while( true ) {
            try{
                if ((available = m_connection.available()) > 0) {
                    // wait until no more bytes are arriving
                    if(available > previousAvailable){
                        previousAvailable = available;
                        sleepMs(100);
                        continue;
                    }
                    frame = new byte[available];
                    m_connection.read(frame);

                    Logger.log("Recv " + frame.length + " bytes from " + m_connection.getPortName(), 0);
                    Logger.log("Data: " + trace( frame ), 0);

                    m_connection.getStats().addSuccess();
                    break;
                } else {
                    // The timeout uses the same units as SysTime.now() and counts from the start
                    // of recv. On expiry frame stays null and one failure is recorded.
                    if ((SysTime.now() - start) > timeout) {
                        Logger.log("Recv timeout from " + m_connection.getPortName(), 3);
                        m_connection.getStats().addFailed(1);
                        break;
                    }
                    sleepMs(10);
                }
            } catch ( IOException e ) {
                Logger.log( "Read from " + m_connection.getPortName(), 4);
                Logger.logException( e );
                m_connection.getStats().addFailed(1);
                // Any read error returns null instead of a partial frame.
                frame = null;
                break;
            }
        }

        return frame;
    }

    @Override
    public byte[] sendAndRecv(byte[] buffer, int timeout) throws Exception {
        byte[] frame = null;

        synchronized (m_connection) {
            this.send(buffer);
            frame = this.recv(timeout);
        }
        return frame;
    }

    /**
     * Prints bytes as lowercase hex without zero padding, each followed by a space: 0x10, 0x05
     * gives "10 5 ".
     */
    public static String trace(byte[] buffer) {
        StringBuffer trace = new StringBuffer();

        for(int i=0; i<buffer.length; i++)
            trace.append(Integer.toHexString(buffer[i] & 0xFF) + " ");

        return trace.toString();
    }


}
