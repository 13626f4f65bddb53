/*
 * Once per second, lowers the sheath and sample levels shown in the fluidics monitor by the amount
 * used since the previous tick. Running time totals come from the cartridge tracking model. The
 * two baseline fields hold the totals from the last tick, so each tick converts only the increase
 * into a volume and passes it to the monitor controller as a negative millilitre change. The
 * summary labels are refreshed with the current rates on every tick that finds a tracking model.
 */
package gui.timeline;

import data.structure.NanoGUIModel;

import enums.WorkflowStatus;

import gui.NanoGUI;

import gui_controller.FluidicsMonitorDialogController;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

import model.CartridgeTrackingInformationModel;

import utilities.UtilityMethods;

public class FluidicsTimeline extends NanoTimeline {
    /**
     * Both baselines start at 0, so the first tick with a tracking model charges the whole
     * accumulated total at once.
     */
    private long sheathTimeAtLastKeyFrame = 0;
    private long sampleTimeAtLastKeyFrame = 0;

    public FluidicsTimeline(final NanoGUI nanoGui) {
        timeline = new Timeline(new KeyFrame(Duration.millis(1000),
                new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent t) {
                        NanoGUIModel nanoGUIModel = nanoGui.getModel();
                        CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel
                                .getCartridgeTrackingInformationModel();
                        // Returning here also skips the baseline update, so time gained while no
                        // model was present is charged on the next tick that finds one.
                        if (cartridgeTrackingInformationModel == null) {
                            return;
                        }

                        FluidicsMonitorDialogController fluidicsMonitorDialogController = FluidicsMonitorDialogController
                                .getInstance();

                        // update sample
                        long totalSampleTime = cartridgeTrackingInformationModel
                                .getSCTotalSortingTime()
                                + cartridgeTrackingInformationModel
                                .getTotalAnalysisTime()
                                + cartridgeTrackingInformationModel
                                .getTotalSortingTime();

                        float sampleMicroliterPerMinute = UtilityMethods.getSampleMicroliterPerMinute();

                        // add up total runtime
                        long totalSheathTime = cartridgeTrackingInformationModel
                                .getTotalIdleTime()
                                + totalSampleTime
                                + cartridgeTrackingInformationModel
                                .getTotalCalibrationTime();

                        float sheathMicroliterPerMinute = UtilityMethods.getSheathMicroliterPerMinute();

                        // sheath
                        long sheathTimeDeltaInSeconds = totalSheathTime - sheathTimeAtLastKeyFrame;

                        // A zero or negative delta, such as when the totals go back down, changes
                        // nothing, but the baseline below still moves to the new total.
                        if (sheathTimeDeltaInSeconds > 0) {
                            // The rate is per minute, so dividing by 60 gives microlitres per
                            // second, which is multiplied by the delta taken as seconds. At 30
                            // µL/min and a delta of 2, that is -1 µL, or -0.001 mL after the next
                            // line.
                            float sheathAmountToDecrementUL = 0
                                    - ((sheathMicroliterPerMinute / 60.0f) * sheathTimeDeltaInSeconds);
                            float sheathAmountToDecrementML = sheathAmountToDecrementUL / 1000.0f;
                            fluidicsMonitorDialogController.changeSheathValue(sheathAmountToDecrementML);
                        }

                        // determine if the workflow is sorting or analyzing
                        WorkflowStatus wolfStatus = NanoGUIModel.getWolfStatus();
                        // Sample volume is charged only while sorting or analyzing. The sample
                        // baseline still advances on every tick, so sample time gained under any
                        // other status is never charged.
                        if (wolfStatus.equals(WorkflowStatus.SORTING)
                                || wolfStatus.equals(WorkflowStatus.ANALYZING)) {
                            // sample
                            long sampleTimeDeltaInSeconds = totalSampleTime - sampleTimeAtLastKeyFrame;
                            if (sampleTimeDeltaInSeconds > 0) {
                                float sampleAmountToDecrementUL = 0
                                        - ((sampleMicroliterPerMinute / 60.0f) * sampleTimeDeltaInSeconds);
                                float sampleAmountToDecrementML = sampleAmountToDecrementUL / 1000.0f;
                                fluidicsMonitorDialogController.changeSampleValue(sampleAmountToDecrementML);
                            }
                        }

                        // update the summary labels on the Fluids Monitor Dialog
                        fluidicsMonitorDialogController.updateSummaryLabels(sampleMicroliterPerMinute, sheathMicroliterPerMinute);

                        sampleTimeAtLastKeyFrame = totalSampleTime;
                        sheathTimeAtLastKeyFrame = totalSheathTime;


                    }
                }));
    }

}
