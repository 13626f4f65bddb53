/*
 * Shows a modal progress dialog while a background task samples the collecting FCS in up to six
 * 5-second windows, counting new events inside all pull gates, and returns whether any window
 * reached the target rate. getValidConcentration stores its arguments in fields that the task
 * reads, submits the task, then blocks in showAndWait until the task closes the dialog and its
 * result can be read.
 */
package controller.wolf;

import com.weldezo.wolfi.aop.UIActivityAspect;

import gui.NanoGUI;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import model.data.EventDataIteratorInterface;
import model.data.IFCSFacade;
import model.data.NanoGate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import utilities.UtilityMethods;

/**
 * Shows a progress dialog while checking whether the gated event rate reaches the target concentration
 */
public class ConcentrationChecker {

	private static final Logger log = LogManager.getLogger(ConcentrationChecker.class);

	/**
	 * Set by getValidConcentration before the task is submitted, and read by that task on the
	 * executor thread.
	 */
	private IFCSFacade  mCollectingFCS;
	private ArrayList<NanoGate> mPullGates;
	private int mTargetCellsPerSec;

	/**
	 * Returns whether concentration is valid
	 * @param collectingFCS           FCS collecting during run
	 * @param pullGates               Pull gates of current gallery
	 * @param targetCellsPerSec       Target conentration set by user
	 * @return                        True if the target concentration was reached
	 */
	public boolean getValidConcentration(IFCSFacade collectingFCS, ArrayList<NanoGate> pullGates, int targetCellsPerSec) {

		mCollectingFCS = Objects.requireNonNull(collectingFCS);;
		mPullGates      = Objects.requireNonNull(pullGates);
		mTargetCellsPerSec = targetCellsPerSec;

		ExecutorService exec = Executors.newSingleThreadExecutor();
		ProgressBar progressBar = new ProgressBar(0d);
		progressBar.setPrefWidth(210);
		progressBar.setPrefHeight(50);
		
		Alert dlg = new Alert(Alert.AlertType.CONFIRMATION);
        dlg.setTitle("Calculating Target Concentration");
        dlg.setGraphic(null);
        dlg.setContentText(null);
		dlg.setHeaderText(null);

		VBox contentBox = new VBox();
        contentBox.getChildren().add(progressBar);
        dlg.getDialogPane().setContent(contentBox);
		
		// prevent user from closing dialog while calculating
		ButtonType Cancel = new ButtonType("", ButtonBar.ButtonData.CANCEL_CLOSE);
		// setAll replaces the alert's default buttons with this single one, which is then hidden.
		dlg.getButtonTypes().setAll(Cancel);
        dlg.getDialogPane().lookupButton(Cancel).setVisible(false);	

		// The task starts before the dialog shows; its runLater progress updates run while
		// showAndWait keeps the FX thread handling events.
		Future<Boolean> initialTask = exec.submit(createProgressBarWork(progressBar, dlg));

		Stage stage = (Stage)dlg.getDialogPane().getScene().getWindow();
		stage.setAlwaysOnTop(true);
		// JavaFX allows initModality only before a stage is first shown, so it must come before
		// showAndWait.
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.getIcons().add(new Image("images/Icon.png"));
		
		JoinPoint showAndWaitPoint = Factory.makeJP(showAndWaitJoinPoint, this, dlg);
		try {
			dlg.showAndWait();
		} finally {
			// In finally so the aspect hears of the dialog's end even if showAndWait throws.
			UIActivityAspect.aspectOf().afterShowAntWait(showAndWaitPoint);
		}
		
		// A zero timeout makes get not wait; an unfinished task gives TimeoutException and a false
		// result.
		try {
			// the task closes the dialog when it finishes, so its result is available here
			
			boolean targetReached = initialTask.get(0, TimeUnit.SECONDS);

			// a false result means the target concentration was not reached
			if( !targetReached ) {
				return false;
			}

		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			UtilityMethods.printStackTrace(e);

			return false;
		} finally{
			dlg.close();
			exec.shutdown();
		}	

		return true;
	}

	private Callable<Boolean> createProgressBarWork(ProgressBar progressBar, Alert dlg) {
		return () -> {

			Platform.runLater(() -> progressBar.setProgress(0.0));

			int [] binDeltas = new int[6];

			try{
				for(int i = 0; i < binDeltas.length; ++i) {

					int previousSize = mCollectingFCS.getTotalNumberOfEventsFromFCS();

					Thread.sleep(5000);

					int afterSize = mCollectingFCS.getTotalNumberOfEventsFromFCS();

					// The change in the event total across the sleep selects only the events that
					// arrived during this window.
					EventDataIteratorInterface pointsIterator = mCollectingFCS.getDataIteratorForMostRecentEvents(afterSize - previousSize);
					EventDataIteratorInterface gatedPointsIterator = NanoGUI.returnGUI().getGalleryUsed().getGateRefModel().calculateIntersectionGateLogic(pointsIterator, mPullGates);

					int gatedPointsSize = 0;
					while(gatedPointsIterator.hasNext()){
						gatedPointsIterator.becomeNext();
						gatedPointsSize++;
					}

					// Integer division gives events per second, e.g. 49 gated events gives 9,
					// missing a target of 10; the first window that meets the target returns
					// early.
					if( gatedPointsSize/5 >= mTargetCellsPerSec ) {
						return true;
					}

					// Six steps of .166 bring the bar to about 0.996.
					Platform.runLater(() -> progressBar.setProgress(progressBar.getProgress() + .166));
				}
			} finally {
				// Runs on every exit, whether success, failure or exception; the thread waits 500
				// ms, then closes the dialog on the FX thread, which ends showAndWait.
				new Thread( () -> {
					try {Thread.sleep(500);} catch (InterruptedException e) { log.error("Create progress bar sleep thread interrupted", e);}
					Platform.runLater(() -> dlg.close());
				}).start();
			}

			return false;
		};
	}
	
	private static JoinPoint.StaticPart showAndWaitJoinPoint;
    
    private static void initJoinPoints() {
		Factory factory = new Factory("ConcentrationChecker.java", ConcentrationChecker.class); 
		showAndWaitJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 58);
	}
	
	static{
		initJoinPoints();
	}
}
