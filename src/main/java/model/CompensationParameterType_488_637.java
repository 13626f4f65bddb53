/*
 * Lists the compensation channels offered for this laser combination. Each non-blank constant
 * binds a ParameterType, read by position from the LaserComboChNomenclature_488_637 singleton at
 * enum initialization, to a fixed FCS index, and BLANK carries no parameter. Label, parameter and
 * index come from toString, getParameterType and getFCSIndex, and all constants report Gen2.
 */
package model;

import java.util.Optional;

import model.data.ParameterType;

public enum CompensationParameterType_488_637 implements CompensationParameterType {
    /**
     * BLANK shares FCS index 10 with FL1_L1. Only FL4 and FL5 have an L2 constant, and they take
     * array entries 14 and 18, which fall between the L1 entries 12 and 16.
     */
    BLANK(null, 10 , true),

    FL1_L1(LaserComboChNomenclature_488_637.getInstance().getParameterTypes()[6], 10, false),
    FL2_L1(LaserComboChNomenclature_488_637.getInstance().getParameterTypes()[8], 14, false),
    FL3_L1(LaserComboChNomenclature_488_637.getInstance().getParameterTypes()[10], 18, false),
    FL4_L1(LaserComboChNomenclature_488_637.getInstance().getParameterTypes()[12], 22, false),
    FL5_L1(LaserComboChNomenclature_488_637.getInstance().getParameterTypes()[16], 26, false),

    FL4_L2(LaserComboChNomenclature_488_637.getInstance().getParameterTypes()[14], 24, false),
    FL5_L2(LaserComboChNomenclature_488_637.getInstance().getParameterTypes()[18], 28, false);

    private ParameterType parameterType;
    private int fcsIndex;
    private boolean isBlank;

    CompensationParameterType_488_637(ParameterType parameterType, int index, boolean blank) {
        this.parameterType = parameterType;
        this.fcsIndex = index;
        this.isBlank = blank;
    }

    public int getFCSIndex(){
        return this.fcsIndex;
    }


    public String toString() {
        // Blank returns the fixed label; the others use their parameter's custom name.
        if (isBlank) return "Blank";
        return parameterType.getFluorescentParameter().getCustomName();
    }

    public boolean isBlank() {
        return isBlank;
    }

    public Optional<ParameterType> getParameterType() {
        return Optional.ofNullable(parameterType);
    }

    @Override
    public WolfGeneration wolfGeneration() {
        return WolfGeneration.Gen2;
    }
}
