/*
 * Drives the CS1 chiller and stirrer controls, both from the main program's side pane and from the
 * standalone CS1 window, and checks each effect by asking the CS1 over UDP for its current value.
 * One SorterStandIn process serves both tests. startStandIn waits until it answers its identity
 * query and saves the internal version flag, which is restored afterwards. UI steps run on the FX
 * thread through RunningProgram.onFx, and until polls because the program sends its commands
 * asynchronously.
 */
package zenvivik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data.structure.NanoGUIModel;

import gui.NanoGUI;
import gui.RunningProgram;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.controlsfx.control.ToggleSwitch;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The CS1 chiller/stirrer controls against the CS1 part of stubs/SorterStandIn.java (UDP 5025 on
 * loopback; its discovery stays unanswered, so the main window starts offline). What the CS1 was
 * told is read back by asking it.
 */
class ChillerStirrerJobTest
{
    private static Process standIn;
    private static boolean wasInternal;

    @BeforeAll
    static void startStandIn() throws Exception
    {
        String java = ProcessHandle.current().info().command().orElse("java");
        // Started once for the whole class and stopped in stopStandIn.
        standIn = new ProcessBuilder(java, "stubs/SorterStandIn.java", "--tcp-port", "0", "--no-answer", "discovery")
                .redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
        // ask returns an empty string until the process answers, so the identity query is retried
        // until its reply names CS1.
        until(() -> ask("*IDN?").contains("CS1"));
        wasInternal = NanoGUIModel.isInternalVersion();
    }

    @AfterAll
    static void stopStandIn() throws Exception
    {
        NanoGUIModel.setInternalVersion(wasInternal);
        standIn.destroy();
        standIn.waitFor();
    }

    @Test
    void sidePaneSettingsDriveTheCs1AndCtrlAltSShutsItDown() throws Exception
    {
        NanoGUI gui = RunningProgram.start();
        // Temperature logs that already exist, so the one this connection writes can be told
        // apart.
        File[] before = new File(".").listFiles((d, n) -> n.startsWith("CS1Temps"));
        // Set for this test only and put back in finally.
        NanoGUIModel.setInternalVersion(true);
        try
        {
            Stage settings = RunningProgram.onFx(() -> {
                ((Button) gui.lookup("#cs1SidePaneButton")).fire();
                // The settings window is found among the open windows by its title.
                return (Stage) Window.getWindows().stream()
                        .filter(w -> w instanceof Stage && "Chiller Stirrer (CS1) Settings".equals(((Stage) w).getTitle()))
                        .findFirst().orElseThrow();
            });
            assertTrue(settings.isShowing());
            Parent window = settings.getScene().getRoot();
            click(window, "#connectButton", true);
            // A sample temperature with one decimal, such as "Sample: 21.5°", shows that readings
            // are arriving.
            until(() -> text(window, "#serialLabel").equals("Serial: 00001"));
            until(() -> text(gui, "#sidePaneTemperatureLabelSample").matches("Sample: \\d+\\.\\d°"));

            click(window, "#chillerOnButton", true);
            RunningProgram.onFx(() -> { ((Slider) window.lookup("#tempSlider")).setValue(8.0); return null; });
            // Switching the chiller on and moving the slider must show on the CS1 as feedback 1
            // and setpoint 8.0.
            until(() -> ask("CHILL:FEEDBACK?").equals("1") && ask("CHILL:SETP?").equals("8.0"));

            click(window, "#stirrerOnButton", true);
            RunningProgram.onFx(() -> { ((Slider) window.lookup("#stirRpmSlider")).setValue(300); return null; });
            until(() -> ask("STIR:SPEED?").equals("20"));         // 300 rpm / 15
            RunningProgram.onFx(() -> { ((RadioButton) window.lookup("#pulseRadioButton")).fire(); return null; });
            until(() -> ask("STIR:SPEED?").equals("0"));          // pulse: off, then 2 s on every 10 s
            until(() -> ask("STIR:SPEED?").equals("20"));

            click(window, "#stirrerOnButton", false);
            until(() -> ask("STIR:SPEED?").equals("0"));
            Node stir = window.lookup("#stirButton");
            assertFalse(stir.isDisabled(), "momentary stir is for when the stirrer is off");
            // The press and release handlers are called directly with a null event, as the click
            // helper does.
            RunningProgram.onFx(() -> { stir.getOnMousePressed().handle(null); return null; });
            until(() -> ask("STIR:SPEED?").equals("20"));         // momentary stir while held
            RunningProgram.onFx(() -> { stir.getOnMouseReleased().handle(null); return null; });
            until(() -> ask("STIR:SPEED?").equals("0"));

            // Ctrl+Alt+S: the four flags are shift, control, alt and meta. The event is posted
            // with runLater so this thread stays free to answer the confirmation.
            Platform.runLater(() -> gui.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.S, false, true, true, false)));
            // press is retried until the confirmation shows, and then it answers Yes.
            until(() -> RunningProgram.onFx(() -> press("Shut off the CS1?", ButtonType.YES)));
            // Shutting down must set the chiller's feedback and duty to 0 and turn the window's
            // connect switch off.
            until(() -> ask("CHILL:FEEDBACK?").equals("0") && ask("CHILL:DUTY?").equals("0"));
            until(() -> !RunningProgram.onFx(() -> ((ToggleSwitch) window.lookup("#connectButton")).isSelected()));

            File[] logs = new File(".").listFiles((d, n) -> n.startsWith("CS1Temps"));
            // The connection must write exactly one new CS1Temps file, with a header line and at
            // least one reading. The file is deleted so later runs start from the same count.
            assertEquals(before.length + 1, logs.length, "one temperature log for the connection");
            for (File log : logs)
            {
                if (!java.util.Arrays.asList(before).contains(log))
                {
                    assertTrue(Files.readAllLines(log.toPath()).get(0).equals("Time, Sample, Sheath"));
                    assertTrue(Files.readAllLines(log.toPath()).size() >= 2);
                    assertTrue(log.delete());
                }
            }
        }
        finally
        {
            NanoGUIModel.setInternalVersion(wasInternal);
        }
    }

    @Test
    void theChillerStirrerProgramConnectsFromItsOwnWindow() throws Exception
    {
        // Only the FX toolkit is started, without the main program, and Cs1Gui runs on a stage of
        // its own.
        RunningProgram.startToolkit();
        Stage stage = RunningProgram.onFx(() -> {
            Stage s = new Stage();
            new Cs1Gui().start(s);
            return s;
        });
        Parent window = stage.getScene().getRoot();
        click(window, "#connectButton", true);
        // The firmware label filling in shows that the connection reached the CS1.
        until(() -> text(window, "#firmwareLabel").equals("Firmware: 1.0"));
        click(window, "#connectButton", false);
        // Disconnecting must leave the chiller switch off.
        assertFalse(RunningProgram.onFx(() -> ((ToggleSwitch) window.lookup("#chillerOnButton")).isSelected()));
        RunningProgram.onFx(() -> { stage.hide(); return null; });
    }

    /** What the window does on a click: the switch flips, then its handler runs. */
    private static void click(Parent window, String id, boolean on) throws Exception
    {
        RunningProgram.onFx(() -> {
            ToggleSwitch toggle = (ToggleSwitch) window.lookup(id);
            toggle.setSelected(on);
            toggle.getOnMouseClicked().handle(null);
            return null;
        });
    }

    private static String text(Parent root, String id) throws Exception
    {
        // Labels are read on the FX thread.
        return RunningProgram.onFx(() -> ((Label) root.lookup(id)).getText());
    }

    private static boolean press(String content, ButtonType button)
    {
        // Scans a copy of the window list. It returns false while no dialog with this exact
        // content is showing, so until can retry it.
        for (Window w : Window.getWindows().toArray(new Window[0]))
        {
            if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
            {
                DialogPane pane = (DialogPane) w.getScene().getRoot();
                if (content.equals(pane.getContentText()))
                {
                    ((Button) pane.lookupButton(button)).fire();
                    return true;
                }
            }
        }
        return false;
    }

    /** One command to the CS1 stand-in, its answer. */
    private static String ask(String command) throws Exception
    {
        // A fresh socket per call; the 500 ms timeout keeps a lost reply from blocking the test.
        try (DatagramSocket socket = new DatagramSocket())
        {
            socket.setSoTimeout(500);
            byte[] out = (command + "\n").getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(out, out.length, InetAddress.getLoopbackAddress(), 5025));
            DatagramPacket in = new DatagramPacket(new byte[512], 512);
            socket.receive(in);
            // The reply is returned exactly as received, and callers compare it whole, as in
            // STIR:SPEED? against "20".
            return new String(in.getData(), 0, in.getLength(), StandardCharsets.US_ASCII);
        }
        catch (SocketTimeoutException e)
        {
            // An empty answer lets until keep polling instead of failing at once.
            return "";
        }
    }

    private static void until(Callable<Boolean> condition) throws Exception
    {
        // 200 polls 50 ms apart make the 10 s.
        for (int i = 0; i < 200; i++)
        {
            if (condition.call())
            {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not reached within 10 s");
    }
}
