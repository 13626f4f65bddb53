/*
 * Builds, at most once, the fixed parameter table for the 488/637 laser combination and answers
 * the lookups that AbstractLaserComboTypeParameters declares. getInstance creates seven
 * FluorescentParameter channel descriptors and wraps each in a height and an area ParameterType.
 * It adds scatter, width, time, determination and cell-number parameters, then passes the ordered
 * array to the superclass constructor. Six of the special parameters are also kept in fields, so
 * the getters return the same objects that sit in the array. Every other override returns a
 * constant or a freshly built array, so nothing changes after the singleton is published.
 */
package model;

import enums.WaveLength;

import gui.FCSRange;

import model.data.AbstractLaserComboTypeParameters;
import model.data.ParameterHeightAreaProperty;
import model.data.ParameterType;

/**
 * Instances come only from getInstance because the constructor is private, so every caller shares
 * one parameter array and one set of field references.
 */
public class LaserComboChNomenclature_488_637 extends AbstractLaserComboTypeParameters
{
    /**
     * Volatile so that a thread reading a non-null INSTANCE outside the lock also sees the fields
     * assigned before it was published; without it the double-checked locking below could expose a
     * partly set-up object.
     */
    private static volatile LaserComboChNomenclature_488_637 INSTANCE;

    /**
     * Each of these six fields refers to an object that is also in the superclass array. Each is
     * set once inside getInstance before the instance is published and is never reassigned.
     */
    private ParameterType widthParameter;
    private ParameterType timeParameter;
    private ParameterType determinationParameter;
    private ParameterType cellNumberParameter;
    private ParameterType fscHeightParameter;
    private ParameterType bscHeightParameter;

    private LaserComboChNomenclature_488_637(ParameterType[] parameterTypes)
    {
        super(parameterTypes);
    }

    public static LaserComboChNomenclature_488_637 getInstance()
    {
        // The unlocked check keeps later calls cheap. The second check inside the lock stops two
        // threads that both saw null from building two instances.
        if (INSTANCE == null)
        {
            synchronized (LaserComboChNomenclature_488_637.class)
            {
                if (INSTANCE == null)
                {
                    // The two integers of each FluorescentParameter match the integers given to
                    // its -H and -A ParameterTypes below: B525 uses 10 and 11, and so do B525-H
                    // and B525-A. A change to one must be mirrored in the other. The L1 channels
                    // run FL1 to FL5, while the L2 channels are only FL4 and FL5, at 24/25 and
                    // 28/29.
                    FluorescentParameter fluorescentParameterFL1_L1 =
                            new FluorescentParameter("B525", 10, 11, FluorescentChannel.FL1_L1);
                    FluorescentParameter fluorescentParameterFL2_L1 =
                            new FluorescentParameter("B575", 14, 15, FluorescentChannel.FL2_L1);
                    FluorescentParameter fluorescentParameterFL3_L1 =
                            new FluorescentParameter("B609", 18, 19, FluorescentChannel.FL3_L1);
                    FluorescentParameter fluorescentParameterFL4_L1 =
                            new FluorescentParameter("B706", 22, 23, FluorescentChannel.FL4_L1);
                    FluorescentParameter fluorescentParameterFL4_L2 =
                            new FluorescentParameter("R706", 24, 25, FluorescentChannel.FL4_L2);
                    FluorescentParameter fluorescentParameterFL5_L1 =
                            new FluorescentParameter("B760LP", 26, 27, FluorescentChannel.FL5_L1);
                    FluorescentParameter fluorescentParameterFL5_L2 =
                            new FluorescentParameter("R760LP", 28, 29, FluorescentChannel.FL5_L2);

                    // These six are built as locals because each object must go both into the
                    // array and into a field. All use NONFLOURESCENT_PARAMETER and differ only in
                    // name, height/area property, the integer before the marker and, for BSC-H,
                    // the 0.24f float.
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
                    ParameterType fsc = new ParameterType("FSC-H", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.f,
                            ParameterHeightAreaProperty.HEIGHT, 6,
                            NONFLOURESCENT_PARAMETER);
                    ParameterType bsc = new ParameterType("BSC-H", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.24f,
                            ParameterHeightAreaProperty.HEIGHT, 2,
                            NONFLOURESCENT_PARAMETER);

                    // The order here is the order the superclass receives, and it does not follow
                    // the integer after each height/area property. BSC-H sits at position 2 with
                    // 2, but FSC-H at position 4 carries 6, B525-H at position 6 carries 10, and
                    // Determination at position 20 carries 30, in 22 entries. Each channel gives
                    // an -H then an -A entry, with R706 placed straight after B706.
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
                                new ParameterType("B575-H", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                    ParameterHeightAreaProperty.HEIGHT, 14,
                                    fluorescentParameterFL2_L1),
                                new ParameterType("B575-A", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                    ParameterHeightAreaProperty.AREA, 15,
                                    fluorescentParameterFL2_L1),
                                new ParameterType("B609-H", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                    ParameterHeightAreaProperty.HEIGHT, 18,
                                    fluorescentParameterFL3_L1),
                                new ParameterType("B609-A", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                    ParameterHeightAreaProperty.AREA, 19,
                                    fluorescentParameterFL3_L1),
                                new ParameterType("B706-H", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                    ParameterHeightAreaProperty.HEIGHT, 22,
                                    fluorescentParameterFL4_L1),
                                new ParameterType("B706-A", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                    ParameterHeightAreaProperty.AREA, 23,
                                    fluorescentParameterFL4_L1),
                                new ParameterType("R706-H", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                    ParameterHeightAreaProperty.HEIGHT, 24,
                                    fluorescentParameterFL4_L2),
                                new ParameterType("R706-A", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                    ParameterHeightAreaProperty.AREA, 25,
                                    fluorescentParameterFL4_L2),
                                new ParameterType("B760LP-H", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                    ParameterHeightAreaProperty.HEIGHT, 26,
                                    fluorescentParameterFL5_L1),
                                new ParameterType("B760LP-A", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                    ParameterHeightAreaProperty.AREA, 27,
                                    fluorescentParameterFL5_L1),
                                new ParameterType("R760LP-H", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                    ParameterHeightAreaProperty.HEIGHT, 28,
                                    fluorescentParameterFL5_L2),
                                new ParameterType("R760LP-A", 32, 0, new FCSRange(0, 10000000), 0.0, 24, 1, 0.2f,
                                    ParameterHeightAreaProperty.AREA, 29,
                                    fluorescentParameterFL5_L2),
                                determination,
                                cellNumber
                            };
                    // The fields are filled through the local reference before the volatile write
                    // to INSTANCE, so any thread that sees the instance sees them set. Publishing
                    // first would let another thread's getter calls return null.
                    LaserComboChNomenclature_488_637 instance = new LaserComboChNomenclature_488_637(parameterTypes);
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

        // Never null here: either an earlier call published the instance or this call just did.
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
     * The 637 here pairs with WaveLength.SIX_THREE_SEVEN in getWaveLengthLaser2, so the two must
     * change together.
     */
    @Override
    public int getLaser2()
    {
        return 637;
    }

    @Override
    public WaveLength getWaveLengthLaser2()
    {
        return WaveLength.SIX_THREE_SEVEN;
    }

    @Override
    public CompensationParameterType[] getCompensationParameterTypes()
    {
        // Builds a new array on every call, so a caller can overwrite its copy without affecting
        // others. It lists all L1 channels FL1 to FL5 before the two L2 channels, unlike the
        // parameter array, where R706 follows B706.
        return new CompensationParameterType[]
        {
            CompensationParameterType_488_637.FL1_L1,
            CompensationParameterType_488_637.FL2_L1,
            CompensationParameterType_488_637.FL3_L1,
            CompensationParameterType_488_637.FL4_L1,
            CompensationParameterType_488_637.FL5_L1,
            CompensationParameterType_488_637.FL4_L2,
            CompensationParameterType_488_637.FL5_L2
        };
    }

    @Override
    public CompensationParameterType[] getAutoCompensationSampleTypes()
    {
        // Holds the same seven channels in the same order as getCompensationParameterTypes with
        // BLANK put first, giving eight entries. It is also a new array on each call.
        return new CompensationParameterType[]
        {
            CompensationParameterType_488_637.BLANK,
            CompensationParameterType_488_637.FL1_L1,
            CompensationParameterType_488_637.FL2_L1,
            CompensationParameterType_488_637.FL3_L1,
            CompensationParameterType_488_637.FL4_L1,
            CompensationParameterType_488_637.FL5_L1,
            CompensationParameterType_488_637.FL4_L2,
            CompensationParameterType_488_637.FL5_L2
        };
    }

    /**
     * The getters return the very objects stored in the superclass array, so reference comparison
     * against array entries holds. None is null once getInstance has returned.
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
        // Six fixed values in a new array on each call, so callers may change their copy. The
        // single-laser class returns six entries too, with different values.
        return new double[]{0.325, 0.325, 0.325, 0.24, 0.35, 0.425};
    }
}
