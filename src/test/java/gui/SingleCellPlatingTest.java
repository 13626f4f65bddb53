package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.weldezo.wolfi.singlecell.singlecell.PlatingController;
import com.weldezo.wolfi.singlecell.singlecell.execution.ExecutionEngine;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.RunData;
import com.weldezo.wolfi.singlecell.singlecell.model.state.ExecutionEvent;
import com.weldezo.wolfi.singlecell.singlecell.model.state.ExecutionState;

import gui_controller.SingleCellProgressGridController.WellProgressType;

import model.data.NanoGate;
import data.structure.NanoGUIModel;

import enums.WorkflowStatus;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.statemachine.listener.StateMachineListenerAdapter;
import org.springframework.statemachine.state.State;


/**
 * Single-cell plating as a user runs it, against stubs/SorterStandIn.java with its N1 and a
 * single-cell cartridge: New Cartridge reads the cartridge, the Single Cell selection grid opens,
 * two wells are chosen, the dilution test runs on the analysed sample, Sort (runSorter, the
 * Sort button's work after its alignment checks) runs the plating engine on the stand-in, the
 * progress grid fills, and the plate's files are written.
 */
class SingleCellPlatingTest
{
    private static Process standIn;
    /** What the stand-in printed: the commands it was sent. */
    static Path standInLog;
    private static NanoGUI gui;
    /** Dialog text (content, or title of a plain window) to the button pressed when it shows. */
    static final Map<String, String> answers = new ConcurrentHashMap<>();
    static volatile boolean homingDeclined;
    static final Set<String> answered = ConcurrentHashMap.newKeySet();

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception
    {
        int tcpPort, cs1Port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                DatagramSocket d = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            tcpPort = s.getLocalPort();
            cs1Port = d.getLocalPort();
        }
        standInLog = Files.createTempFile("standin", ".log");
        standInLog.toFile().deleteOnExit();
        String java = ProcessHandle.current().info().command().orElse("java");
        standIn = new ProcessBuilder(java, "stubs/SorterStandIn.java", "--tcp-port", "" + tcpPort, "--cs1-port", "" + cs1Port,
                "--cartridge", "03000000000001924123456", "--rate", "3000").redirectErrorStream(true)
                .redirectOutput(Redirect.appendTo(standInLog.toFile())).start();
        waitFor(() -> listening(tcpPort), 30);
        answers.put("Motors will home", "");
        answerDialogs();
        gui = RunningProgram.start();
        waitFor(() -> gui.getHardwareConnectionController().isSorterConnected(), 30);
    }

    @AfterAll
    static void stop() throws Exception
    {
        standIn.destroy();
        standIn.waitFor();
    }

    static boolean listening(int port)
    {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException notYet) {
            return false;
        }
    }

    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("waited " + seconds + " s");
    }

    /** Presses, from now on, the button given in {@link #answers} of every window showing its text. */
    static void answerDialogs()
    {
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "single-cell dialog answerer");
            t.setDaemon(true);
            return t;
        }).scheduleWithFixedDelay(() -> Platform.runLater(() -> {
            for (Window window : Window.getWindows().toArray(new Window[0])) {
                if (window.getScene() == null || !window.isShowing()) {
                    continue;
                }
                Parent root = window.getScene().getRoot();
                String text = root instanceof DialogPane pane ? pane.getContentText()
                        : window instanceof Stage stage ? stage.getTitle() : null;
                answers.forEach((shown, button) -> {
                    if (text != null && text.contains(shown)) {
                        if (button.isEmpty()) {
                            homingDeclined = true;
                            window.hide();
                        }
                        if (press(root, button)) {
                            answered.add(shown);
                        }
                    }
                });
            }
        }), 200, 300, TimeUnit.MILLISECONDS);
    }

    static boolean press(Parent root, String text)
    {
        for (Node node : root.lookupAll("*")) {
            if (node instanceof Button button && text.equals(button.getText())) {
                button.fire();
                return true;
            }
        }
        return false;
    }

    static Stage window(String title)
    {
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage stage && java.util.Objects.equals(title, stage.getTitle()) && stage.isShowing()) {
                return stage;
            }
        }
        return null;
    }

    @Test
    @SuppressWarnings("unchecked")
    void aPlateIsSortedWellByWellAndItsFilesWritten() throws Exception
    {
        // New Cartridge: the stand-in's RFID answers the single-cell cartridge id
        answers.put("Ensure there is no cartridge", "OK");
        answers.put("Insert Cartridge Now", "OK");
        answers.put("Serial number scanned", "Continue");
        answers.put("What type of cartridge", "Single Cell");
        answers.put("Attach magnetic tubing head", "OK");
        answers.put("Slide waste reservoir", "OK");
        // the start-up servo homing prompt is closed without homing (a minute against the stand-in)
        waitFor(() -> homingDeclined, 60);
        Platform.runLater(gui.mNewCartridgeBtnFX::fire);

        // the selection grid opens by itself for a single-cell cartridge: wells A1 to B2, Apply
        waitFor(() -> window("Select 2 Wells") != null, 30);
        RunningProgram.onFx(() -> {
            Parent grid = window("Select 2 Wells").getScene().getRoot();
            press(grid, "A1");
            press(grid, "B2");
            return press(grid, "Apply");
        });
        waitFor(() -> gui.getSingleCellSettings().isSingleCellOn(), 30);
        assertEquals(96, gui.getSingleCellSettings().getSizeOfPlate());

        // Sort: a G1 gate stands for the one the user draws; the stand-in sorts any cell when
        // the firmware has no gate for the channel
        NanoGate g1 = new NanoGate(NanoGUI.mWolfConfig.getWolfLaserCombo().getParameterTypes()[0], 0.0, 1.0, "G1", null);
        g1.update1DMax(1 << 24);
        gui.getSortingControlsController().getModel().getG1Gates().add(g1);
        answers.put("Ensure Door Closed", "OK");

        // while the sample is analysed: the dilution test counts the gated cells that arrive
        answers.put("Dilution is correct for single cell", "OK");
        answers.put("Sample too dilute", "OK");
        gui.getSingleCellSettings().setDilutionLength(3);
        Platform.runLater(() -> gui.runSorter(false));
        waitFor(() -> window("Name for New Sample") != null, 30);
        RunningProgram.onFx(() -> {
            Parent root = window("Name for New Sample").getScene().getRoot();
            ((TextField) root.lookup(".text-field")).setText("analysis1");
            return press(root, "Same-Sample");
        });
        waitFor(() -> NanoGUI.collectingFCS.getTotalNumberOfEventsFromFCS() > 1000, 30);
        N1ToolsTest.open("Single Cell Dilution Test");
        waitFor(() -> answered.contains("Dilution is correct for single cell") || answered.contains("Sample too dilute"), 30);
        assertTrue(answered.contains("Dilution is correct for single cell"), answered.toString());
        RunningProgram.onFx(() -> press(RunningProgram.stage().getScene().getRoot(), "Stop"));
        waitFor(() -> NanoGUIModel.getWolfStatus() == WorkflowStatus.IDLE, 30);

        answers.put("Your Sort May Have Low Efficiency", "Continue");
        answers.put("Click Continue When Plate Is Loaded", "Continue");
        answers.put("Low target concentration", "Continue");
        Platform.runLater(() -> gui.runSorter(true));
        waitFor(() -> window("Name for New Sample") != null, 30);
        RunningProgram.onFx(() -> {
            Parent root = window("Name for New Sample").getScene().getRoot();
            ((TextField) root.lookup(".text-field")).setText("plate2");
            return press(root, "Same-Sample");
        });
        waitFor(() -> gui.platingController.isPlatingInProgress(), 60);
        CompletableFuture<Void> runDone = new CompletableFuture<>();
        gui.platingController.addStateListener(new StateMachineListenerAdapter<ExecutionState, ExecutionEvent>() {
            @Override
            public void stateChanged(State<ExecutionState, ExecutionEvent> from, State<ExecutionState, ExecutionEvent> to) {
                if (to.getId() == ExecutionState.RUN_DONE) {
                    runDone.complete(null);
                }
            }
        });
        runDone.get(60, TimeUnit.SECONDS);

        // each well was sorted into and plated with its one cell: green
        String plated = WellProgressType.SORTING_COMPLETED.getStyle();
        Button[][] grid = gui.mSingleCellProgressGridController.getSingleCellProgressGrid();
        waitFor(() -> plated.equals(grid[1][1].getStyle()), 10);
        for (int[] well : new int[][] {{0, 0}, {0, 1}, {1, 0}}) {
            assertEquals(plated, grid[well[0]][well[1]].getStyle());
        }
        assertTrue(!plated.equals(grid[2][0].getStyle()));
        // one cell a well was asked of the stand-in, A and C in turn
        assertEquals(List.of("1 to C", "1 to A", "1 to C", "1 to A"), Files.readAllLines(standInLog).stream()
                .filter(line -> line.startsWith("single-cell command: 1")).map(line -> line.substring(21)).toList());
        // the plate's end asks for the CSV file (a native chooser): the test hands a chosen file to
        // the methods the listener calls with it, then closes the chooser
        Path csv = dir.resolve("plate1.csv");
        gui.generateCSVFile(csv.toFile());
        gui.generatePlateDispenseMapFile(dir.toFile(), "plate1");
        Field engine = PlatingController.class.getDeclaredField("executionEngine");
        engine.setAccessible(true);
        RunData run = ((Optional<ExecutionEngine>) engine.get(gui.platingController)).orElseThrow().getRunData();
        gui.generateRunDataFile(run, dir.toFile(), "plate1");
        String wells = Files.readString(csv);
        String plateMap = Files.readString(dir.resolve("plate1_plateMap.csv"));
        String runData = Files.readString(dir.resolve("plate1_runData.txt"));
        assertTrue(wells.startsWith("Laser1,488\nLaser2,0\nPlateSize,96\nGeneration,Gen2\nSelection,1_1_2_2\n"), wells);
        assertTrue(wells.lines().anyMatch(line -> line.matches("[AB][12],.*,[AC]")), wells);
        // the plate map counts the cells of each well: one in each of A1..B2, none elsewhere
        assertEquals("ABCDEFGH".chars().mapToObj(row -> (char) row + "," + (row <= 'B' ? "1,1," + "0,".repeat(10) : "0,".repeat(12))).toList(),
                plateMap.lines().skip(1).toList(), plateMap);
        assertEquals(List.of("1", "1", "1", "1"), runData.lines().filter(line -> line.contains("Cell Count: ")).map(line -> line.replaceAll(".*: ", "")).toList(), runData);
        Platform.runLater(() -> new Robot().keyType(KeyCode.ESCAPE));
    }
}
