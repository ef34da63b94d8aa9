/*
 * Drives the connect paths end to end. Over BlueCove's emulated radio, a Bluetooth search finds a
 * second emulated stack that listens as the computer, and the phone connects to it, answers one AT
 * command and remembers it for the next search. Other tests cover an open that fails and the TCP
 * entry greeting a local server. The phone and the radio emulator are started once for the class,
 * and every test begins on the main menu through toMenu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;
import com.quarevo.AbstractMIDlet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * "Connect" over BlueCove's emulated radio, with a computer side on a radio of its own in this
 * JVM, and "TCP/IP Connect" to the address of the JAD.
 */
public class ConnectTest {
    @BeforeClass
    public static void radio() throws Exception {
        // The phone is started first; the default stack ID then makes threads without a stack of
        // their own, such as the MIDlet's search threads, use this thread's emulated stack.
        start();
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    /**
     * Opens Connect and returns the search screen as soon as it is current, so the search may
     * still be running.
     */
    private static DeviceSearchScreen search() {
        choose("Connect");
        until("the search", () -> screen() instanceof DeviceSearchScreen);
        return (DeviceSearchScreen) screen();
    }

    @Test
    public void connectWithNoComputerAroundSaysSo() throws Exception {
        toMenu();
        try {
            // Removing the remembered device makes the search start with nothing saved; with no
            // other emulated stack discoverable, it ends in the no-devices message.
            RecordStore.deleteRecordStore("lastdevice");
        } catch (Exception e) {
            // nothing saved yet
        }
        choose("Connect");
        until("the failure", () -> screen() instanceof TextScreen);
        assertEquals("No devices found. Is your computer discoverable?", text(screen()));
    }

    @Test
    public void connectFindsChoosesAndRemembersTheComputer() throws Exception {
        toMenu();
        // One-element arrays let the lambda running on the computer's stack hand back the accepted
        // link and its name.
        StreamConnection[] accepted = new StreamConnection[1];
        String[] computerName = new String[1];
        // The computer runs on a new emulated stack so it is a separate device the phone can
        // discover; it is discoverable only until the phone connects.
        Thread computer = EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                LocalDevice local = LocalDevice.getLocalDevice();
                computerName[0] = local.getFriendlyName();
                StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector
                        .open("btspp://localhost:75b03cb99cfe11d789d8000a9578d116;name=Computer");
                local.setDiscoverable(DiscoveryAgent.GIAC);
                accepted[0] = notifier.acceptAndOpen();
                local.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        DeviceSearchScreen search = search();
        until("the computer to be listed", () -> search.searching && search.devices.size() == 1);
        // The list shows the one found device followed by the Search Again entry.
        assertEquals(computerName[0] + "|Search Again...", search.getItemText(0) + "|" + search.getItemText(1));
        // The left soft key selects the highlighted first entry, the computer.
        key(LEFT_SOFT);
        // Waits up to 30 s for acceptAndOpen to return, so that accepted[0] holds the link before
        // it is used.
        computer.join(30000);
        StreamConnection link = accepted[0];
        OutputStream out = link.openOutputStream();
        out.write("AT+CGMI\r".getBytes());
        BufferedReader replies = new BufferedReader(new InputStreamReader(link.openInputStream()));
        // A reply to AT+CGMI shows that the phone's session is reading from the link.
        assertEquals("Sony Ericsson", replies.readLine());
        out.close();
        replies.close();
        // Closing the computer's end ends the session, which brings the main menu back.
        link.close();
        until("the main menu", () -> showing(AbstractMIDlet.instance.menu));

        // A second search opens with the remembered device listed first and already selected.
        DeviceSearchScreen again = search();
        assertTrue(again.firstDeviceSelected);
        assertEquals(computerName[0], again.getItemText(0));
        // The right soft key leaves the search without connecting.
        key(RIGHT_SOFT);
        until("the main menu", () -> showing(AbstractMIDlet.instance.menu));
    }

    @Test
    public void linkThatCannotOpenSaysConnectFailed() throws Exception {
        toMenu();
        int port;
        // Closing the server frees the port, so nothing listens there and opening a socket to it
        // fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        AbstractMIDlet.instance.connect("socket://127.0.0.1:" + port, "test-phone");
        until("the failure", () -> screen() instanceof TextScreen);
        // After the failed open, the session holds no connection.
        assertNull(AbstractMIDlet.instance.session.connection);
        key(LEFT_SOFT);
        until("the main menu", () -> showing(AbstractMIDlet.instance.menu));
    }

    @Test
    public void tcpConnectGreetsTheComputerAtTheJadAddress() throws Exception {
        toMenu();
        // A fixed port rather than 0, because TCP/IP Connect dials the address named in the JAD
        // instead of one the test chooses.
        try (Computer computer = new Computer(52131)) {
            choose("TCP/IP Connect");
            computer.accept();
            // A TCP link is greeted with LoveMe and then OK before any command is sent.
            computer.expect("LoveMe", "OK");
            // Here AT+CGSN answers localhost, whereas the sessions opened through connect with
            // "test-phone" answer test-phone.
            computer.ask("AT+CGSN", "localhost", "OK");
        }
        // Leaving the try closes the computer's sockets, which ends the session and returns the
        // phone to the menu.
        until("the main menu", () -> showing(AbstractMIDlet.instance.menu));
    }
}
