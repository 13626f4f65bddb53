/*
 * Lists the compensation channels offered for this laser combination. Each non-blank constant
 * pairs a fixed FCS index with a ParameterType, which it takes by array position from the
 * LaserComboChNomenclature_488_561 singleton during enum initialization. BLANK holds no parameter.
 * toString, getParameterType and getFCSIndex expose the label, the parameter and the index, and
 * every constant reports Gen2.
 */
package model;

import java.util.Optional;

import model.data.ParameterType;

public enum CompensationParameterType_488_561 implements CompensationParameterType {
    /**
     * BLANK uses FCS index 10, the same as FL1_L1. L1 runs from FL1 to FL5, and L2 starts at FL2
     * with indexes that interleave with L1 (14, 16, 18 and so on).
     */
    BLANK(null ,10, true),

    FL1_L1(LaserComboChNomenclature_488_561.getInstance().getParameterTypes()[6], 10, false),
    FL2_L1(LaserComboChNomenclature_488_561.getInstance().getParameterTypes()[8], 14, false),
    FL3_L1(LaserComboChNomenclature_488_561.getInstance().getParameterTypes()[12], 18, false),
    FL4_L1(LaserComboChNomenclature_488_561.getInstance().getParameterTypes()[16], 22, false),
    FL5_L1(LaserComboChNomenclature_488_561.getInstance().getParameterTypes()[20], 26, false),

    FL2_L2(LaserComboChNomenclature_488_561.getInstance().getParameterTypes()[10], 16, false),
    FL3_L2(LaserComboChNomenclature_488_561.getInstance().getParameterTypes()[14], 20, false),
    FL4_L2(LaserComboChNomenclature_488_561.getInstance().getParameterTypes()[18], 24, false),
    FL5_L2(LaserComboChNomenclature_488_561.getInstance().getParameterTypes()[22], 28, false);

    private int fcsIndex;
    private ParameterType parameterType;
    private boolean isBlank;

    CompensationParameterType_488_561(ParameterType parameterType, int fcsIndex, boolean isBlank) {
        this.parameterType = parameterType;
        this.fcsIndex = fcsIndex;
        this.isBlank = isBlank;
    }

    public int getFCSIndex(){
        return this.fcsIndex;
    }

    public String toString() {
        // Blank gets the fixed label; every other constant shows its parameter's custom name.
        if (isBlank) return "Blank";
        return parameterType.getFluorescentParameter().getCustomName();
    }

    public boolean isBlank() {
        return isBlank;
    }

    public Optional<ParameterType> getParameterType() {
        // Returns an empty Optional for BLANK.
        return Optional.ofNullable(parameterType);
    }

    @Override
    public WolfGeneration wolfGeneration() {
        return WolfGeneration.Gen2;
    }
}
