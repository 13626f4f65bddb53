/*
 * Builds a JavaFX movement panel from an FXML layout, with four direction buttons and a text field
 * holding a distance in millimetres, and forwards each move to the controller it is given. The
 * constructor loads the FXML first, which fills the annotated fields, then centres the controls in
 * their grid cells. It restricts what can be typed into the field and clamps the value when Enter
 * is pressed or focus leaves. It then wires each button to parse the field and pass the number to
 * one controller method, and getRootBox exposes the loaded root for placement in a scene.
 */
package view;

import controller.wolf.ISingleCellN1Controller;

import java.io.IOException;
import java.util.Objects;
import java.util.function.DoubleConsumer;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SingleCellPrinterMovementPanelFX {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LogManager.getLogger(SingleCellPrinterMovementPanelFX.class);
    private ISingleCellN1Controller mController;
    private HBox pane;
    @FXML
    private Button moveForward;
    @FXML
    private Button moveLeft;
    @FXML
    private Button moveRight;
    @FXML
    private Button moveBackward;
    @FXML
    private ImageView directionImg;
    @FXML
    private GridPane GridPaneView;
    @FXML
    private TextField mmToMove;

    public SingleCellPrinterMovementPanelFX(ISingleCellN1Controller controller) {
        // Must come first: loading the FXML injects the @FXML fields with this object as
        // controller, and the layout calls below would otherwise reach null fields.
        init();
        GridPane.setHalignment(moveForward, HPos.CENTER);
        GridPane.setValignment(moveForward, VPos.CENTER);
        GridPane.setHalignment(moveLeft, HPos.CENTER);
        GridPane.setValignment(moveLeft, VPos.CENTER);
        GridPane.setHalignment(moveRight, HPos.CENTER);
        GridPane.setValignment(moveRight, VPos.CENTER);
        GridPane.setHalignment(moveBackward, HPos.CENTER);
        GridPane.setValignment(moveBackward, VPos.CENTER);
        GridPane.setHalignment(mmToMove, HPos.CENTER);
        GridPane.setValignment(mmToMove, VPos.CENTER);

        // Checked only after the layout steps, so a null controller throws after the FXML has
        // already been loaded.
        mController = Objects.requireNonNull(controller);

        // On Enter the typed value is clamped to the range -128 to 127; for example 300 becomes
        // 127 and -200 becomes -128, while values already in range are left as typed.
        mmToMove.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode().equals(KeyCode.ENTER)) {
                    try {
                        double newVal = Double.parseDouble(mmToMove.getText());
                        if (newVal < -128) {
                            mmToMove.setText("-128");
                        } else if (newVal > 127) {
                            mmToMove.setText("127");
                        }
                    } catch (NumberFormatException e) {
                        log.error("Parsing millimeters to move", e);
                    }
                }
            }

        });

        // Applies the same clamp when the field loses focus, so the value is brought into range
        // even if Enter is never pressed.
        mmToMove.focusedProperty()
                //when focus is lost
                .addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
                                        Boolean newValue) {
                        if (!newValue) {
                            try {
                                double newVal = Double.parseDouble(mmToMove.getText());
                                if (newVal < -128) {
                                    mmToMove.setText("-128");
                                } else if (newVal > 127) {
                                    mmToMove.setText("127");
                                }
                            } catch (NumberFormatException e) {
                                log.error("Parsing millimeters to move", e);
                            }
                        }
                    }
                });

        // Allows up to three digits with an optional leading minus, so decimal points and plus
        // signs are refused and typed values stay within -999 to 999 before clamping.
        Pattern pattern = Pattern.compile("\\d{0,3}|\\-\\d{0,3}");

        // An edit is kept only if the whole resulting text matches; returning null discards it and
        // leaves the field unchanged.
        TextFormatter formatter = new TextFormatter((UnaryOperator<TextFormatter.Change>) change -> pattern.matcher(change.getControlNewText()).matches() ? change : null);

        mmToMove.setTextFormatter(formatter);


        // Each button reads the field at click time, not when the handler is wired.
        moveRight.setOnAction(e -> move(mController::moveLeft));
        moveLeft.setOnAction(e -> move(mController::moveRight));
        moveForward.setOnAction(e -> move(mController::moveForward));
        moveBackward.setOnAction(e -> move(mController::moveBackward));

        // The path has no URL scheme, so Image resolves it against the classpath.
        directionImg.setImage(new Image("images/direction dialog.jpg"));
    }

    public HBox getRootBox() {
        return pane;
    }

    /**
     * Parses the field afresh on every call; text that does not parse sends nothing to the
     * controller and is only logged.
     */
    private void move(DoubleConsumer action) {
        try {
            action.accept(Double.parseDouble(mmToMove.getText()));
        } catch (NumberFormatException ex) {
            log.error("Parsing millimeters to move", ex);
        }
    }

    private void init() {
        // The layout is looked up as a classpath resource, and a failed load is logged rather than
        // thrown.
        FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/SingleCellPrinterMovementPanel.fxml"));
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException ex) {
            log.error("Loading fxml/SingleCellPrinterMovementPanel.fxml", ex);
        }
        pane = loader.getRoot();
    }
}
