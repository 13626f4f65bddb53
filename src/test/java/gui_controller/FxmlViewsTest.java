/*
 * Checks, for each FXML view listed in views(), that it loads against its controller class and
 * leaves every @FXML field of that class and its superclasses non-null. The test resolves the
 * controller class without initializing it and creates an instance without running any
 * constructor. It then loads each of that controller's views on the JavaFX application thread
 * through load(), waiting up to 60 seconds. load() chooses a controller factory or a preset
 * controller depending on whether the FXML text names fx:controller, and it tolerates only a
 * LoadException that comes from the controller's own initialize(). The toolkit must be running
 * first, which startToolkit() ensures once for the class.
 */
package gui_controller;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.LoadException;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import sun.misc.Unsafe;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Every FXML view loads with the controller that loads it: each fx:id lands in a field of its
 * type, each handler resolves, and every @FXML field of the controller is injected.
 */
class FxmlViewsTest {

    /** Controllers by name, since not all of them are in the build yet (those are reported as aborted). */
    static Stream<Arguments> views() {
        // Each entry pairs a fully qualified controller class with the views it backs, found as
        // fxml/<name>.fxml on the test classpath; Cs1Controller backs two views, and one instance
        // serves both, so a field injected by either view counts.
        return Stream.of(
                Arguments.of("gui_controller.ApplicationMenuBarController", List.of("applicationMenuBar")),
                Arguments.of("gui_controller.FluidicsMonitorDialogController", List.of("fluidicsMonitorDialog")),
                Arguments.of("gui_controller.LeftButtonPanel_fx_controller", List.of("LeftButtonPanel")),
                Arguments.of("gui_controller.CompensationOptions_fx_controller", List.of("CompensationOptions")),
                Arguments.of("gui_controller.CollectionCriteriaPanel_fx_controller", List.of("CollectionCriteriaPanel")),
                Arguments.of("gui_controller.SortingControlsController", List.of("SortPanel")),
                Arguments.of("gui_controller.ConnectionIndicator_fx_controller", List.of("ConnectionIndicator")),
                Arguments.of("gui_controller.LightSourceOption_fx_controller", List.of("LightSourceOption")),
                Arguments.of("gui_controller.AdvancedSettingsController", List.of("AdvancedSettings")),
                Arguments.of("gui_controller.ScanForClogs_fx_controller", List.of("ScanForClogs")),
                Arguments.of("gui_controller.NanoFileFolderSelectorController", List.of("NanoFileFolderSelector")),
                Arguments.of("zenvivik.Cs1Controller", List.of("Cs1", "Cs1SideBar")),
                Arguments.of("gui_controller.SingleCellProgressGridController", List.of("SingleCellProgressGrid")),
                Arguments.of("gui_controller.StatsScrollPanelController", List.of("StatsScrollPanel")),
                Arguments.of("gui_controller.GateGraphicDialog", List.of("GateGraphicPanel")),
                Arguments.of("gui_controller.SingleCellSelectionGridDialog", List.of("SingleCellSelectionGrid")),
                Arguments.of("gui_controller.NanoSortGateSelectorDialog", List.of("NanoSortGateSelectorPanel")),
                Arguments.of("gui_controller.OSVThresholdsDialog", List.of("OSVThresholdsDialog")),
                Arguments.of("gui_controller.OSVThresholdsPasswordDialog", List.of("OsvThresholdsPasswordDialog")),
                Arguments.of("view.SingleCellPrinterMovementPanelFX", List.of("SingleCellPrinterMovementPanel")),
                Arguments.of("view.N1NeedleHousingGraphicFX", List.of("N1NeedleHousingGraphic")));
    }

    @BeforeAll
    static void startToolkit() {
        // Platform.startup may be called only once per JVM, and a repeated call throws
        // IllegalStateException, so that exception alone is swallowed and any other startup
        // failure fails the class.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // started by another test
        }
    }

    /**
     * The display name lists the views first, for example "[Cs1, Cs1SideBar] with
     * zenvivik.Cs1Controller".
     */
    @ParameterizedTest(name = "{1} with {0}")
    @MethodSource("views")
    void loadsWithItsControllerAndInjectsEveryField(String controllerName, List<String> views) throws Exception {
        Class<?> type;
        try {
            // Passing false for initialize loads the class without running its static
            // initializers, so a controller whose static setup needs the running program can still
            // be checked.
            type = Class.forName(controllerName, false, getClass().getClassLoader());
        } catch (ClassNotFoundException notBuiltYet) {
            // Aborting reports the case as skipped rather than failed; abort always throws, and
            // the return only satisfies definite assignment of type.
            Assumptions.abort(controllerName + " is not in the build yet");
            return;
        }
        // The controllers' constructors build their panels around the view and need the running
        // main window, so the instance is made without one; load() then injects it as the program's does.
        Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        // allocateInstance leaves every field at its default with no constructor or field
        // initializer run, so @FXML fields start null and any value found afterwards was put there
        // by FXMLLoader.
        Object controller = ((Unsafe) unsafeField.get(null)).allocateInstance(type);

        // FXMLLoader builds scene-graph nodes, so all loading runs as one task on the JavaFX
        // thread; an exception from load() is kept by the FutureTask and rethrown by get() inside
        // an ExecutionException, failing the case.
        FutureTask<Void> loading = new FutureTask<>(() -> {
            for (String view : views) {
                load(view, type, controller);
            }
            return null;
        });
        Platform.runLater(loading);
        // Blocks the test thread until every view has loaded; after 60 seconds get() throws
        // TimeoutException.
        loading.get(60, TimeUnit.SECONDS);

        // Walks from the controller class up to, but not including, Object, so inherited @FXML
        // fields are checked too; private fields need setAccessible before they can be read.
        for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(FXML.class)) {
                    field.setAccessible(true);
                    assertNotNull(field.get(controller), views + " has no fx:id " + field.getName());
                }
            }
        }
    }

    private static void load(String view, Class<?> type, Object controller) throws Exception {
        // A missing view gives a null URL, and the assertion message names the path that was
        // looked for.
        URL url = FxmlViewsTest.class.getClassLoader().getResource("fxml/" + view + ".fxml");
        assertNotNull(url, "fxml/" + view + ".fxml");
        FXMLLoader loader = new FXMLLoader(url);
        String text;
        try (var in = url.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // FXMLLoader refuses a preset controller when the FXML also declares fx:controller, so
        // such views get a factory instead. The factory checks that the class requested is the one
        // under test and hands back the pre-made instance. The test is a plain substring match on
        // the raw text.
        if (text.contains("fx:controller=")) {
            loader.setControllerFactory(requested -> {
                assertEquals(type, requested);
                return controller;
            });
        } else {
            loader.setController(controller);
        }
        try {
            loader.load();
        } catch (LoadException e) {
            // initialize() runs after every field is injected and needs the running program;
            // only its own failure is let through.
            boolean fromInitialize = e.getCause() instanceof InvocationTargetException
                    && hasInitialize(type);
            // A LoadException caused by InvocationTargetException counts as initialize() having
            // thrown only when the controller declares initialize(); any other load error, such as
            // an fx:id with no matching field or an unresolved handler, is rethrown.
            if (!fromInitialize) {
                throw e;
            }
        }
    }

    /**
     * getDeclaredMethod looks only at methods declared on type itself with no parameters, so an
     * initialize() inherited from a superclass, or one that takes arguments, gives false.
     */
    private static boolean hasInitialize(Class<?> type) {
        try {
            type.getDeclaredMethod("initialize");
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
