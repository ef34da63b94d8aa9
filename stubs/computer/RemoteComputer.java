/*
 * Stand-in for the desktop program that drives the phone; that program is not part of this
 * project. It only relays: it takes the phone's connection, sends each line typed on its standard
 * input to the phone with CR at its end, and prints whatever the phone sends as it arrives. It
 * answers nothing by itself.
 *
 *   RemoteComputer tcp [port]   listens on 127.0.0.1 (port 52131 unless given)
 *   RemoteComputer bluetooth    offers the phone's btspp service on BlueCove's emulator stack
 */
package computer;

import com.intel.bluetooth.MicroeditionConnector;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class RemoteComputer {
    public static void main(String[] args) throws Exception {
        final InputStream in;
        OutputStream out;
        if (args.length > 0 && args[0].equals("bluetooth")) {
            LocalDevice local = LocalDevice.getLocalDevice();
            StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector
                    .open("btspp://localhost:75b03cb99cfe11d789d8000a9578d116;name=Example Clicker");
            local.setDiscoverable(DiscoveryAgent.GIAC);
            System.out.println("Waiting for the phone as " + local.getFriendlyName() + " ("
                    + local.getBluetoothAddress() + ")");
            StreamConnection connection = notifier.acceptAndOpen();
            in = connection.openInputStream();
            out = connection.openOutputStream();
        } else {
            int port = args.length > 1 ? Integer.parseInt(args[1]) : 52131;
            ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
            System.out.println("Waiting for the phone on 127.0.0.1:" + port);
            Socket socket = server.accept();
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }
        System.out.println("Phone connected");

        Thread printer = new Thread() {
            public void run() {
                try {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        System.out.write(buffer, 0, length);
                        System.out.flush();
                    }
                } catch (Exception e) {
                    System.out.println(e);
                }
                System.out.println("Phone disconnected");
                System.exit(0);
            }
        };
        printer.start();

        BufferedReader typed = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = typed.readLine()) != null) {
            out.write((line + "\r").getBytes("UTF-8"));
            out.flush();
        }
        printer.join();
    }
}
