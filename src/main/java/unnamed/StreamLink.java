/*
 * Opens a GCF stream connection on a thread of its own and passes everything that happens on it to
 * the session. open starts run, which either reports a failed open through onConnectFailed and
 * returns, or reports onConnected and then hands each block read to onData. Reading ends with
 * onFinished at end of stream or onStopped on an IOException. send and close use the streams that
 * run sets up, so they only work once onConnected has been reported.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * A GCF stream connection (btspp:// or socket://) opened and read on its own thread. Everything it
 * learns goes to the session: the outcome of the open, each block read, and the end of the link.
 */
public final class StreamLink implements Transport, Runnable {
    private String address = null;
    private Session session = null;
    private StreamConnection connection = null;
    private InputStream in = null;
    private OutputStream out = null;

    public StreamLink(String address, Session session) {
        this.address = address;
        this.session = session;
    }

    public final void open() {
        new Thread(this).start();
    }

    public final void run() {
        try {
            // Any exception from the open or from either stream, including a malformed address, is
            // reported as a failed connect; fields set before the failure stay set, so close can
            // still release them.
            connection = (StreamConnection) Connector.open(address);
            in = connection.openInputStream();
            out = connection.openOutputStream();
        } catch (Exception e) {
            session.onConnectFailed(e.toString());
            return;
        }
        session.onConnected(this);

        // The same buffer is reused for every read, so onData has to use or copy the first length
        // bytes before it returns.
        byte[] buffer = new byte[1024];
        try {
            int length;
            while ((length = in.read(buffer)) != -1) {
                session.onData(this, buffer, length);
            }
        } catch (IOException e) {
            session.onStopped();
            return;
        }
        session.onFinished();
    }

    /**
     * Synchronized so that two threads sending at once cannot interleave their bytes within one
     * message.
     */
    public final synchronized void send(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    /**
     * The finally closes the connection even when closing one of the streams throws.
     */
    public final void close() throws IOException {
        try {
            if (in != null) in.close();
            if (out != null) out.close();
        } finally {
            if (connection != null) connection.close();
        }
    }

    public final int getMode() {
        return address.startsWith("socket://") ? 1 : 0;
    }
}
