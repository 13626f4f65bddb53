/*
 * Names the instrument generations and gives each one its ordered list of default event parameter
 * names; Unknown has an empty list. Entries containing "invalid" are dropped when valid parameter
 * names and indices are computed, unless a laser combination overwrites that slot with a
 * fluorescent name. The laser-combination classes write into these lists by position, so
 * reordering an array changes which slot each parameter lands in.
 */
package model;

public enum WolfGeneration {
    Gen1("Gen1", new String[]{
            "invalidFL1-H", "invalidFL2-H", "invalidFL3-H",
            "FSC-H", "BSC-H", "invalidFL1-A", "invalidFL2-A",
            "invalidFL3-A", "FSC-A", "BSC-A", "Time",
            "Determination", "Width", "Cell #"}
    ),
    Gen2("Gen2", new String[]{
            "Width", "Time",
            "BSC-H", "BSC-A", "invalidBSC-H-L2", "invalidBSC-A-L2",
            "FSC-H", "FSC-A", "invalidFSC-H-L2", "invalidFSC-A-L2",
            "invalidFL1-H-L1", "invalidFL1-A-L1", "invalidFL1-H-L2", "invalidFL1-A-L2",
            "invalidFL2-H-L1", "invalidFL2-A-L1", "invalidFL2-H-L2", "invalidFL2-A-L2",
            "invalidFL3-H-L1", "invalidFL3-A-L1", "invalidFL3-H-L2", "invalidFL3-A-L2",
            "invalidFL4-H-L1", "invalidFL4-A-L1", "invalidFL4-H-L2", "invalidFL4-A-L2",
            "invalidFL5-H-L1", "invalidFL5-A-L1", "invalidFL5-H-L2", "invalidFL5-A-L2", "Determination", "Cell #"
    }),
    Unknown("Unknown", new String[]{});

    private String generation; // the visible string
    private String defaultNames[];

    WolfGeneration(String generation, String[] defaultNames) {
        this.generation = generation;
        this.defaultNames = defaultNames;
    }

    public String toString() {
        return this.generation;
    }

    /**
     *
     * @return a copy of the default parameter names of this generation
     */
    public String[] getDefaultNames() {
        // Returns a clone so the axis-label builders can overwrite entries without changing the
        // shared array held by the enum constant.
        return defaultNames.clone();
    }
}
