/*
 * Starts the JavaFX application by wiring a Cs1Model, a Cs1UdpClient and a Cs1Controller together,
 * loading Cs1.fxml with that controller, and showing the window. Closing that window disconnects
 * the UDP client and ends the process.
 */
package zenvivik;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Cs1Gui extends Application {
    private static final Logger log = LogManager.getLogger(Cs1Gui.class);
    /**
     * Static so other classes can reach the window through getStage; it is null until start runs.
     */
    public static Stage stage;

    public static Stage getStage() {
        return stage;
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        stage = primaryStage;
        stage.setResizable(false);

        Parent root = null;
        Cs1Model cs1Model = new Cs1Model();
        Cs1UdpClient udpClient  = new Cs1UdpClient();
        Cs1Controller cs1Controller = new Cs1Controller(cs1Model, udpClient);

        FXMLLoader loader = new FXMLLoader(
                getClass().getClassLoader().getResource("fxml/Cs1.fxml"));
        loader.setController(cs1Controller);

        try {
            root = loader.load();
        } catch (IOException ex) {
            log.error("unable to load CS1 settings", ex);
        }
        Scene scene = new Scene(root);
        stage.setScene(scene);

        stage.getIcons().add(new Image(this.getClass().getClassLoader().getResourceAsStream("images/CS1.png")));
        // initialize loads Cs1.fxml again into the stage it is given and injects that copy, so
        // this stage must be the one shown; its close handler (hide only) is replaced below.
        cs1Controller.initialize(stage);
        stage.setOnCloseRequest((WindowEvent event) -> {
            // Consuming the event stops JavaFX's default close, so the client is disconnected
            // first; System.exit then ends the JVM, including any thread still running the
            // send/receive loop.
            event.consume();
            udpClient.disconnect();
            System.exit(1);
        });
        cs1Controller.getNanoGuiSidePane();
        stage.show();
    }

    public static void main(String[] args) {
        Application.launch(Cs1Gui.class, args);
    }
}
