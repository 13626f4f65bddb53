/*
 * Supplies the ordered timed stage actions that make up a priming run.
 */
package gui_controller.priming;

import java.util.ArrayList;

import model.TimedRunnable;

public interface PrimingProtocol {

  public ArrayList<TimedRunnable> getStageActions();

}
