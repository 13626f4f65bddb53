/*
 * Parses a numeric UDI label of 16 or 23 digits into material type, bulk or single-cell
 * configuration, version, month, year and cartridge ID. It then looks up a configuration DTO by
 * the material and version digits. Most getters for hold times and pump rates read that DTO, so
 * they need a successful lookup. The private no-argument constructor behind createDummyCartridge
 * leaves the DTO null, and so does a lookup that finds nothing. setIs9Digit, called after
 * construction, switches the ID to the last nine digits and clears the year. Flow direction and
 * adjustment are fixed values, not read from the label.
 */
package rfid;

import com.weldezo.wolfi.cartridge.CartridgeConfigurationDto;
import com.weldezo.wolfi.cartridge.CartridgeConfigurationService;
import com.weldezo.wolfi.cartridge.HoldTimeDto;
import com.weldezo.wolfi.cartridge.InstrumentType;

import enums.CartridgeMaterialType;

import utilities.Constants;

public class UdiLabel {
    public static final int YEAR_OFFSET = 1_000_000;
    /**
     * Obtained from the service's getInstance each time a label is created.
     */
    public final CartridgeConfigurationService configService = CartridgeConfigurationService.getInstance();


    private final CartridgeConfigurationDto configurationDto;
    private final int versionLevel;
    private int month;
    private int year;

    private String cartridgeIdString;
    private final String originalUdi;
    private boolean isError = false;
    private CartridgeMaterialType cartridgeMaterialType;
    private CartridgeConfiguration cartridgeConfiguration;
    private boolean is9Digit = false;

    private UdiLabel() {
        cartridgeIdString = "";
        originalUdi = "";
        versionLevel = 0;
        year = 0;
        month = 0;
        configurationDto = null;
    }

    /**
     * Rejects null, out-of-range lengths and non-digit characters before any parsing, so the later
     * parseInt calls only ever see digits.
     */
    public UdiLabel(String udi) throws CartridgeFormatException {

        if (udi == null) {
            throw new CartridgeFormatException("No cartridge detected");
        } else if (udi.length() < Constants.UDI_MIN_LENGTH || udi.length() > Constants.UDI_MAX_LENGTH) {
            throw new CartridgeFormatException("Incorrect length for UDI Label.");
        } else if (!udi.matches("\\d+")) {
            throw new CartridgeFormatException("Cartridge has Incorrect format, it should only contain numbers.");
        }

        this.originalUdi = udi;

        // The first two digits set the material and the configuration, and can throw
        // UnknownCartridgeMaterialTypeException, which is a CartridgeFormatException subtype.
        mapCartridgeMaterialType(udi.substring(0,2));

        versionLevel = Integer.parseInt(udi.substring(2,4));

        // Takes the last six digits; in a 16-digit label, digit positions 4 and 5 are never read.
        cartridgeIdString = udi.substring(udi.length() - 6);

        // Any length allowed by Constants other than 23 and 16 reaches the final else and is
        // rejected.
        if (udi.length() == 23) {
            // 23 digit label
            month = 12;
            // Digits 15 and 16 hold the year, and the month is fixed at 12 instead of being
            // parsed.
            year = Integer.parseInt(udi.substring(15, 17));
        }
        else if (udi.length() == 16) {
            // Digits 6 and 7 are the month and digits 8 and 9 the year. For example,
            // 0203000421123456 gives version 3, month 4, year 21 and ID 123456.
            month = Integer.parseInt(udi.substring(6, 8));
            year = Integer.parseInt(udi.substring(8, 10));
        }
        else {
            throw new CartridgeFormatException("Incorrect length for UDI Label.");
        }

        // Null when the service has no configuration for this material and version pair.
        this.configurationDto = configService.getCartridgeConfiguration(udi.substring(0, 2), udi.substring(2, 4)).orElse(null);
    }

    public void setIs9Digit() {
        is9Digit = true;
        year = 0;
        month = 12;
        // A label shorter than nine characters keeps its previous ID; the dummy label's empty UDI
        // is one such case.
        if (originalUdi.length() >= 9) {
            cartridgeIdString = originalUdi.substring(originalUdi.length() - 9);
        }
    }

    public static UdiLabel createDummyCartridge() {
        return new UdiLabel();
    }

    /**
     * Parses the DTO's config version string, and fails when the DTO is null or the string is not
     * an integer.
     */
    public int getConfigVersion() {
        return Integer.parseInt(configurationDto.getConfigVersion());
    }

    private void mapCartridgeMaterialType(String substring) throws UnknownCartridgeMaterialTypeException {
        int cartridge = Integer.parseInt(substring);
        switch (cartridge) {
            case 1:
            case 2:
                cartridgeMaterialType = CartridgeMaterialType.PDMS;
                break;
            case 3:
            case 4:
                cartridgeMaterialType = CartridgeMaterialType.COC;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                cartridgeMaterialType = CartridgeMaterialType.BUBBLE;
                break;
            default:
                throw new UnknownCartridgeMaterialTypeException("The cartridge material type of " + cartridge + " is not recognized. Please check if it's a valid cartridge type.");
        }

        // Odd codes are single-cell and even codes are bulk, so 03 is COC single-cell and 04 is
        // COC bulk.
        cartridgeConfiguration = (cartridge & 1) == 1 ? CartridgeConfiguration.SINGLE_CELL : CartridgeConfiguration.BULK;
    }

    public int getCartridgeVersion() {
        return versionLevel;
    }

    public String getCartridgeId() {
        // A zero year, set by setIs9Digit or by the dummy label, returns the ID string unchanged.
        if(this.year == 0 ) {
            return cartridgeIdString;
        }
        int cartridgeIdInt;
        cartridgeIdInt = Integer.parseInt(cartridgeIdString);
        // Places the year above the six ID digits, so year 21 with ID 000123 gives 21000123.
        return ""+(this.year*YEAR_OFFSET + cartridgeIdInt);
    }

    public void setError() {
        isError = true;
    }

    /**
     * Takes the first PZT A entry whose instrument type matches the Gen1 constant, throws
     * RuntimeException when there is none, and divides its nanosecond field by 1000, so 475000
     * gives 475.
     */
    public int getPztHoldTimeAGen1() {
        return configurationDto.getPztAHoldTimes().stream()
                .filter(x -> x.getInstrumentType() == InstrumentType.WOLF_G1)
                .findFirst()
                .orElseThrow(RuntimeException::new)
                .getTime().getNano() / 1000;
    }

    /**
     * Same lookup as getPztHoldTimeAGen1, but over the PZT C hold times.
     */
    public int getPztHoldTimeCGen1() {
        return configurationDto.getPztCHoldTimes().stream()
                .filter(x -> x.getInstrumentType() == InstrumentType.WOLF_G1)
                .findFirst()
                .orElseThrow(RuntimeException::new)
                .getTime().getNano() / 1000;
    }

    /**
     * Same lookup as getPztHoldTimeAGen1, but using the Gen2 instrument type.
     */
    public int getPztHoldTimeAGen2() {
        return configurationDto.getPztAHoldTimes().stream()
                .filter(x -> x.getInstrumentType() == InstrumentType.WOLF_G2)
                .findFirst()
                .orElseThrow(RuntimeException::new)
                .getTime().getNano() / 1000;
    }

    /**
     * Same lookup as getPztHoldTimeAGen2, but over the PZT C hold times.
     */
    public int getPztHoldTimeCGen2() {
        return configurationDto.getPztCHoldTimes().stream()
                .filter(x -> x.getInstrumentType() == InstrumentType.WOLF_G2)
                .findFirst()
                .orElseThrow(RuntimeException::new)
                .getTime().getNano() / 1000;
    }

    /**
     * Sample pump values come straight from the DTO's sample pump settings.
     */
    public float getSampleInitialAnalysisFlowRate() {
        return configurationDto.getSamplePump().getInitialAnalysisFlowRate();
    }

    public int getSampleInitialAnalysisDuration() {
        return configurationDto.getSamplePump().getInitialAnalysisDuration();
    }

    public float getSampleAnalysisFlowRate() {
        return configurationDto.getSamplePump().getAnalysisFlowRate();
    }

    public float getSampleReprimeFlowRate() {
        return configurationDto.getSamplePump().getReprimeFlowRate();
    }

    public float getSampleFlushFlowRate() {
        return configurationDto.getSamplePump().getFlushFlowRate();
    }

    public float getSampleOneMinuteFlushFlowRate() {
        return configurationDto.getSamplePump().getOneMinuteFlushFlowRate();
    }

    public float getSampleStepsPerUL() {
        return configurationDto.getSamplePump().getStepsPerUL();
    }

    /**
     * Sheath pump getters mirror the sample ones; getSheathAnalysisFlowRate alone is
     * package-private.
     */
    public float getSheathInitialAnalysisFlowRate() {
        return configurationDto.getSheathPump().getInitialAnalysisFlowRate();
    }

    public int getSheathInitialAnalysisDuration() {
        return configurationDto.getSheathPump().getInitialAnalysisDuration();
    }

    float getSheathAnalysisFlowRate() {
        return configurationDto.getSheathPump().getAnalysisFlowRate();
    }

    public float getSheathReprimeFlowRate() {
        return configurationDto.getSheathPump().getReprimeFlowRate();
    }

    public float getSheathFlushFlowRate() {
        return configurationDto.getSheathPump().getFlushFlowRate();
    }

    public float getSheathOneMinuteFlushFlowRate() {
        return configurationDto.getSheathPump().getOneMinuteFlushFlowRate();
    }

    public float getSheathStepsPerUL() {
        return configurationDto.getSheathPump().getStepsPerUL();
    }

    /**
     * Returns fixed values rather than label data: INCREASE for the direction and 0.0 for the
     * adjustment.
     */
    public FlowRateSpeedDirection getCartridgeFlowRateSpeedDirection() {
        return FlowRateSpeedDirection.INCREASE;
    }

    public float getCartridgeFlowRateAdjustment() {
        return 0.0f;
    }

    /**
     * Calls the hold time getters, so it throws when the DTO is null or lacks a hold time entry.
     */
    @Override
    public String toString(){
        return "RFID info: " + "\nCartridge Material: " + getCartridgeMaterialType().toString() +  " Rev: " + getCartridgeVersion() +
                "\nCartridge Configuration: " + getCartridgeConfiguration().toString() +
                "\nFlowRateSpeedDirection: "  + getCartridgeFlowRateSpeedDirection().toString()  +
                "\nFlowRateModifier %: "      + getCartridgeFlowRateAdjustment()  +
                "\nPZT Hold Time G1 A: "      + getPztHoldTimeAGen1() +
                "\nPZT Hold Time G1 C: "      + getPztHoldTimeCGen1() +
                "\nPZT Hold Time G2 A: "      + getPztHoldTimeAGen2() +
                "\nPZT Hold Time G2 C: "      + getPztHoldTimeCGen2() +
                "\nYear: "                    + getYear() +
                "\nCartridgeID: "             + getCartridgeId();
    }

    public CartridgeConfigurationDto getConfigurationDto() {
        return configurationDto;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public String getCartridgeIdString() {
        return cartridgeIdString;
    }

    public String getOriginalUdi() {
        return originalUdi;
    }

    public boolean isError() {
        return isError;
    }

    public CartridgeMaterialType getCartridgeMaterialType() {
        return cartridgeMaterialType;
    }

    public CartridgeConfiguration getCartridgeConfiguration() {
        return cartridgeConfiguration;
    }

    public boolean is9Digit() {
        return is9Digit;
    }
}
