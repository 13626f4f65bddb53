/*
 * Builds, at most once, the parameter table for a 488 laser with no second laser, and answers the
 * superclass lookups for that setup. getInstance creates five L1 FluorescentParameter descriptors
 * and pairs each with a height and an area ParameterType. It adds scatter, width, time,
 * determination and cell-number parameters and passes the ordered array to the superclass. Six
 * special parameters are held in fields as the same objects found in the array. The second-laser
 * queries return 0 and WaveLength.INVALID, and the compensation lists use
 * CompensationParameterType_488_None.
 */
package model;

import enums.WaveLength;

import gui.FCSRange;

import model.data.AbstractLaserComboTypeParameters;
import model.data.ParameterHeightAreaProperty;
import model.data.ParameterType;

/**
 * The constructor is private, so getInstance is the only source of instances, and all callers
 * share one array and one set of field references.
 */
public class LaserComboChNomenclature_488_none extends AbstractLaserComboTypeParameters
{
    /**
     * Volatile makes the fields written before publication visible to threads that read INSTANCE
     * without taking the lock; double-checked locking depends on this.
     */
    private static volatile LaserComboChNomenclature_488_none INSTANCE;

    /**
     * These fields point at objects inside the superclass array. Each is written once in
     * getInstance before publication and never again.
     */
    private ParameterType widthParameter;
    private ParameterType timeParameter;
    private ParameterType determinationParameter;
    private ParameterType cellNumberParameter;
    private ParameterType fscHeightParameter;
    private ParameterType bscHeightParameter;

    private LaserComboChNomenclature_488_none(ParameterType[] parameterTypes)
    {
        super(parameterTypes);
    }

    public static LaserComboChNomenclature_488_none getInstance()
    {
        // The first check skips the lock once the instance exists. The second, under the lock,
        // ensures only the first of several racing threads builds the table.
        if (INSTANCE == null)
        {
            synchronized (LaserComboChNomenclature_488_none.class)
            {
                if (INSTANCE == null)
                {
                    // The two integers of each descriptor match those of its -H and -A
                    // ParameterTypes, such as 14 and 15 for B580. With no L2 channel, the integers
                    // 24, 25, 28 and 29, which the two-laser class gives its R channels, appear
                    // nowhere here.
                    FluorescentParameter fluorescentParameterFL1_L1 =
                            new FluorescentParameter("B525", 10, 11, FluorescentChannel.FL1_L1);
                    FluorescentParameter fluorescentParameterFL2_L1 =
                            new FluorescentParameter("B580", 14, 15, FluorescentChannel.FL2_L1);
                    FluorescentParameter fluorescentParameterFL3_L1 =
                            new FluorescentParameter("B620", 18, 19, FluorescentChannel.FL3_L1);
                    FluorescentParameter fluorescentParameterFL4_L1 =
                            new FluorescentParameter("B706", 22, 23, FluorescentChannel.FL4_L1);
                    FluorescentParameter fluorescentParameterFL5_L1 =
                            new FluorescentParameter("B760LP", 26, 27, FluorescentChannel.FL5_L1);

                    // Locals let the same objects go into both the array and the fields. Building
                    // bsc before fsc has no effect, because the array literal alone fixes the
                    // order.
                    ParameterType width = new ParameterType("Width", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.f,
                            ParameterHeightAreaProperty.NONE, 0,
                            NONFLOURESCENT_PARAMETER);
                    ParameterType time = new ParameterType("Time", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.f,
                            ParameterHeightAreaProperty.NONE, 1,
                            NONFLOURESCENT_PARAMETER);
                    ParameterType determination = new ParameterType("Determination", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.f,
                            ParameterHeightAreaProperty.NONE, 30,
                            NONFLOURESCENT_PARAMETER);
                    ParameterType cellNumber = new ParameterType("Cell #", 32 , 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.f,
                            ParameterHeightAreaProperty.NONE, 31,
                            NONFLOURESCENT_PARAMETER);
                    ParameterType bsc = new ParameterType("BSC-H", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.24f,
                            ParameterHeightAreaProperty.HEIGHT, 2,
                            NONFLOURESCENT_PARAMETER);
                    ParameterType fsc = new ParameterType("FSC-H", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.f,
                            ParameterHeightAreaProperty.HEIGHT, 6,
                            NONFLOURESCENT_PARAMETER);

                    // Eighteen entries. The position differs from the integer after each
                    // height/area property: FSC-H at position 4 carries 6, B580-H at 8 carries 14,
                    // and Determination at 16 carries 30. Each channel contributes an -H then an
                    // -A entry, in FL1 to FL5 order.
                    ParameterType[] parameterTypes = new ParameterType[]
                            {
                                width,
                                time,
                                bsc,
                                new ParameterType("BSC-A", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.24f,
                                        ParameterHeightAreaProperty.AREA, 3,
                                        NONFLOURESCENT_PARAMETER),
                                fsc,
                                new ParameterType("FSC-A", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.f,
                                        ParameterHeightAreaProperty.AREA, 7,
                                        NONFLOURESCENT_PARAMETER),
                                new ParameterType("B525-H", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.15f,
                                        ParameterHeightAreaProperty.HEIGHT, 10,
                                        fluorescentParameterFL1_L1),
                                new ParameterType("B525-A", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.15f,
                                        ParameterHeightAreaProperty.AREA, 11,
                                        fluorescentParameterFL1_L1),
                                new ParameterType("B580-H", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                        ParameterHeightAreaProperty.HEIGHT, 14,
                                        fluorescentParameterFL2_L1),
                                new ParameterType("B580-A", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                        ParameterHeightAreaProperty.AREA, 15,
                                        fluorescentParameterFL2_L1),
                                new ParameterType("B620-H", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                        ParameterHeightAreaProperty.HEIGHT, 18,
                                        fluorescentParameterFL3_L1),
                                new ParameterType("B620-A", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                        ParameterHeightAreaProperty.AREA, 19,
                                        fluorescentParameterFL3_L1),
                                new ParameterType("B706-H", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                        ParameterHeightAreaProperty.HEIGHT, 22,
                                        fluorescentParameterFL4_L1),
                                new ParameterType("B706-A", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                        ParameterHeightAreaProperty.AREA, 23,
                                        fluorescentParameterFL4_L1),
                                new ParameterType("B760LP-H", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                        ParameterHeightAreaProperty.HEIGHT, 26,
                                        fluorescentParameterFL5_L1),
                                new ParameterType("B760LP-A", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                        ParameterHeightAreaProperty.AREA, 27,
                                        fluorescentParameterFL5_L1),
                                determination,
                                cellNumber
                            };
                    // The fields are set before the volatile write to INSTANCE, so no thread can
                    // obtain the instance while a getter would still return null.
                    LaserComboChNomenclature_488_none instance = new LaserComboChNomenclature_488_none(parameterTypes);
                    instance.widthParameter = width;
                    instance.timeParameter = time;
                    instance.determinationParameter = determination;
                    instance.cellNumberParameter = cellNumber;
                    instance.fscHeightParameter = fsc;
                    instance.bscHeightParameter = bsc;
                    INSTANCE = instance;
                }
            }
        }

        // Non-null on return, because it was published either earlier or just above.
        return INSTANCE;
    }

    @Override
    public WolfGeneration getGeneration()
    {
        return WolfGeneration.Gen2;
    }

    @Override
    public int getLaser1()
    {
        return 488;
    }

    /**
     * There is no second laser, so this returns 0 and getWaveLengthLaser2 returns
     * WaveLength.INVALID rather than a wavelength. Callers comparing against real laser values
     * must allow for both.
     */
    @Override
    public int getLaser2()
    {
        return 0;
    }

    @Override
    public WaveLength getWaveLengthLaser2()
    {
        return WaveLength.INVALID;
    }

    @Override
    public CompensationParameterType[] getCompensationParameterTypes()
    {
        // Five channels FL1 to FL5, matching the five L1 descriptors. A new array is built per
        // call, so callers cannot alter another caller's list.
        return new CompensationParameterType[]
        {
            CompensationParameterType_488_None.FL1,
            CompensationParameterType_488_None.FL2,
            CompensationParameterType_488_None.FL3,
            CompensationParameterType_488_None.FL4,
            CompensationParameterType_488_None.FL5
        };
    }

    @Override
    public CompensationParameterType[] getAutoCompensationSampleTypes()
    {
        // The same five channels with BLANK first, giving six entries, also freshly built each
        // call.
        return new CompensationParameterType[]
        {
            CompensationParameterType_488_None.BLANK,
            CompensationParameterType_488_None.FL1,
            CompensationParameterType_488_None.FL2,
            CompensationParameterType_488_None.FL3,
            CompensationParameterType_488_None.FL4,
            CompensationParameterType_488_None.FL5
        };
    }

    /**
     * Each getter returns the identical object held in the superclass array, set before
     * publication and never null after getInstance.
     */
    @Override
    public ParameterType getWidthParameter()
    {
        return widthParameter;
    }

    @Override
    public ParameterType getTimeParameter()
    {
        return timeParameter;
    }

    @Override
    public ParameterType getDeterminationParameter()
    {
        return determinationParameter;
    }

    @Override
    public ParameterType getCellNumberParameter()
    {
        return cellNumberParameter;
    }

    @Override
    public ParameterType getFSCHeightParameter()
    {
        return fscHeightParameter;
    }

    @Override
    public ParameterType getBSCHeightParameter()
    {
        return bscHeightParameter;
    }

    @Override
    public double[] getRainbowVoltages()
    {
        // Six fixed values, freshly allocated each call. They have the same count as the 488/637
        // class but different numbers.
        return new double[]{0.3, 0.3, 0.3, 0.24, 0.375, 0.5};
    }
}
