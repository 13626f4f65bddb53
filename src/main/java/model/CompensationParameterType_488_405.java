/*
 * Lists the compensation channels offered for this laser combination. Each non-blank constant
 * pairs a fixed FCS index with one ParameterType, which it reads by array position from the
 * LaserComboChNomenclature_488_405 singleton while the enum initializes. BLANK has no parameter.
 * Callers get the index through getFCSIndex, the parameter through getParameterType and the label
 * through toString, and every constant reports Gen2.
 */
package model;

import java.util.Optional;

import model.data.ParameterType;

public enum CompensationParameterType_488_405 implements CompensationParameterType {
    /**
     * BLANK shares FCS index 12 with FL1_L2. The L1 group begins at FL2, while the L2 group begins
     * at FL1.
     */
    BLANK(null, 12, true),

    FL2_L1(LaserComboChNomenclature_488_405.getInstance().getParameterTypes()[8], 14, false),
    FL3_L1(LaserComboChNomenclature_488_405.getInstance().getParameterTypes()[12], 18, false),
    FL4_L1(LaserComboChNomenclature_488_405.getInstance().getParameterTypes()[16], 22, false),
    FL5_L1(LaserComboChNomenclature_488_405.getInstance().getParameterTypes()[20], 26, false),

    FL1_L2(LaserComboChNomenclature_488_405.getInstance().getParameterTypes()[6], 12, false),
    FL2_L2(LaserComboChNomenclature_488_405.getInstance().getParameterTypes()[10], 16, false),
    FL3_L2(LaserComboChNomenclature_488_405.getInstance().getParameterTypes()[14], 20, false),
    FL4_L2(LaserComboChNomenclature_488_405.getInstance().getParameterTypes()[18], 24, false),
    FL5_L2(LaserComboChNomenclature_488_405.getInstance().getParameterTypes()[22], 28, false);

    private ParameterType parameterType;
    private int fcsIndex;
    private boolean isBlank;

    CompensationParameterType_488_405(ParameterType parameterType, int index, boolean blank) {
        this.parameterType = parameterType;
        this.fcsIndex = index;
        this.isBlank = blank;
    }

    public int getFCSIndex(){
        return this.fcsIndex;
    }

    public String toString() {
        // Non-blank constants show their fluorescent parameter's custom name, so the array entry
        // behind each of them must not be null.
        if (isBlank()) return "Blank";
        return parameterType.getFluorescentParameter().getCustomName();
    }

    public boolean isBlank() {
        return isBlank;
    }

    public Optional<ParameterType> getParameterType() {
        // BLANK's null parameter comes back as an empty Optional, not as null.
        return Optional.ofNullable(parameterType);
    }

    @Override
    public WolfGeneration wolfGeneration() {
        return WolfGeneration.Gen2;
    }
}
