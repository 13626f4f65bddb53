/*
 * Base for the timelines: each shown subclass sets timeline in its constructor, and these methods
 * forward to it.
 */
package gui.timeline;

import javafx.animation.Timeline;

public abstract class NanoTimeline {

    Timeline timeline;
	public void playFromStart() {
		timeline.playFromStart();
	}

	public void setCycleCount(int cycleCount) {
		timeline.setCycleCount(cycleCount);
	}

	public void stop() {
		timeline.stop();
	}
}
