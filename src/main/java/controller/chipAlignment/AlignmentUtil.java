package controller.chipAlignment;

import com.weldezo.wolfi.aop.UIActivityAspect;
import com.sun.javafx.application.PlatformImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * class to hold static "utility" methods, so there is less 'code bloat' in rest of associated classes
 *  
 */
public class AlignmentUtil {
	
	private static ImageView microWOLFImageView = null;
	
	private static Image microWOLFImage = null;
	
	
	
    /**
     * Provide a user-friendly minute and second display for a time in ms
     * 
     * @param  time  long : the time in milliseconds
     * @return       String : the time formatted as a min and sec measure
     */
    public static String condenseTime(long time) {
        // Leftover milliseconds are truncated; for example, 125000 gives "2m 5s" and 45000 gives
        // "45s".
        int numMinutes = (int) (time/(60*1000));
        int numSeconds = (int) ((time - (numMinutes*60*1000)) / 1000);
        String timeString = numMinutes + "m " + numSeconds + "s";
        if (numMinutes == 0) timeString = numSeconds + "s";
        return timeString;
    }

    
	/**
	 * wrapper that shows InputMessage using javafx and waits for the answer.
	 * @param prompt
	 * @param defaultInput
	 * @return the entered text, or an empty string if nothing was entered
	 */
	public static String showInputMessage(String prompt, String defaultInput) {
		// The icon image and its view are created once and shared by every dialog in this class.
		if(microWOLFImageView == null) {
			microWOLFImageView = new ImageView(new Image("images/microWolf.png"));
		}
		if(microWOLFImage == null) {
			microWOLFImage = new Image("images/microWolf.png");
		}
		
		// A one-element array lets the lambda pass the answer back to this thread.
		final String[] s = {""}; 
		
		// runAndWait blocks the caller until the dialog closes, unlike the other show methods,
		// which return at once.
		PlatformImpl.runAndWait(() -> {
			TextInputDialog dialog = new TextInputDialog(defaultInput);
			dialog.setTitle("Input message");
			dialog.setHeaderText(null);
			dialog.setContentText(prompt);
			dialog.setGraphic(microWOLFImageView);
			Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
			stage.getIcons().add(microWOLFImage);

			// Traditional way to get the response value.
			JoinPoint point = Factory.makeJP(inputJoinPoint, null, dialog);
			Optional<String> result;
			try {
				result = dialog.showAndWait();
			} finally {
				// The finally block notifies the aspect even if showAndWait throws.
				UIActivityAspect.aspectOf().afterShowAntWait(point);
			}
			// Cancel leaves the empty string, so callers never receive null from this method.
			if (result.isPresent())
				s[0] = result.get();
		});
		
		return s[0];
	}
	
	/**
	 * wrapper that shows ErrorMessage using javafx.
	 * @param str
	 */
	public static void showErrorMessage(String str){	
		// Passing -1 for both coordinates keeps the default dialog placement.
		showErrorMessage(str, -1, -1);
	}
	
	/**
	 * wrapper that shows ErrorMessage using javafx, at the given position if both are non-negative.
	 * @param str
	 * @param xPos
	 * @param yPos
	 */
	public static void showErrorMessage(String str, int xPos, int yPos){	

		//wrapper method allows a call to javafx UI code, and frees up the alignment thread to do other work
		if(microWOLFImageView == null) {
			microWOLFImageView = new ImageView(new Image("images/microWolf.png"));
		}
		if(microWOLFImage == null) {
			microWOLFImage = new Image("images/microWolf.png");
		}
		
		// runLater queues the dialog on the JavaFX thread and returns at once, so the caller is
		// not held until the user closes it.
		Platform.runLater(() -> {
			Alert dialog = new Alert(Alert.AlertType.ERROR);
			dialog.setTitle("Error message");
			dialog.setHeaderText(null);
			dialog.setContentText(str);
			dialog.setGraphic(microWOLFImageView);
			// If either coordinate is negative, JavaFX chooses the position.
			if (xPos >= 0 && yPos >= 0) {
				dialog.setX(xPos);
				dialog.setY(yPos);
			}
			Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
			stage.getIcons().add(microWOLFImage);
			stage.setAlwaysOnTop(true);
			// The dialog is non-modal, so other windows stay usable while it is open.
			stage.initModality(Modality.NONE);

			JoinPoint point = Factory.makeJP(errorJoinPoint, null, dialog);
			try {
				dialog.showAndWait();
			} finally {
				UIActivityAspect.aspectOf().afterShowAntWait(point);
			}
		});
	}

	/**
	 * wrapper that shows DebugMessage using javafx.
	 * @param str
	 */
	public static void showDebugMessage(String str){	
		showDebugMessage(str, -1, -1);
	}
	
	/**
	 * wrapper that shows DebugMessage using javafx, at the given position if both are non-negative.
	 * @param str
	 * @param xPos
	 * @param yPos
	 */
	public static void showDebugMessage(String str, int xPos, int yPos){	

		//wrapper method allows a call to javafx UI code, and frees up the alignment thread to do other work
		if(microWOLFImageView == null) {
			microWOLFImageView = new ImageView(new Image("images/microWolf.png"));
		}
		if(microWOLFImage == null) {
			microWOLFImage = new Image("images/microWolf.png");
		}
		
		Platform.runLater(() -> {
			Alert dialog = new Alert(Alert.AlertType.INFORMATION);
			dialog.setTitle("Debug message");
			dialog.setHeaderText(null);
			dialog.setContentText(str);
			dialog.setGraphic(microWOLFImageView);
			if (xPos >= 0 && yPos >= 0) {
				dialog.setX(xPos);
				dialog.setY(yPos);
			}
			Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
			stage.getIcons().add(microWOLFImage);
			stage.setAlwaysOnTop(true);
			stage.initModality(Modality.NONE);

			JoinPoint point = Factory.makeJP(debugJoinPoint, null, dialog);
			try {
				dialog.showAndWait();
			} finally {
				UIActivityAspect.aspectOf().afterShowAntWait(point);
			}
		});
	}
	
	/**
	 * wrapper that shows InfoMessage using javafx.
	 * @param str
	 */
	public static void showInfoMessage(String str){	
		showInfoMessage(str, -1, -1);
	}
	
	/**
	 * wrapper that shows InfoMessage using javafx, at the given position if both are non-negative.
	 * @param str
	 * @param xPos
	 * @param yPos
	 */
	public static void showInfoMessage(String str, int xPos, int yPos){	

		//wrapper method allows a call to javafx UI code, and frees up the alignment thread to do other work
		if(microWOLFImageView == null) {
			microWOLFImageView = new ImageView(new Image("images/microWolf.png"));
		}
		if(microWOLFImage == null) {
			microWOLFImage = new Image("images/microWolf.png");
		}
		
		Platform.runLater(() -> {
			Alert dialog = new Alert(Alert.AlertType.INFORMATION);
			dialog.setTitle("Info message");
			dialog.setHeaderText(null);
			dialog.setContentText(str);
			dialog.setGraphic(microWOLFImageView);
			if (xPos >= 0 && yPos >= 0) {
				dialog.setX(xPos);
				dialog.setY(yPos);
			}
			Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
			stage.getIcons().add(microWOLFImage);
			stage.setAlwaysOnTop(true);
			stage.initModality(Modality.NONE);

			JoinPoint point = Factory.makeJP(infoJoinPoint, null, dialog);
			try {
				dialog.showAndWait();
			} finally {
				UIActivityAspect.aspectOf().afterShowAntWait(point);
			}
		});
	}
	
	/**
	 * InfoMessage using javafx with the given title.
	 * @param message - the message
	 * @param title
	 */
	public static void showInfoMessage(String message, String title){	
		
		//wrapper method allows a call to javafx UI code, and frees up the alignment thread to do other work
		if(microWOLFImageView == null) {
			microWOLFImageView = new ImageView(new Image("images/microWolf.png"));
		}
		if(microWOLFImage == null) {
			microWOLFImage = new Image("images/microWolf.png");
		}
		
		Platform.runLater(() -> {
			Alert dialog = new Alert(Alert.AlertType.INFORMATION);
			dialog.setTitle(title);
			dialog.setHeaderText(null);
			dialog.setContentText(message);
			dialog.setGraphic(microWOLFImageView);
			Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
			stage.getIcons().add(microWOLFImage);
			stage.setAlwaysOnTop(true);
			stage.initModality(Modality.NONE);

			JoinPoint point = Factory.makeJP(titledInfoJoinPoint, null, dialog);
			try {
				dialog.showAndWait();
			} finally {
				UIActivityAspect.aspectOf().afterShowAntWait(point);
			}
		});
	}
	
	/**
	 * Prompt the user to input something, returning default if anything goes wrong
	 * 
	 * @param  message  prompt
	 * @param  defaultValue  value used when no valid number is entered
	 * @return int iterations
	 */
	static int askInteger(String message, int defaultValue){
		// Cancel makes showInputMessage return an empty string, which parseInt rejects, so cancel
		// and any non-numeric text both yield defaultValue.
		int iterations = defaultValue;
		try {
			String response= showInputMessage(message, defaultValue+"");
			if(response!=null) //catch case where user hits cancel
				iterations = Integer.parseInt(response);
		} catch (NumberFormatException e) {}
		
		return iterations;
	}
	/**
	 * Convert a list of floats to a float array 
	 * 
	 * @param  list  input list
	 * @return result  float[]
	 */
	static float[] arrayFromList(List<Float> list) {
		float[] array = new float[list.size()];
		int index = 0;
		for (float f: list) {
			array[index] = f;
			index++;
		}
		return array;
	}
	
	/**
	 * Convert the input values from mm to um
	 * 
	 * @param  values input array
	 * @return void  input array mutated with converted values
	 */
	static void convertToMicrometers(float[] values) {
		// Converts in place; for example, 1.5 becomes 1500.0.
		for (int i=0; i<values.length; i++) {
			values[i] = values[i] * 1000f;
		}
	}
	
	/**
	 * This function sorts the hashmap keys by their values (number of occurrences) in increasing order, then returns the list holding
	 * keys sorted in this way
	 * 
	 * @param  map  hashmap associating each index with a count of the number of occurrences of zdistance
	 * @return sortedList list of keys in order of increasing zdistance frequency
	 */
	static List<Integer> sortByValue(final HashMap<Integer,Integer> map) {
		List<Integer> keys = new ArrayList<Integer>();
		keys.addAll(map.keySet());
		// The comparator orders keys by decreasing count, and the reverse below makes the order
		// increasing.
		Collections.sort(keys, new Comparator<Integer>() {
			@Override
			public int compare(Integer o1, Integer o2) {
				Integer v1 = map.get(o1);
				Integer v2 = map.get(o2);
				return Integer.valueOf(v2).compareTo(v1);
			}
		});

		// Reversing also reverses the order of tied keys; for example, {1:5, 2:3, 3:9} sorts to
		// [3,1,2] and reverses to [2,1,3].
		Collections.reverse(keys);
		return keys;
	}
	
	//code for AspectJ
	private static void initJoinPoints() {
	    // Builds the static join-point parts that each show method passes to UIActivityAspect
	    // after showAndWait returns.
	    Factory factory = new Factory("AlignmentUtil.java", AlignmentUtil.class);
	    titledInfoJoinPoint = factory.makeSJP("method-call", 
	    	    factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 170);
	    infoJoinPoint = factory.makeSJP("method-call", 
	    	    factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 149);
	    debugJoinPoint = factory.makeSJP("method-call", 
	    	    factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 119);
	    errorJoinPoint = factory.makeSJP("method-call", 
	    	    factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 87);
	    inputJoinPoint = factory.makeSJP("method-call", 
	    	    factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.TextInputDialog", "", "", "", "java.util.Optional"), 53);

	}
	
	private static JoinPoint.StaticPart titledInfoJoinPoint;
	private static JoinPoint.StaticPart infoJoinPoint;
	private static JoinPoint.StaticPart debugJoinPoint;
	private static JoinPoint.StaticPart errorJoinPoint;
	private static JoinPoint.StaticPart inputJoinPoint;

	static {
	    // Runs during class initialization, so these join-point parts are set before any show
	    // method can use them.
	    initJoinPoints();
	}
}
