/*
 * Keeps the sheath and sample pump flow adjustments, each a percentage plus a FASTER or SLOWER
 * direction, mirrored in a user Preferences node named after the class. Each new instance loads
 * the four stored values in its field initialisers, falling back to 22.5 and FASTER. Lombok's
 * @Data supplies the accessors, and the setters change only memory until save() writes all four
 * values back.
 */
package data.structure;

import java.io.Serializable;
import java.util.prefs.Preferences;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This will contain the settings for the pumps
 */
@Data
public class PumpSettings implements Serializable
{
  private static final Logger log = LogManager.getLogger(PumpSettings.class);
  public static final float DEFAULT_SPEED_INCREASE_PCT = (22.5f);

  private Preferences preferences = Preferences.userRoot().node(this.getClass().getName());
  public static final String SAMPLE_FLOW_RATE_PERCENTAGE = "sampleFlowRatePercentage";
  public static final String SAMPLE_FLOW_RATE_DIRECTION = "sampleFlowRateDirection";
  public static final String SHEATH_FLOW_RATE_PERCENTAGE = "sheathFlowRatePercentage";
  public static final String SHEATH_FLOW_RATE_DIRECTION = "sheathFlowRateDirection";
  /**
   * Never read from or written to preferences, so it is false in every new instance.
   */
  private boolean overrideFactoryDefaults = false;
  private float sheathFlowRatePercentage = preferences.getFloat(SHEATH_FLOW_RATE_PERCENTAGE, DEFAULT_SPEED_INCREASE_PCT);
  /**
   * valueOf needs the stored text to match a constant name exactly; any other string makes
   * construction throw IllegalArgumentException.
   */
  private Direction sheathFlowRateDirection = Direction.valueOf(
      preferences.get(SHEATH_FLOW_RATE_DIRECTION, Direction.FASTER.name()));
  private float sampleFlowRatePercentage = preferences.getFloat(SAMPLE_FLOW_RATE_PERCENTAGE, DEFAULT_SPEED_INCREASE_PCT);
  private Direction sampleFlowRateDirection = Direction.valueOf(
      preferences.get(SAMPLE_FLOW_RATE_DIRECTION, Direction.FASTER.name()));

  public void save()
  {
    preferences.putFloat(SHEATH_FLOW_RATE_PERCENTAGE, sheathFlowRatePercentage);
    preferences.put(SHEATH_FLOW_RATE_DIRECTION, sheathFlowRateDirection.name());
    preferences.putFloat(SAMPLE_FLOW_RATE_PERCENTAGE, sampleFlowRatePercentage);
    preferences.put(SAMPLE_FLOW_RATE_DIRECTION, sampleFlowRateDirection.name());
  }

  /**
   * This is a preset to easily change the amount of fluid a pump moves
   */
  @AllArgsConstructor
  public enum Direction
  {
    /**
     * Each constant carries a sign, +1 for FASTER and -1 for SLOWER, read through the
     * Lombok-generated getDirection().
     */
    FASTER(1),
    SLOWER(-1);

    @Getter
    private final float direction;
  }
}
