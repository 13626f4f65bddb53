/*
 * Every 100 ms, while the tracked cartridge matches the model's current cartridge, samples the
 * sample and sheath pump rates and stores each with its wall-clock time in short rolling lists.
 * The lists are local to the constructor and reachable only through the key-frame handler. A
 * missing tracking model or a cartridge mismatch empties them and raises resetArray, so the next
 * matching tick starts from empty lists.
 */
package gui.timeline;

import gui.NanoGUI;

import java.util.ArrayList;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

import model.CartridgeTrackingInformationModel;

public class CartridgeTimeline extends NanoTimeline {
  /**
   * Starts true so the first matching tick clears the lists. It is set false after that clear and
   * back to true whenever the cartridges stop matching.
   */
  boolean resetArray = true;

  public CartridgeTimeline(final NanoGUI nanoGui) {
      final ArrayList<Double> sampleRateArray = new ArrayList<>();
      final ArrayList<Long> sampleTimeArray = new ArrayList<>();
      final ArrayList<Double> sheathRateArray = new ArrayList<>();
      final ArrayList<Long> sheathTimeArray = new ArrayList<>();

      timeline = new Timeline(new KeyFrame(Duration.millis(100), // keep 10 samples over 1 second time frame
              new EventHandler<ActionEvent>() {
                  @Override
                  public void handle(ActionEvent t) {
                      CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGui.getModel().getCartridgeTrackingInformationModel();
                      // A null tracking model short-circuits before getCartridgeID is called and
                      // falls to the else branch, which empties all four lists.
                      if (cartridgeTrackingInformationModel != null && cartridgeTrackingInformationModel.getCartridgeID().equals(nanoGui.getModel().getCartridgeId())) {

                          if (resetArray) {
                              sampleRateArray.clear();
                              sampleTimeArray.clear();
                              sheathRateArray.clear();
                              sheathTimeArray.clear();
                              resetArray = false;
                          }

                          // Pump 1 feeds the sample lists and pump 2 feeds the sheath lists.
                          final double samplePumpRate = nanoGui
                                  .getHardwareConnectionController()
                                  .getPumpRate(1);
                          final double sheathPumpRate = nanoGui
                                  .getHardwareConnectionController()
                                  .getPumpRate(2);

                          // Size is checked before adding, so a list grows to 11 entries; the tick
                          // that finds 11 clears it and adds again, leaving 1.
                          if (sampleRateArray.size() > 10) {
                              sampleRateArray.clear();
                              sampleTimeArray.clear();
                          }

                          sampleRateArray.add(samplePumpRate);
                          sampleTimeArray.add(System.currentTimeMillis());

                          if (sheathRateArray.size() > 10) {
                              sheathRateArray.clear();
                              sheathTimeArray.clear();
                          }

                          sheathRateArray.add(sheathPumpRate);
                          sheathTimeArray.add(System.currentTimeMillis());

                      } else {
                          sampleRateArray.clear();
                          sampleTimeArray.clear();
                          sheathRateArray.clear();
                          sheathTimeArray.clear();

                          resetArray = true;
                      }

                  }
              }));

  }


}
