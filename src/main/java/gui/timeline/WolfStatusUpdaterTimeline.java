/*
 * Runs a 100 ms JavaFX keyframe that polls the GUI model, the pump controller and the collecting
 * FCS data. It raises warning dialogs about cartridge age, waste volume, sheath use and collection
 * tube fill, refreshes the remaining count, time and volume fields, and stops the sorter when a
 * checked stop condition is met. Each event fetches its collaborators fresh from NanoGUI, then
 * runs the checks in a fixed order. It returns early when there is no collecting FCS, when a
 * calibration plot FCS is present, when single-cell mode is on, or right after a stop. Warnings
 * are latched through flags and trackers held in NanoGUIModel.
 */
package gui.timeline;

import data.structure.CollectionStatsModel;
import data.structure.NanoGUIModel;
import data.structure.SettingsHousing;
import data.structure.SingleCellSettings;
import data.structure.StopWatch;

import gui.HardwareConnectionController;
import gui.HelperMethods;
import gui.NanoGUI;

import gui_controller.CollectionCriteriaPanel_fx_controller;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Stage;
import javafx.util.Duration;

import model.CartridgeTrackingInformationModel;
import model.data.IFCSFacade;
import model.data.NullFCSFacade;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.UtilityMethods;

public class WolfStatusUpdaterTimeline extends NanoTimeline {

	private static final Logger log = LogManager.getLogger(WolfStatusUpdaterTimeline.class);

	/**
	 * Compared with the run-time stopwatch's total elapsed time: 6 × 60 × 60 × 1000 = 21,600,000,
	 * so the stopwatch value is read as milliseconds.
	 */
	private static final int CARTRIDGE_DECAY_TIMEOUT = 21600000; //prime cartridge timeout set at 6 hours
	private static final int WASTE_CONTAINER_SIZE = 50000; //microliters
	/**
	 * The sheath warning fires when more than this amount has been used since the last warning,
	 * not since the start.
	 */
	private static final int SHEATH_OVERFLOW_COUNTER_LIMIT = 20000; //microliters limit before informing user that they are running out of sheath fluid

	public WolfStatusUpdaterTimeline(NanoGUI nanoGui){

		// KeyFrame handlers run on the JavaFX application thread, so the panel setters below can
		// be called directly.
		timeline = new Timeline(new KeyFrame(Duration.millis(100), new EventHandler<ActionEvent>() {

			// KeyFrame event handler
			@Override
			public void handle(ActionEvent event) {

				NanoGUIModel nanoGUIModel = nanoGui.getModel();
				CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();
				CollectionCriteriaPanel_fx_controller collectionCriteriaPanel_fx_controller = nanoGui.getCollectionCriteriaPanel_fx_controller();
				Stage stage = nanoGui.getStage();
				IFCSFacade collectingFCS = NanoGUI.getCollectingFCS();
				HardwareConnectionController hardwareConnectionController = nanoGui.getHardwareConnectionController();
				SingleCellSettings singleCellSettings = nanoGui.getSingleCellSettings();
				IFCSFacade calibrationPlotFCS = nanoGui.getCalibrationPlotFCS();
				StopWatch runTimeTracker = nanoGui.getRunTimeTracker();

				//cartridge decay check
				if(!nanoGUIModel.isCartridgeDecayTracker() && runTimeTracker.getTotalElapsedTime() >= CARTRIDGE_DECAY_TIMEOUT){
					// The flag is set before the dialog is queued, so later events skip this block
					// instead of stacking more dialogs.
					nanoGUIModel.setCartridgeDecayTracker(true);
					// Modal dialogs are deferred with runLater because JavaFX forbids
					// showAndWait-style modal display while animation processing is in progress.
					Platform.runLater(() -> {
						HelperMethods.getInstance().JFXInformationDialogModal("Cartridge was primed over 6 hours ago. Continued operation could result in damage to the system and unreliable results.", stage);
					});
				}

				// waste container check (pump 1 = sample, pump 2 = sheath)
				float currentSampleFlowRate = hardwareConnectionController.getPumpController().getCurrentSpeed(1);
				float currentSheathFlowRate = hardwareConnectionController.getPumpController().getCurrentSpeed(2);
				// Analysis time divided by 60 is multiplied by per-minute pump rates, so the time
				// is treated as seconds; e.g. 3000 / 60 = 50, times a combined 1000 gives 50000,
				// which reaches the limit. Current speeds are used, so a speed change rescales the
				// whole estimate.
				int uLsInWasteContainer = (int)((cartridgeTrackingInformationModel.getTotalAnalysisTime() / 60) * (currentSampleFlowRate + currentSheathFlowRate));

				if(uLsInWasteContainer >= WASTE_CONTAINER_SIZE && !nanoGUIModel.isWasteContainerDumped()){
					nanoGUIModel.setWasteContainerDumped(true);
					Platform.runLater(() -> {
						HelperMethods.getInstance().JFXInformationDialogModal("Waste container may overflow soon, please dump waste container.", stage);
					});
				}

				//null collecting fcs
				if (collectingFCS == NullFCSFacade.NULL_INSTANCE){
					// With no collecting FCS, only the cartridge and waste checks above run on
					// this event.
					return;
				}

				// Update the volume out
				CollectionStatsModel collectionStats = collectingFCS.getNanoFCS().getCollectionStats();
				double totalVolumeOutput = collectionStats.calculateVolume();
				collectingFCS.getNanoFCS().setVolume(totalVolumeOutput);
				// Elapsed time is measured from the model's time offset, and secs becomes the
				// seconds left of runFor; it goes negative once the run overshoots.
				int elapsed = (int) (collectionStats.getTimeElapsed() - (int)nanoGUIModel.getTimeOffset());
				int secs = (int) nanoGUIModel.getRunFor() - elapsed;

				// The sheath check runs before the calibration return, so it also fires while a
				// calibration plot is active.
				sheathLowCheck(nanoGUIModel, stage, hardwareConnectionController, collectionStats);

				// While a calibration plot FCS is present, counts, stop conditions, tube and
				// volume checks are all skipped.
				if(calibrationPlotFCS != NullFCSFacade.NULL_INSTANCE){
					return;
				}

				// Update the remaining trigger counts
				if (collectingFCS != NullFCSFacade.NULL_INSTANCE) {
					nanoGui.updateTriggerEventCount(nanoGui.getCurrentFCS(), false);
					// Remaining A triggers are the original target minus the latest count, clamped
					// at zero; e.g. target 500 and latest 520 give -20, shown as 0.
					int aTriggerCount = (int)(nanoGUIModel.getASortCountOriginal() - collectionStats.getATriggerLatestCount());
					if(aTriggerCount < 0){
						aTriggerCount = 0;
					}

					int cTriggerCount = (int)(nanoGUIModel.getCSortCountOriginal() - collectionStats.getCTriggerLatestCount());
					if(cTriggerCount < 0){
						cTriggerCount = 0;
					}
					// update our text fields

					if (NanoGUI.mATriggerCheckBoxUsedThisRun) {
						collectionCriteriaPanel_fx_controller.setASortField(aTriggerCount);
					}

					if (NanoGUI.mCTriggerCheckBoxUsedThisRun) {
						collectionCriteriaPanel_fx_controller.setCSortField(cTriggerCount);
					}
				}

				// Checks our stop conditions, starting with time
				if(singleCellSettings.isSingleCellOn()){
					return;
				}

				if (collectionCriteriaPanel_fx_controller.isTimeCheckBoxChecked()) {
					// Splits the remaining seconds for display; e.g. 125 becomes 2 minutes and 5
					// seconds.
					int mins = secs / 60;
					secs = secs % 60;

					collectionCriteriaPanel_fx_controller.setTimeTextField(mins, secs);
					if (
							(elapsed >= nanoGUIModel.getRunFor()) /* time has elapsed */
							) {
						uncheckConditions(collectionCriteriaPanel_fx_controller);
						nanoGui.resetSorter_UIThread();
						return;
					}
				}

				if (collectionCriteriaPanel_fx_controller.isCountCheckBoxChecked()) {
					int totalNumberOfEvents = collectingFCS.getTotalNumberOfEventsFromFCS();
					// Events are counted from the previousCounts baseline; e.g. required 1000,
					// total 1500, previous 800 gives 1000 − 700 = 300 still needed.
					int counts =  nanoGUIModel.getTotalCellCountRequired() - (totalNumberOfEvents - nanoGUIModel.getPreviousCounts());
					if(counts < 0){
						counts = 0;
					}
					collectionCriteriaPanel_fx_controller.setEventsTextField(counts);
					if (collectingFCS != NullFCSFacade.NULL_INSTANCE &&
							(totalNumberOfEvents - nanoGUIModel.getPreviousCounts()) >= nanoGUIModel.getTotalCellCountRequired()) {
						uncheckConditions(collectionCriteriaPanel_fx_controller);
						nanoGui.resetSorter_UIThread();
						return;
					}
				}

				if((collectionCriteriaPanel_fx_controller.isASortCheckBoxChecked() || collectionCriteriaPanel_fx_controller.isCSortCheckBoxChecked())
						&& !singleCellSettings.isSingleCellOn()) {

					boolean ATriggerExceeded = collectionStats.getATriggerLatestCount() >= nanoGUIModel.getASortCountOriginal();
					boolean CTriggerExceeded = collectionStats.getCTriggerLatestCount() >= nanoGUIModel.getCSortCountOriginal();

					// Checks the trigger stop conditions
					if (collectionCriteriaPanel_fx_controller.isASortCheckBoxChecked() && collectionCriteriaPanel_fx_controller.isCSortCheckBoxChecked()) {
						if (ATriggerExceeded && CTriggerExceeded) {
							uncheckConditions(collectionCriteriaPanel_fx_controller);
							nanoGui.resetSorter_UIThread();
							return;
						} else if (ATriggerExceeded){
							// Unchecking A means the next event takes the single C branch, which
							// stops the run once C is reached.
							collectionCriteriaPanel_fx_controller.setASortCheckBox(false);
							// Locks the controller so that reading, editing and writing the
							// settings back is not interleaved with other code synchronized on the
							// same controller.
							synchronized(hardwareConnectionController){
								SettingsHousing housing = hardwareConnectionController.getSettings();
								housing.setRunDetectionEnabled(false);
								hardwareConnectionController.setNewSettings(housing);
							}

							try{
								// These pauses put about 100 ms of gap before and after the gate
								// update, within the disabled-detection window. They run on the
								// event thread, so that thread is held for roughly 200 ms.
								Thread.sleep(100);
								nanoGui.calculateAndSendSortGates(true, false, true);
								Thread.sleep(100);
							} catch (InterruptedException e){
								// The catch does not return, so run detection is still switched
								// back on below after an interrupt.
								log.error("Thread sleep interrupted when calculate and send sort gates", e);
							}

							synchronized(hardwareConnectionController){
								SettingsHousing housing = hardwareConnectionController.getSettings();
								housing.setRunDetectionEnabled(true);
								hardwareConnectionController.setNewSettings(housing);
							}
						} else if (CTriggerExceeded){
							collectionCriteriaPanel_fx_controller.setCSortCheckBox(false);
							synchronized(hardwareConnectionController){
								SettingsHousing housing = hardwareConnectionController.getSettings();
								housing.setRunDetectionEnabled(false);
								hardwareConnectionController.setNewSettings(housing);
							}

							try{
								Thread.sleep(100);
								// Same sequence as the A branch, but with the flags (true, true,
								// false) instead of (true, false, true).
								nanoGui.calculateAndSendSortGates(true, true, false);
								Thread.sleep(100);
							} catch (InterruptedException e){
								log.error("Thread sleep interrupted when calculate and send sort gates", e);
							}

							synchronized(hardwareConnectionController){
								SettingsHousing housing = hardwareConnectionController.getSettings();
								housing.setRunDetectionEnabled(true);
								hardwareConnectionController.setNewSettings(housing);
							}
						}
					} else if(collectionCriteriaPanel_fx_controller.isCSortCheckBoxChecked()){
						if (CTriggerExceeded) {
							uncheckConditions(collectionCriteriaPanel_fx_controller);
							nanoGui.resetSorter_UIThread();
							return;
						}
					} else{
						if (ATriggerExceeded) {
							uncheckConditions(collectionCriteriaPanel_fx_controller);
							nanoGui.resetSorter_UIThread();
							return;
						}
					}
				} //end sort trigger calculation

				if(!singleCellSettings.isSingleCellOn()){
					// Warns after each further 2000 units of output volume; e.g. tracker 4000 and
					// volume 6000.5 give a warning, and the tracker becomes 6000.
					if(totalVolumeOutput - nanoGUIModel.getOverflowTracker() >= 2000){
						nanoGUIModel.setOverflowTracker((int)totalVolumeOutput);
						Platform.runLater(() -> {
							HelperMethods.getInstance().JFXInformationDialogModal("Please Replace Collection Tubes, they might overflow soon", stage);
						});
					}
				}

				if (collectionCriteriaPanel_fx_controller.isVolumeCheckBoxChecked()){
					// Shows run volume minus the volume collected since the run started, floored;
					// e.g. 500 − (350.7 − 100) = 249.3, shown as 249.
					collectionCriteriaPanel_fx_controller.setvolumeTextField((int)Math.floor(nanoGUIModel.getRunVolume() - (totalVolumeOutput - nanoGUIModel.getStartingRunVolume())));
					if (collectingFCS != NullFCSFacade.NULL_INSTANCE) {
						if(totalVolumeOutput - nanoGUIModel.getStartingRunVolume() >= nanoGUIModel.getRunVolume()){
							uncheckConditions(collectionCriteriaPanel_fx_controller);
							nanoGui.resetSorter_UIThread();

							//Re-enable the sheath toggle after stopping collection on volume count
							nanoGui.getToggleSheathBtnFX().setDisable(false);

							return;
						}
					}
				}
				// Reached only when no stop condition ended this event early.
				nanoGui.updateSelector();
			}
		})
		);
	}

	/**
	 * Estimates sheath used as a per-minute rate divided by 60 times collection seconds; e.g. 600
	 * gives 10 per second, and over 2500 s that is 25000. Against a tracker of 0 this warns and
	 * stores 25000. It uses the raw elapsed time, not the offset-adjusted value.
	 */
	private void sheathLowCheck(NanoGUIModel nanoGUIModel, Stage stage, HardwareConnectionController hardwareConnectionController, CollectionStatsModel collectionStats){
		float sheathSpeed = UtilityMethods.getSheathMicroliterPerMinute(); //microliters per minute
		float totalSheathAmountUsed = (sheathSpeed / 60) * collectionStats.getTimeElapsed();   //microliters
		if(totalSheathAmountUsed - nanoGUIModel.getSheathOverflowTracker() > SHEATH_OVERFLOW_COUNTER_LIMIT){
			nanoGUIModel.setSheathOverflowTracker((int)totalSheathAmountUsed);
			Platform.runLater(() -> {
				HelperMethods.getInstance().JFXInformationDialogModal("You are running out of sheath fluid.", stage);
			});
		}
	}

	public Animation.Status getStatus(){
		return timeline.getStatus();
	}

	public Timeline getTimeline(){
		return timeline;
	}

	/**
	 * Clears all five stop criteria, so no condition stays armed after the sorter has been reset.
	 */
	private void uncheckConditions(CollectionCriteriaPanel_fx_controller mCollectionCriteriaPanel_fx_controller) {
		mCollectionCriteriaPanel_fx_controller.setTimeCheckBox(false);
		mCollectionCriteriaPanel_fx_controller.setCountCheckBox(false);
		mCollectionCriteriaPanel_fx_controller.setASortCheckBox(false);
		mCollectionCriteriaPanel_fx_controller.setCSortCheckBox(false);
		mCollectionCriteriaPanel_fx_controller.setVolumeCheckBox(false);
	}
}
