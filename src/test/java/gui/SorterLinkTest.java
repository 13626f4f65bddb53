package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import controller.wolf.HardwareInterfaceFactory;

import data.structure.PumpSettings;
import data.structure.RunDataHousing;
import data.structure.SettingsHousing;
import data.structure.VersionHousing;

import gui_controller.LightSourceOption_fx_controller;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tcp.IDataQuerier;
import tcp.TCPClient;
import tcp.WolfUDPClient;

import zenvivik.Cs1Command;
import zenvivik.Cs1CommandPacket;
import zenvivik.Cs1Model;
import zenvivik.Cs1UdpClient;

/**
 * The program's connect path (discovery, HardwareConnectionController, TCPClient) and the CS1
 * client against stubs/SorterStandIn.java, run as its own process on loopback. The main window is
 * a mock; the decoders reach it through NanoGUI.returnGUI() as they do in the program.
 */
class SorterLinkTest
{
    private static Process standIn;
    private static int cs1Port;
    /**
     * Mocked main window, also installed as NanoGUI's static reference, so connection status calls
     * can be verified on it.
     */
    private static NanoGUI gui;
    /**
     * The one controller all tests share; its connection is made once in connect.
     */
    private static HardwareConnectionController sorter;

    @BeforeAll
    static void connect() throws Exception
    {
        int tcpPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                DatagramSocket d = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            tcpPort = s.getLocalPort();
            cs1Port = d.getLocalPort();
        }
        String java = ProcessHandle.current().info().command().orElse("java");
        standIn = new ProcessBuilder(java, "stubs/SorterStandIn.java", "--tcp-port", "" + tcpPort, "--cs1-port",
                "" + cs1Port, "--serial", "SIM0042", "--firmware", "3.4.51").redirectErrorStream(true)
                .redirectOutput(Redirect.DISCARD).start();
        for (int i = 0; i < 300 && !listening(tcpPort); i++) {
            Thread.sleep(100);
        }
        System.setProperty("wolf.broadcast.address", "127.0.0.1");

        gui = mock(NanoGUI.class);
        // Returns the real static config rather than a mock, so values that discovery and
        // connecting write there can be asserted on NanoGUI.mWolfConfig.
        when(gui.getWolfConfig()).thenReturn(NanoGUI.mWolfConfig);
        when(gui.getLightSourceOptions()).thenReturn(mock(LightSourceOption_fx_controller.class));
        when(gui.getPumpSettings()).thenReturn(mock(PumpSettings.class));
        // The static mReference field is set by reflection so code that asks NanoGUI for its
        // instance gets the mock; it must be set before connecting, when the decoders start
        // calling it.
        Field reference = NanoGUI.class.getDeclaredField("mReference");
        reference.setAccessible(true);
        reference.set(null, gui);

        // as NanoGUI does: discovery, then the connect to the address that answered
        String ip = WolfUDPClient.getInstance().getWolfConfigurationFromHardware().getLastKnownIP();
        sorter = new HardwareConnectionController(gui, new RunDataHousing(), new SettingsHousing(), new HardwareInterfaceFactory());
        // The connection completes later, which is why each test first waits in connectedQuerier.
        sorter.connectToSorter(ip);
    }

    @AfterAll
    static void stop() throws Exception
    {
        standIn.destroy();
        standIn.waitFor();
        System.clearProperty("wolf.broadcast.address");
    }

    private static boolean listening(int port)
    {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException notYet) {
            return false;
        }
    }

    /**
     * Waits up to about 30 seconds for the connection, then returns the querier whether connected
     * or not.
     */
    private static IDataQuerier connectedQuerier() throws Exception
    {
        for (int i = 0; i < 300 && !sorter.isSorterConnected(); i++) {
            Thread.sleep(100);
        }
        return sorter.getDataQuerier();
    }

    @Test
    void connectsReadsTheFirmwareVersionAndReceivesStatus() throws Exception
    {
        IDataQuerier querier = connectedQuerier();

        assertEquals("SIM0042", NanoGUI.mWolfConfig.getSerialNumber());
        assertTrue(NanoGUI.mWolfConfig.isGen2Config());
        VersionHousing version = sorter.getFirmwareVersion();
        // From --firmware 3.4.51: major 3, minor 4.
        assertEquals(3, version.getMajorVersion());
        assertEquals(4, version.getMinorVersion());
        assertEquals("SIM0042", version.getSerialNumber());
        // status [5] and [6]: the stand-in's plate dispenser is present and powered
        assertTrue(querier.singleCellDevicePoweredOn());
        // Connection status arrives on another thread, so the verify waits up to 5 seconds for the
        // call.
        verify(gui, timeout(5000).atLeastOnce()).setSorterConnectionStatus(TCPClient.Status.CONNECTED);
    }

    @Test
    void aDroppedLinkIsReconnected() throws Exception
    {
        IDataQuerier before = connectedQuerier();

        try (Writer control = new OutputStreamWriter(standIn.getOutputStream())) {
            control.write("--drop-link-after 0\n");
        }

        verify(gui, timeout(10000).atLeastOnce()).setSorterConnectionStatus(TCPClient.Status.DISCONNECTED);
        // Waits up to about 30 seconds for TCPClient to hold a querier other than the old one, so
        // connectedQuerier below does not return the stale link.
        for (int i = 0; i < 300 && TCPClient.getInstance().getQuerier() == before; i++) {
            Thread.sleep(100);
        }
        IDataQuerier after = connectedQuerier();
        // Compared by identity: reconnecting must create a new querier, not reuse the old object.
        assertTrue(after != before, "a new link with its own querier");
        assertNotNull(after.getVersion(), "the firmware answers on the new link");
    }

    @Test
    void theChillerAnswersFromWhatItWasSent() throws Exception
    {
        // The observer turns each response into text using only the bytes up to the buffer's
        // limit, trimmed, and queues it in arrival order.
        Cs1Model model = new Cs1Model();
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        model.addObserver((o, arg) -> {
            if (arg instanceof Cs1CommandPacket p) {
                answers.add(new String(p.response.array(), 0, p.response.limit()).trim());
            }
        });
        Cs1UdpClient client = new Cs1UdpClient();
        // An unbound DatagramSocket picks its own local port; replies come back to it.
        client.connect(new DatagramSocket(), "127.0.0.1", cs1Port, model);
        // sendReceiveLoop blocks, so it runs on its own thread; the finally block ends it with
        // disconnect and interrupt.
        Thread loop = new Thread(() -> {
            try {
                client.sendReceiveLoop();
            } catch (IOException | InterruptedException stopped) {
                // the test ends the loop
            }
        });
        loop.start();
        try {
            send(client, Cs1Command.SET_SERIAL, "X7");
            send(client, Cs1Command.SET_STIR_SPEED, 20);
            send(client, Cs1Command.SET_CHILL_TEMP, 4.0);
            send(client, Cs1Command.SET_CHILL_FEEDBACK_LOOP_STATE_CLOSED);
            // Each of the four set commands must be answered "OK", taken from the queue in send
            // order.
            for (int i = 0; i < 4; i++) {
                assertEquals("OK", answers.poll(5, TimeUnit.SECONDS));
            }
            Thread.sleep(1500);
            send(client, Cs1Command.GET_DEVICE_ID);
            send(client, Cs1Command.GET_STIR_SPEED);
            send(client, Cs1Command.GET_THERMISTOR_ONE_TEMP);

            // Takes the third comma-separated field of the device ID answer and drops its first
            // two characters; what remains must be the serial set above.
            assertEquals("X7", answers.poll(5, TimeUnit.SECONDS).split(",")[2].substring(2));
            assertEquals("20", answers.poll(5, TimeUnit.SECONDS));
            double sample = Double.parseDouble(answers.poll(5, TimeUnit.SECONDS));
            assertTrue(sample < 22.0 && sample > 4.0, "cooling towards the set point: " + sample);
        } finally {
            client.disconnect();
            loop.interrupt();
        }
    }

    /**
     * Fills the command's format string with args through String.format, so SET_STIR_SPEED with 20
     * sends its template with 20 in place, as bytes in the platform charset.
     */
    private static void send(Cs1UdpClient client, Cs1Command command, Object... args) throws IOException
    {
        Cs1CommandPacket packet = new Cs1CommandPacket();
        packet.cs1CommandType = command;
        packet.message = String.format(command.getCommand(), args).getBytes();
        client.send(packet);
    }
}
