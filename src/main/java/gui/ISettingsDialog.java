/*
 * Implementers supply a Stage; showDialog restores it if iconified, otherwise shows and raises it,
 * always on the JavaFX application thread.
 */
package gui;

import javafx.application.Platform;
import javafx.stage.Stage;

public interface ISettingsDialog {

	Stage getDialog();

	default void showDialog(){
		Runnable runnable = () -> {
			Stage dialog = getDialog();
			if (dialog.isIconified()){
				dialog.setIconified(false);
			}else{
				dialog.show();
				dialog.toFront();
			}
		};
		if (Platform.isFxApplicationThread()){
			runnable.run();
		}else{
			Platform.runLater(runnable);
		}
	}

}
