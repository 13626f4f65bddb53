package gui.timeline;

import gui.HelperMethods;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LaserPausedTimeline extends NanoTimeline {

    private static final Logger log = LogManager.getLogger(LaserPausedTimeline.class);

	private long mLaserPauseStart;
	/**
	 * 1000 × 60 × 30 = 1,800,000 ms.
	 */
	private static final int LASER_TIMEOUT_TIME = 1000 * 60 * 30; //1000 ms * 60 seconds * 30 minutes

	public LaserPausedTimeline(ITimeline iTimeline) {
		timeline = new Timeline(new KeyFrame(Duration.millis(1000), new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent t) {

				// mLaserPauseStart is set only in playFromStart. Once past the timeout, the reset
				// and dialog repeat every second until a caller stops the timeline.
				if(System.currentTimeMillis() - mLaserPauseStart > LASER_TIMEOUT_TIME){
					//if it has been over 30 minutes since the laser was paused, reset the Sorter,
					//display warning dialog and log error
					log.error("User left Laser On Longer than 30 minutes, immediately shutting down Workflow");
					iTimeline.resetSorter_UIThread();
					// Deferred with runLater: JavaFX refuses showAndWait inside an animation handler.
					Platform.runLater(() -> HelperMethods.getInstance().JFXInformationDialogModal(
                            "Workflow restarted because 30 minutes of time passed while paused.",
                            iTimeline.getStage()
                    ));
				}
			}
		}));
	}

	@Override
	public void playFromStart() {
		// Record the start before playing so the first tick measures from this call.
		mLaserPauseStart = System.currentTimeMillis();
		super.playFromStart();
	}
}
