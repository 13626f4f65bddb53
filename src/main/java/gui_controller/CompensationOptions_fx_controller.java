/*
 * Provides an embeddable panel whose content is loaded from an FXML file into a titled pane with
 * the compensation and data buttons. The load button lets the user pick .cmat files and reads each
 * one through a class-restricted object stream. It names each matrix after its file, rejects names
 * already in use and registers all accepted matrices in one call. The other buttons are only
 * styled here and handed out through getters for wiring elsewhere, and the matrix label is updated
 * on the FX thread.
 */
package gui_controller;

import com.weldezo.wolfi.aop.UIActivityLogUtil;

import compensation.alg.CompensationMatrixInfo;

import dialogs.DialogsFacade;

import gui.HelperMethods;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.UtilityMethods;

public class CompensationOptions_fx_controller extends JFXPanel {

    private static final Logger log = LogManager.getLogger(CompensationOptions_fx_controller.class);

    /**
     * Outer titled pane that wraps the FXML-loaded anchor pane; getRealRoot hands it out.
     */
    private TitledPane Rootpane;
    //Main AnchorPane
    @FXML
    private AnchorPane mAP;
    //Buttons
    @FXML
    private Button mLoadMatrixButton;
    @FXML
    private Button mResetCountButton;
    @FXML
    private Button plotStatsButton;
    @FXML
    private Button gateStatsButton;
    @FXML
    private Button viewCompMatrix;
    //Matrix name label
    @FXML
    private Label mJCompMatrixCombo;

    public CompensationOptions_fx_controller() {
        init();
        Rootpane = new TitledPane();
        Rootpane.setText("Compensation and Data Options");
        Rootpane.getStylesheets().add("/css/LeftButtonPanel.css");
        Rootpane.setStyle("-fx-background-color: #eeeeee; -fx-text-fill: #1b75bc; ");
        Rootpane.setContent(mAP);
        getLoadMatrixButton().getStyleClass().add("GhostBtn");
        mResetCountButton.getStyleClass().add("GhostBtn");
        plotStatsButton.getStyleClass().add("GhostBtn");
        gateStatsButton.getStyleClass().add("GhostBtn");
        viewCompMatrix.getStyleClass().add("GhostBtn");
        getLoadMatrixButton().setOnAction((event) -> {
            UIActivityLogUtil.buttonClicked(event);
            File[] files = DialogsFacade.getInstance().getOpenFilesFX(".cmat", "Load Compensation Matrix"); // will force user to only be able to select .cmat filetypes
            ArrayList<CompensationMatrixInfo> compList = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                // retrieve object stream
                ObjectInputStream in = null;
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(files[i]);
                    in = openMatrixStream(fis);
                    // A file holding some other object fails the cast and is handled by the catch
                    // below like any read error.
                    CompensationMatrixInfo cMI = (CompensationMatrixInfo) in.readObject();

                    /**
                     * line to get name without '.cmat'
                     */
                    String fileName = files[i].getName();
                    // The lowercase copy is used only to find the extension, so the name keeps its
                    // original case: Run1.CMAT becomes Run1.
                    cMI.setMatrixName(fileName.substring(0, fileName.toLowerCase(Locale.ROOT).lastIndexOf(".cmat")));
                    boolean isUnique = CompensationMatrixInfo.isNewCompensationMatrixUnique(cMI);
                    if (!isUnique) {
                        HelperMethods.getInstance().JFXInformationDialogModal(
                                "Duplicate matrix name, file not loaded, please create a unique name for : "
                                + cMI.getMatrixName());

                    }
                    if (isUnique) {
                        // Only unique matrices are collected; a duplicate is reported and skipped
                        // without stopping the remaining files.
                        compList.add(cMI);
                    }
                } catch (IOException | ClassNotFoundException | ClassCastException ex) {
                    // Any read failure shows one message and moves on to the next file.
                    HelperMethods.getInstance().JFXInformationDialogModal(
                            "Failed To Load Matrix. Matrix is possibly too old and not compatible with current version of WolfViewer.");
                    UtilityMethods.printStackTrace(ex);
                } finally {
                    try {
                        // Closing the ObjectInputStream also closes fis; fis is closed alone only
                        // when the object stream could not be opened.
                        if (in != null) {
                            in.close();
                        } else if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException e) {
                        log.error(e.getMessage(), e);

                    }

                }
            }
            // All accepted matrices are registered in one call, which receives an empty list when
            // none were accepted.
            CompensationMatrixInfo.addCompensationMatrix(compList);
        });
    }

    public void setMatrixNameText(String name) {
        // Deferred to the FX thread so this can be called from any thread.
        Platform.runLater(() -> {
            mJCompMatrixCombo.setText(name);
        });
    }

    public void setResetCountButtonEnabled(boolean enable) {
        mResetCountButton.setDisable(!enable);
    }

    public Button getLoadMatrixButton() {
        return mLoadMatrixButton;
    }

    public Button getGateStatsButton() {
        return gateStatsButton;
    }

    public Button getPlotStatsButton() {
        return plotStatsButton;
    }

    public Button getResetCountButton() {
        return mResetCountButton;
    }

    public Button getViewCompMatrix() {
        return viewCompMatrix;

    }

    public TitledPane getRealRoot() {
        return Rootpane;
    }

    /**
     * Opens a matrix file stream that only resolves JDK core classes and the
     * application's own classes.
     */
    private static ObjectInputStream openMatrixStream(InputStream source) throws IOException {
        // The code source of the application's classes is looked up once; if it is null, no
        // application class is accepted.
        final CodeSource appSource = CompensationMatrixInfo.class.getProtectionDomain().getCodeSource();
        return new ObjectInputStream(source) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Resolves the class first and then checks its element type after stripping array
                // dimensions. int[][] is accepted as primitive, String[] as a boot-loader java.
                // class, and an application class when its code source matches. Other classes,
                // including boot-loader classes outside java., are rejected.
                Class<?> type = super.resolveClass(desc);
                Class<?> component = type;
                while (component.isArray()) {
                    component = component.getComponentType();
                }
                boolean allowed = component.isPrimitive()
                        || (component.getClassLoader() == null && component.getName().startsWith("java."))
                        || (appSource != null && Objects.equals(appSource,
                                component.getProtectionDomain().getCodeSource()));
                if (!allowed) {
                    // The rejection is an InvalidClassException, which is an IOException, so the
                    // load handler reports it as a failed load.
                    throw new InvalidClassException(desc.getName(), "Unexpected class in compensation matrix file");
                }
                return type;
            }
        };
    }

    private void init() {
        // Setting this instance as controller binds the @FXML fields to it; a load failure is only
        // logged.
        FXMLLoader loader = new FXMLLoader(this.getClass().getClassLoader().getResource("fxml/CompensationOptions.fxml"));
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException ex) {
            log.error("error loading compensation options", ex);
        }
    }
}
