/*
 * Drives the plate dispenser's dialogs through the program's menus and checks what they change,
 * either in the run settings or on the N1 as read back through its IDataQuerier. All tests share
 * one program started in start(), so they run in @Order and later tests rely on earlier ones: the
 * Plate Setup Wizard from order 4 is still open in order 6, and order 7 sends its settings after
 * the motor settings queued earlier. Dialog answers are put into the shared answers map before the
 * action that opens the dialog. Hardware reads are polled with waitFor, and a read that throws
 * counts as not yet done.
 */
package gui;

import static gui.SingleCellPlatingTest.answers;
import static gui.SingleCellPlatingTest.press;
import static gui.SingleCellPlatingTest.waitFor;
import static gui.SingleCellPlatingTest.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

import model.N1CurrentPosition;
import model.N1MotorSettingsStorageFX;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import tcp.IDataQuerier;

/**
 * The plate dispenser's tools from the Single Cell, Settings, Test and Flash N1 menus, run in the
 * program connected to stubs/SorterStandIn.java with its N1, started with the
 * flashVer flag so the Flash N1 menu shows.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class N1ToolsTest
{
    private static NanoGUI gui;

    @BeforeAll
    static void start() throws Exception
    {
        WolfLauncher.results = new boolean[] {false, false, true, false};
        SingleCellPlatingTest.start();
        // Kept static so every ordered test uses the same running program.
        gui = NanoGUI.returnGUI();
        // Ctrl+Shift+M in the file tree shows the Settings and Test menus
        RunningProgram.onFx(() -> {
            gui.openSecretMenu();
            return null;
        });
    }

    @AfterAll
    static void stop() throws Exception
    {
        SingleCellPlatingTest.stop();
    }

    static void open(String menuItem) throws Exception
    {
        // Fails with the item's name when its parent menu is hidden, as the Settings and Test
        // menus are until openSecretMenu has run.
        assertTrue(RunningProgram.onFx(() -> RunningProgram.menuItem(menuItem).getParentMenu().isVisible()), menuItem);
        RunningProgram.choose(menuItem);
    }

    static Parent shown(String title) throws Exception
    {
        // Waits until a window with the title exists, then looks it up again to return its root.
        waitFor(() -> window(title) != null, 15);
        return window(title).getScene().getRoot();
    }

    static IDataQuerier n1() throws Exception
    {
        // Fetched again on each call rather than stored.
        return gui.getHardwareConnectionController().getDataQuerier();
    }

    @Test
    @Order(1)
    void advancedSingleCellSettingsAreAppliedToTheRunSettings() throws Exception
    {
        open("Advanced Single Cell Settings");
        Parent root = shown("Advanced Single Cell Settings");
        RunningProgram.onFx(() -> {
            // The fields are copied in lookup order, so index 9 depends on the dialog's layout;
            // adding a field before it shifts the index.
            List<Node> fields = List.copyOf(root.lookupAll(".text-field"));
            ((TextField) fields.get(9)).setText("20000"); // Max Slug Duration (ms)
            return press(root, "Apply");
        });
        // The 20000 ms typed in becomes Duration.ofSeconds(20) in the run settings.
        assertEquals(Duration.ofSeconds(20), gui.getSingleCellSettings().getMaxSlugDuration());
    }

    @Test
    @Order(2)
    @SuppressWarnings("unchecked")
    void motorSettingsAreKeptForTheNextSettingsSentToTheN1() throws Exception
    {
        // Put in before the dialog opens so the confirmation that Apply shows is answered OK.
        answers.put("Motor Settings Applied", "OK");
        open("N1 Motor Settings");
        waitFor(() -> window(null) != null, 15);
        RunningProgram.onFx(() -> {
            Parent root = window(null).getScene().getRoot();
            ((Spinner<Integer>) root.lookupAll(".spinner").iterator().next()).getValueFactory().setValue(1500);
            return press(root, "Apply");
        });
        // SETTINGS body: command, servo, stepping mode, full steps a second
        byte[] x = N1MotorSettingsStorageFX.getInstance().getXPositionMotorSettings().serialize();
        // After the byte-sized command, servo and stepping mode fields, the short at offset 3 is
        // the full steps a second, so 1500 set in the spinner reads back as 1500.
        assertEquals(1500, ByteBuffer.wrap(x).getShort(3));
    }

    @Test
    @Order(3)
    void theUnitTesterMovesTheN1() throws Exception
    {
        open("N1 Unit Tester");
        Parent root = shown("N1 Unit Tester for 96 Well Plate");
        // Baseline X read before Right is pressed; the wait below passes once the N1 is ready and
        // its X has changed.
        int before = n1().getN1CurrentPosition().getXSteps();
        RunningProgram.onFx(() -> press(root, "Right"));
        waitFor(() -> {
            try {
                N1CurrentPosition now = n1().getN1CurrentPosition();
                return now.isReady() && now.getXSteps() != before;
            } catch (Exception e) {
                return false;
            }
        }, 10);
    }

    @Test
    @Order(4)
    void thePlateSetupRunsAPlateSpecOverThePlate() throws Exception
    {
        open("N1 Plate Setup");
        Parent root = shown("N1 Plate Setup Wizard");
        N1CurrentPosition before = n1().getN1CurrentPosition();
        RunningProgram.onFx(() -> {
            ComboBox<String> files = null;
            for (Node node : root.lookupAll(".combo-box")) {
                if (((ComboBox<?>) node).getItems().contains("96 Flat-Bottom")) {
                    // Every combo box holding "96 Flat-Bottom" replaces the previous one; if none
                    // holds it, files stays null and select below throws.
                    files = (ComboBox<String>) node; // the last one: "Check My PlateSpec Alignment"
                }
            }
            files.getSelectionModel().select("96 Flat-Bottom");
            return press(root, "Check PlateSpec Alignment");
        });
        waitFor(() -> {
            try {
                N1CurrentPosition now = n1().getN1CurrentPosition();
                // Both X and Y must differ from the starting position, so a move along one axis
                // alone is not enough.
                return now.getXSteps() != before.getXSteps() && now.getYSteps() != before.getYSteps();
            } catch (Exception e) {
                return false;
            }
        }, 15);
        // Aborted so the plate run does not keep moving the N1 into the next test.
        RunningProgram.onFx(() -> press(root, "Abort Run"));
    }

    @Test
    @Order(5)
    void theAlignmentWizardSavesThePlateOriginOnTheN1() throws Exception
    {
        answers.put("Please insert 384 alignment plate", "OK");
        answers.put("This will overwrite previous settings", "Yes");
        // The save is recognised by the dip length changing from this value.
        double before = n1().getN1DeviceSpecBlock().getMechDipLength();
        open("N1 Alignment Wizard");
        Parent root = shown("N1 Alignment Wizard");
        // the wizard first moves the needles over the plate's origin (Z, X, Y one after the
        // other); saving waits for the N1 to stand still
        N1CurrentPosition[] last = {null};
        // Sleeps 700 ms per try and passes only when the N1 is ready and its position equals the
        // previous reading; last starts null, so at least two readings about 700 ms apart are
        // needed.
        waitFor(() -> {
            try {
                Thread.sleep(700);
                N1CurrentPosition now = n1().getN1CurrentPosition();
                boolean still = now.isReady() && now.equals(last[0]);
                last[0] = now;
                return still;
            } catch (Exception e) {
                return false;
            }
        }, 30);
        // runLater queues the press without waiting for it; the save's effect is then polled on
        // the N1.
        Platform.runLater(() -> press(root, "Save Settings"));
        waitFor(() -> {
            try {
                return n1().getN1DeviceSpecBlock().getMechDipLength() != before;
            } catch (Exception e) {
                return false;
            }
        }, 20);
    }

    @Test
    @Order(6)
    void theFlashMenuMakesTheN1A96OnlyUnit() throws Exception
    {
        // Precondition: the unit must not already be of the type the flash sets, or the wait below
        // would pass at once.
        assertTrue(!n1().getN1DeviceSpecBlock().isN1Pleb());
        open("Change N1 Type");
        Parent root = shown("N1 Configuration");
        RunningProgram.onFx(() -> {
            // Fires every radio button labelled "96 only" or "Thomson"; others are left as they
            // are.
            for (Node node : root.lookupAll(".radio-button")) {
                if (List.of("96 only", "Thomson").contains(((RadioButton) node).getText())) {
                    ((RadioButton) node).fire();
                }
            }
            return null;
        });
        // Queued with runLater like the save above; the flash is seen when the device spec block
        // reports the new type.
        Platform.runLater(() -> press(root, "Flash"));
        waitFor(() -> {
            try {
                return n1().getN1DeviceSpecBlock().isN1Pleb();
            } catch (Exception e) {
                return false;
            }
        }, 15);
        // a "96 only" N1 is offered no 384-well plate
        waitFor(() -> window("N1 Configuration") == null, 15);
        // The wizard from order 4 is closed first so that the wizard opened next is the one looked
        // up.
        RunningProgram.onFx(() -> {
            window("N1 Plate Setup Wizard").close();
            return null;
        });
        open("N1 Plate Setup");
        Parent setup = shown("N1 Plate Setup Wizard");
        // the plate sizes, and the plate files to check (the last list)
        List<List<?>> lists = RunningProgram.onFx(() -> setup.lookupAll(".combo-box").stream()
                .<List<?>>map(node -> List.copyOf(((ComboBox<?>) node).getItems())).toList());
        // The plate-size list is the first one holding 96, and it must hold nothing else.
        assertEquals(List.of(96), lists.stream().filter(items -> items.contains(96)).findFirst().orElseThrow());
        // The last combo box holds the plate files: the 96-well file must be offered and no entry
        // may mention 384.
        List<?> files = lists.get(lists.size() - 1);
        assertTrue(files.contains("96 Flat-Bottom") && files.stream().noneMatch(item -> item.toString().contains("384")), files.toString());
    }

    @Test
    @Order(7)
    void aLongMoveBackToTheOriginIsWaitedFor() throws Exception
    {
        n1.SingleCellN1TCPController controller = (n1.SingleCellN1TCPController) gui.getSingleCellPrinterController();
        // X at 600 full steps a second, after the motor settings already queued: back from 110 mm
        // to 0 (1732 steps) takes about 3 s
        controller.addToCommandQueue(() -> gui.getHardwareConnectionController().sendN1Command(new tcp.packets.N1SettingsPacket(
                tcp.packets.SendN1Command.N1Servo.X, (short) 16, (short) 600, 6000, 0.10f, 0.25f)));
        java.util.concurrent.CountDownLatch back = new java.util.concurrent.CountDownLatch(1);
        // Out to 110 mm and then back to 0; at 600 full steps a second the 1732 steps back take
        // 1732 / 600 ≈ 2.9 s.
        controller.moveToPositionXYZ(java.util.Optional.of(110.0), java.util.Optional.empty(), java.util.Optional.empty());
        controller.moveToPositionXYZ(java.util.Optional.of(0.0), java.util.Optional.empty(), java.util.Optional.empty());
        // a move that times out clears the queue, and this never runs
        controller.addToCommandQueue(back::countDown);
        // Twenty seconds is well beyond the roughly 3 s the move needs, so a failure means the
        // latch's command never ran.
        assertTrue(back.await(20, java.util.concurrent.TimeUnit.SECONDS), "the move back to X 0 finished");
    }
}
