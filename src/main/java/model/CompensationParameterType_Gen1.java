/*
 * Lists the compensation channels for Gen1 instruments. Each channel constant binds one
 * ParameterType from the LaserComboChNomenclature_Gen1 singleton to an FCS index, BLANK has no
 * parameter, and all constants report Gen1.
 */
package model;

import java.util.Optional;

import model.data.ParameterType;

public enum CompensationParameterType_Gen1 implements CompensationParameterType {
    /**
     * BLANK and FL1 both use FCS index 0. FL1 to FL3 take array entries 0 to 2 and FCS indexes
     * equal to those positions.
     */
    BLANK(null, 0,true),
    FL1(LaserComboChNomenclature_Gen1.getInstance().getParameterTypes()[0], 0,false),
    FL2(LaserComboChNomenclature_Gen1.getInstance().getParameterTypes()[1], 1,false),
    FL3(LaserComboChNomenclature_Gen1.getInstance().getParameterTypes()[2], 2,false);

    private int fcsIndex;
    private ParameterType parameterType;
    private boolean isBlank;

    CompensationParameterType_Gen1(ParameterType parameterType, int index, boolean blank) {
        this.parameterType = parameterType;
        this.fcsIndex = index;
        this.isBlank = blank;
    }

    public int getFCSIndex(){
        return this.fcsIndex;
    }

    public String toString() {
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
        return WolfGeneration.Gen1;
    }
}
