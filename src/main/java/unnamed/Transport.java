package unnamed;

import java.io.IOException;

/**
 * A link to the computer that a Session sends its replies over.
 */
public interface Transport {
    /**
     * Writes the bytes to the computer at once.
     */
    void send(byte[] data) throws IOException;

    /**
     * Closes the link; the reading side then ends.
     */
    void close() throws IOException;

    /**
     * 0 for Bluetooth, non-zero for a TCP link, which the computer expects to be greeted on.
     */
    int getMode();
}
