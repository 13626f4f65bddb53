/*
 * Lists the compensation channels for this single-laser combination. Each constant binds a
 * ParameterType from the LaserComboChNomenclature_488_none singleton to an FCS index, BLANK
 * carries no parameter, and all constants report Gen2.
 */
package model;

import java.util.Optional;

import model.data.ParameterType;

public enum CompensationParameterType_488_None implements CompensationParameterType {
    /**
     * BLANK shares index 10 with FL1. The five channels take the even array entries 6 to 14 and
     * FCS indexes that rise by 4 from 10.
     */
    BLANK(null, 10,true),
    FL1(LaserComboChNomenclature_488_none.getInstance().getParameterTypes()[6], 10, false),
    FL2(LaserComboChNomenclature_488_none.getInstance().getParameterTypes()[8], 14, false),
    FL3(LaserComboChNomenclature_488_none.getInstance().getParameterTypes()[10], 18, false),
    FL4(LaserComboChNomenclature_488_none.getInstance().getParameterTypes()[12], 22, false),
    FL5(LaserComboChNomenclature_488_none.getInstance().getParameterTypes()[14], 26, false);

    private int fcsIndex;
    private ParameterType parameterType;
    private boolean isBlank;

    CompensationParameterType_488_None(ParameterType parameterType, int index, boolean isBlank) {
        this.parameterType = parameterType;
        this.fcsIndex = index;
        this.isBlank = isBlank;
    }

    public int getFCSIndex(){
        return this.fcsIndex;
    }


    public String toString() {
        // Blank gets a fixed label; the others show their parameter's custom name.
        if (isBlank()) return "Blank";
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
