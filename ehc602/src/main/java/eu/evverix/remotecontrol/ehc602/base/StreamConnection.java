/*
 * A Connection that delegates all I/O to m_dataIn and m_dataOut, which a subclass must assign
 * before any read or write. It declares ready, connected, close and keepAlive abstract again, so
 * each stream-based subclass must implement them instead of inheriting the defaults from
 * Connection.
 */
package eu.evverix.remotecontrol.ehc602.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamConnection extends Connection {

    protected InputStream  m_dataIn  = null;
    protected OutputStream m_dataOut = null;

    @Override
    public abstract boolean ready();

    @Override
    public abstract boolean connected();

    @Override
    public abstract void close();

    @Override
    public abstract void keepAlive();

    @Override
    public void write(byte[] data) throws IOException {
        m_dataOut.write(data);
    }

    @Override
    public void flush() throws IOException {
        m_dataOut.flush();
    }

    @Override
    public int available() throws IOException {
        return m_dataIn.available();
    }

    @Override
    public int read(byte[] data) throws IOException {
        return m_dataIn.read(data);
    }

    @Override
    public int read(byte[] data, int offset, int length) throws IOException {
        return m_dataIn.read(data, offset, length);
    }

    @Override
    public void skip(int count) throws IOException {
        // The count actually skipped is ignored, and InputStream.skip may skip fewer bytes.
        // Protocol.clearBuffer copes with this by checking available() again in its loop.
        m_dataIn.skip(count);
    }
}
