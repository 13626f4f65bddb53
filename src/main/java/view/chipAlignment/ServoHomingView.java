/*
 * Shows a small "Homing" window with a loading animation, and closing that window interrupts the
 * thread passed to the constructor. showDialog and closeDialog post their work with
 * Platform.runLater, so any thread may call them.
 */
package view.chipAlignment;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import view.StageFactory;

/**
 * GUI that is displayed while homing.
 */
public class ServoHomingView {

	VBox rootBox = new VBox();
	/**
	 * The stage is static, so each new instance replaces the shared stage, and showDialog and
	 * closeDialog on any instance act on the most recently built one.
	 */
	static Stage dialog;
	
	public ServoHomingView(Thread initThread) {
		rootBox.setPrefSize(215,58);
		dialog = StageFactory.getInstance().build();
		createScene();
		dialog.setTitle("Homing");
		dialog.getIcons().add(new Image("images/Icon.png"));
		rootBox.setAlignment(Pos.CENTER);
		ImageView loading = new ImageView(new Image("images/Nano_Loader.gif"));
		rootBox.getChildren().add(loading);
		
		dialog.setOnCloseRequest(e -> initThread.interrupt());
	}
	
	public void closeDialog(){
		Platform.runLater(() -> dialog.close());
	}
	
	public void showDialog(){
		Platform.runLater(() -> dialog.show());
	}
	
	public void createScene(){
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
	}
	
}
