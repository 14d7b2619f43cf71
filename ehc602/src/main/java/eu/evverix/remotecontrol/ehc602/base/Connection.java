/*
 * Abstract byte transport. Subclasses supply close, write, available, both read overloads and
 * skip. ready() and connected() report true, while flush() and keepAlive() do nothing unless
 * overridden. Each instance owns the CommStats created in its constructor, and resetStats and
 * enableStats forward to it.
 */
package eu.evverix.remotecontrol.ehc602.base;

import java.io.IOException;

public abstract class Connection {

    /**
     * Stays null unless a subclass assigns it.
     */
    protected String    m_portName    = null;
    protected CommStats m_stats       = null;

    public Connection() {
        m_stats = new CommStats();
    }

    public String getPortName() {
        return m_portName;
    }

    public boolean ready() {
        return true;
    }

    public boolean connected() {
        return true;
    }

    public abstract void close();

    public void keepAlive() {
    }

    public abstract void write(byte[] data) throws IOException;

    public void flush() throws IOException {
        // Nothing to do
    }

    public abstract int available() throws IOException;

    public abstract int read(byte[] data) throws IOException;

    public abstract int read(byte[] data, int offset, int length)
            throws IOException;

    public abstract void skip(int count) throws IOException;

    /**
     * This overload always throws, so only subclasses that override it support reads by length.
     */
    public byte[] read(int bytesToRead) throws IOException {
        throw new IOException();
    }

    public void resetStats() {
        m_stats.reset();
    }

    public void enableStats(boolean enable) {
        m_stats.enable(enable);
    }

    public CommStats getStats() {
        return m_stats;
    }
}
