/*
 * Abstract base for a protocol driven over a Connection. Subclasses implement send, recv and
 * sendAndRecv, and can use helpers here to drain pending input, copy or concatenate byte arrays
 * and sleep. m_type is stored as given and only returned by getType().
 */
package eu.evverix.remotecontrol.ehc602.base;

import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.io.IOException;

public abstract class Protocol {

    protected Connection m_connection = null;
    protected int        m_type       = 0;

    public Protocol(Connection conn, int type) {
        m_connection = conn;
        m_type = type;
    }

    public void open() {
    }

    public void close() {
    }

    /**
     * Repeatedly skips whatever is available until the input is empty or 2000 ms have passed. The
     * time check after each skip keeps a line that keeps receiving data from holding this loop
     * forever. An IOException is logged and the caller continues, possibly with unread bytes left.
     */
    protected void clearBuffer() {
        try {
            long time_act = SysTime.now();
            boolean timeIsOver = false;
            // Svuotiamo il buffer di lettura prima di mandare un nuovo comando
            while (m_connection.available() > 0 && !timeIsOver) {
                m_connection.skip(m_connection.available());
                if (SysTime.now() - time_act > 2000) {
                    timeIsOver = true;
                }
            }
        }
        catch (IOException e) {
            Logger.logException(e);
        }
    }

    public abstract void send(byte[] data);

    public abstract byte[] recv(int timeout);

    public abstract byte[] sendAndRecv(byte[] data, int timeout)
            throws Exception;

    public Connection getConnection() {
        return m_connection;
    }

    public int getType() {
        return m_type;
    }

    protected byte[] copy(byte[] src) {
        byte[] dest = new byte[src.length];
        for (int i = 0; i < dest.length; i++) {
            dest[i] = src[i];
        }
        return dest;
    }

    /**
     * Concatenates the two arrays, for example {1,2} and {3} give {1,2,3}.
     */
    protected byte[] combine(byte[] buf1, byte[] buf2) {
        byte[] s = new byte[buf1.length + buf2.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = i < buf1.length ? buf1[i] : buf2[i - buf1.length];
        }
        return s;
    }

    // This method sleeps for the specified amount of ms
    protected void sleepMs(long sleepMillis) {
        // If interrupted, the sleep ends early and the stack trace is printed.
        try {
            Thread.sleep(sleepMillis);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
