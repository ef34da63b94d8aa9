package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The computer's end of a TCP link on this machine: sends AT lines ended by CR and reads the
 * phone's replies line by line.
 */
final class Computer implements Closeable {
    private final ServerSocket server;
    private Socket socket = null;
    private BufferedReader in = null;
    private OutputStream out = null;

    Computer(int port) throws IOException {
        // A backlog of 1 on the loopback address only; port 0 takes any free port.
        server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        // accept gives up after 15 s instead of hanging when the phone never connects.
        server.setSoTimeout(15000);
    }

    String address() {
        return "socket://127.0.0.1:" + server.getLocalPort();
    }

    void accept() throws IOException {
        socket = server.accept();
        // A missing reply fails with a timeout after 15 s instead of hanging.
        socket.setSoTimeout(15000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        out = socket.getOutputStream();
    }

    void send(String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
        out.flush();
    }

    /** The next non-empty line, or null once the phone has closed the link. */
    String read() throws IOException {
        String line;
        do {
            line = in.readLine();
        } while (line != null && line.length() == 0);
        return line;
    }

    /** Sends one command line and checks the lines that come back. */
    void ask(String command, String... replies) throws IOException {
        // Commands end with CR alone, which the phone's parser takes as the end of a line.
        send(command + "\r");
        expect(replies);
    }

    void expect(String... replies) throws IOException {
        for (String reply : replies) {
            // A closed link reads as null and fails the comparison.
            assertEquals(reply, read());
        }
    }

    public void close() throws IOException {
        if (socket != null) socket.close();
        server.close();
    }
}
