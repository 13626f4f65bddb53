/*
 * Converts each phase of the label's priming protocol, in order, into a TimedRunnable that sets
 * signed sample and sheath pump rates for the phase's whole-second duration, and collects them for
 * getStageActions. A flag shared by all stages lets whichever stage runs first also lock the
 * new-cartridge button, set the PRIMING status, mark the sheath on and start the idle-time watch.
 */
package gui_controller.priming;

import com.weldezo.wolfi.cartridge.ProtocolPhaseDto;
import com.weldezo.wolfi.cartridge.PumpDirectionDto;

import enums.WorkflowStatus;

import gui.HardwareConnectionController;
import gui.NanoGUI;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import model.TimedRunnable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rfid.UdiLabel;

/**
 * Builds the priming stages from the priming protocol stored in the
 * cartridge's UDI label configuration.
 */
public class COCPrimingProtocol implements PrimingProtocol {

  private final static Logger log = LogManager.getLogger(COCPrimingProtocol.class);

  ArrayList<TimedRunnable> stages = new ArrayList<>();

  public COCPrimingProtocol(final UdiLabel udiLabel) {

    NanoGUI nanoGUI = NanoGUI.returnGUI();
    final HardwareConnectionController hardwareConnectionController =
        nanoGUI.getHardwareConnectionController();

    // Ensures the one-time GUI setup only runs when the first stage executes.
    AtomicBoolean firstStageStarted = new AtomicBoolean(false);
    // Read once at construction, so changing the setting later does not alter the stage durations
    // already built.
    boolean extendedPrimingEnabled = hardwareConnectionController.getSettings().isExtendedPrimingEnabled();

    // Requires at least two phases; the phase found here is the one that gets the extended-priming
    // extra time below.
    ProtocolPhaseDto secondToLastStep = udiLabel.getConfigurationDto().getPrimingProtocol().get(udiLabel.getConfigurationDto().getPrimingProtocol().size() - 2);
    udiLabel.getConfigurationDto().getPrimingProtocol().forEach(primeStep -> {
        Duration duration = primeStep.getDuration();

        PumpDirectionDto samplePumpDirection =
            primeStep.getSamplePumpParameters().getDirection();
        float absSamplePumpSpeed = primeStep.getSamplePumpParameters().getPumpSpeed();
        // Any direction other than FORWARD negates the speed, so 5 becomes -5.
        float samplePumpSpeed = samplePumpDirection == PumpDirectionDto.FORWARD
            ? absSamplePumpSpeed
            : -1 * absSamplePumpSpeed;

        PumpDirectionDto sheathPumpDirection =
            primeStep.getSheathPumpParameters().getDirection();
        float absSheathPumpSpeed = primeStep.getSheathPumpParameters().getPumpSpeed();
        float sheathPumpSpeed = sheathPumpDirection == PumpDirectionDto.FORWARD
            ? absSheathPumpSpeed
            : -1 * absSheathPumpSpeed;

        // Sub-second parts are dropped; a 90.5 s second-to-last phase with extended priming
        // enabled lasts 90 + 30 = 120 s.
        int stepDuration = (int) duration.getSeconds() + (primeStep.equals(secondToLastStep) && extendedPrimingEnabled? 30 : 0);

        stages.add(new TimedRunnable(() -> {

          // Rates are applied on every stage, before the first-stage check.
          hardwareConnectionController.setPumpRates(samplePumpSpeed, sheathPumpSpeed);

            if (!firstStageStarted.get()) {
              firstStageStarted.set(true);
              NanoGUI.returnGUI().mNewCartridgeBtnFX.setDisable(true);
              NanoGUI.setNewWolfStatus(WorkflowStatus.PRIMING);
              NanoGUI.returnGUI().setmSheathOn(true);
              NanoGUI.returnGUI().getmLeftButtonPanel_fx_controller()
                  .setmToggleSheathBtnFXText("Sheath OFF");

              NanoGUI.returnGUI().getModel().getCartridgeTrackingInformationModel()
                  .startIdleTimeWatch();
            }
          }, stepDuration));
      });
  }

  @Override
  public ArrayList<TimedRunnable> getStageActions() {
    // Returns the list built in the constructor itself, not a copy.
    return stages;
  }

}
