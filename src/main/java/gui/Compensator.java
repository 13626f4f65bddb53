/*
 * Turns a file's events into fixed-length int arrays and runs them through the Compensation
 * singleton, either compensating or decompensating. The result goes to NanoGUI.addCompensatedFile.
 * A "Calculating Compensation" alert is built for the run, and failures are reported to the user
 * and logged.
 */
package gui;

import compensation.alg.Compensation;
import compensation.alg.CompensationMatrixInfo;

import graphing.ModifiedPoint;
import graphing.ModifiedPointGen2;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import model.CompensationParameterType;
import model.data.IFCSFacade;
import model.data.NullFCSFacade;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.Constants;
import utilities.UtilityMethods;

public class Compensator {

	private static final Logger log = LogManager.getLogger(Compensator.class);

	/**
	 * Returns an empty list for null, NULL_INSTANCE or a file with no events. The first point's
	 * type decides Gen1 or Gen2 padding for every point.
	 */
	private static ArrayList<int[]> flattenModifiedPointList(IFCSFacade fcs) {

		ArrayList<int[]> arr = new ArrayList<int[]>();
		if (fcs == null || fcs.equals(NullFCSFacade.NULL_INSTANCE)) {
			return arr;
		}
		if (fcs.getNanoFCS().getData().size() < 1) {
			return arr;
		}
		if (fcs.getNanoFCS().getData().get(0) instanceof ModifiedPointGen2) {
			for (ModifiedPoint point : fcs.getNanoFCS().getData()) {
				arr.add(validatePointsGen2(point.ps, fcs));
			}
		} else {
			for (ModifiedPoint point : fcs.getNanoFCS().getData()) {
				arr.add(validatePointsGen1(point.ps, fcs));
			}
		}
		return arr;

	}

	/**
	 * Copies into an array of exactly EVENT_PARAMETERS_GEN_1 values, zero-filling or truncating.
	 * Example: a 3-value point and a length of 5 give [a,b,c,0,0].
	 */
	private static int[] validatePointsGen1(int[] point, IFCSFacade fcs) {
		int[] temp = new int[Constants.EVENT_PARAMETERS_GEN_1];

		for (int i = 0; i < temp.length; i++) {
			if (i < point.length) {
				temp[i] = point[i];
			} else {
				temp[i] = 0;
			}
		}
		return temp;
	}

	/**
	 * Same as the Gen1 version, but the length is the number of Gen2 index names.
	 */
	private static int[] validatePointsGen2(int[] point, IFCSFacade fcs) {
		int[] temp = new int[Constants.INDEX_NAMES_GEN2.length];

		for (int i = 0; i < temp.length; i++) {
			if (i < point.length) {
				temp[i] = point[i];
			} else {
				temp[i] = 0;
			}
		}
		return temp;
	}

	/**
	 * No title, header or graphic; the content is a loading image above a label. The alert is
	 * returned unshown.
	 */
	static Alert makeAlert() {
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setTitle(null);
		alert.setHeaderText(null);

		alert.setContentText(null);
		alert.setGraphic(null);
		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
		stage.getIcons().add(new Image("images/microWolf.png"));
		stage.setAlwaysOnTop(false);

		VBox contentBox = new VBox();
		contentBox.setAlignment(Pos.CENTER);
		contentBox.getChildren().addAll(new ImageView(new Image("images/Nano_Loader.gif")),
				new Label("Calculating Compensation"));
		alert.getDialogPane().setContent(contentBox);

		return alert;
	}

	/**
	 * The calculation runs on the calling thread. Decompensation uses the spill-over matrix and
	 * compensation uses the compensation matrix, both with the matrix's offsets.
	 */
	public static void compensate(IFCSFacade fcs, CompensationMatrixInfo currentMatrix, boolean isDecompensation) {
		final Alert alert = makeAlert();

		try {
			final CompensationParameterType[] channelMatrixParameterTypes = fcs.getLaserCombo()
					.getCompensationParameterTypes();

			ArrayList<int[]> compensatedData;
			if (isDecompensation) {
				// reverse the compensation matrix
				compensatedData = Compensation.getInstance().applyDecompensation(
						currentMatrix.getSpillOverMatrixReadable(), Compensator.flattenModifiedPointList(fcs),
						channelMatrixParameterTypes, currentMatrix.getOffsets());
			} else {
				compensatedData = Compensation.getInstance().applyCompensation(
						currentMatrix.getCompensationMatrixReadable(), Compensator.flattenModifiedPointList(fcs),
						channelMatrixParameterTypes, currentMatrix.getOffsets());
			}

			NanoGUI.returnGUI().addCompensatedFile(compensatedData, fcs, currentMatrix, isDecompensation);
			// Close is queued before show runs. When called on the FX thread, the queued close
			// runs on a later pass, after the alert has appeared.
			Platform.runLater(() -> alert.close());

		} catch (RuntimeException e) {
			Platform.runLater(() -> alert.close());
			UtilityMethods.printStackTrace(e);
			HelperMethods.getInstance().JFXInformationDialogModal("Failed to calculate Compensation Matrix");
			log.error("Failed to calculate Compensation Matrix: " + e.toString());
			return;
		}

		alert.show();
	}
}
