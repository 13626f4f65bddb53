/*
 * Describes the parameter layout of an instrument setup that pairs a 488 laser with a 561 laser,
 * and keeps it as one shared instance built on first use. getInstance creates the fluorescent and
 * scatter parameters, passes the ordered array to the superclass, and then copies six of those
 * same objects into fields for the named getters. The remaining overrides return fixed generation,
 * laser, compensation and rainbow-voltage values. Nothing is changed after the instance is
 * published.
 */
package model;

import enums.WaveLength;

import gui.FCSRange;

import model.data.AbstractLaserComboTypeParameters;
import model.data.ParameterHeightAreaProperty;
import model.data.ParameterType;

public class LaserComboChNomenclature_488_561 extends AbstractLaserComboTypeParameters {

	/**
	 * Assigned only under the class lock, after the new object is fully set up. Being volatile, it
	 * lets the unlocked first check in getInstance see a finished instance.
	 */
	private static volatile LaserComboChNomenclature_488_561 INSTANCE;

	
	/**
	 * These six fields are set once, to the same objects stored in the parameter array, so a
	 * getter result is the array entry itself.
	 */
	private ParameterType widthParameter;
	private ParameterType timeParameter;
	private ParameterType determinationParameter;
	private ParameterType cellNumberParameter;
	private ParameterType fscHeightParameter;
	private ParameterType bscHeightParameter;

	
	/**
	 * Private, so only getInstance can build one. The fields declared here are still null when the
	 * constructor returns.
	 */
	private LaserComboChNomenclature_488_561(ParameterType[] parameterTypes){
		super(parameterTypes);
	}
	
	
	/**
	 * Builds the instance on the first call and returns the stored one on every later call. Once
	 * INSTANCE is non-null, the lock is skipped.
	 */
	public static LaserComboChNomenclature_488_561 getInstance()
	{
		if ( INSTANCE == null ) {
			// The null check is repeated under the lock so that two threads racing past the first
			// check do not each build an instance.
			synchronized (LaserComboChNomenclature_488_561.class) {
			if ( INSTANCE == null ) {
				
				// This setup defines FL1_L1 (10, 11) and no FL1_L2, so no entry uses 12 or 13.
				// Each -H ParameterType takes the first number of its FluorescentParameter, and
				// each -A takes the second: B525-H gets 10 and B525-A gets 11.
				FluorescentParameter fluorescentParameterFL1_L1 = new FluorescentParameter( "B525", 10, 11, FluorescentChannel.FL1_L1 );

				FluorescentParameter fluorescentParameterFL2_L1 = new FluorescentParameter( "B580", 14, 15, FluorescentChannel.FL2_L1 );
				FluorescentParameter fluorescentParameterFL2_L2 = new FluorescentParameter( "Y580", 16, 17, FluorescentChannel.FL2_L2 );

				FluorescentParameter fluorescentParameterFL3_L1 = new FluorescentParameter( "B620", 18, 19, FluorescentChannel.FL3_L1 );
				FluorescentParameter fluorescentParameterFL3_L2 = new FluorescentParameter( "Y620", 20, 21, FluorescentChannel.FL3_L2 );

				FluorescentParameter fluorescentParameterFL4_L1 = new FluorescentParameter( "B706", 22, 23, FluorescentChannel.FL4_L1 );
				FluorescentParameter fluorescentParameterFL4_L2 = new FluorescentParameter( "Y706", 24, 25, FluorescentChannel.FL4_L2 );

				// The fifth channel pair ends in LP in its names, and its ParameterType names
				// carry the same prefix, giving B760LP-H and Y760LP-A.
				FluorescentParameter fluorescentParameterFL5_L1 = new FluorescentParameter( "B760LP", 26, 27, FluorescentChannel.FL5_L1 );
				FluorescentParameter fluorescentParameterFL5_L2 = new FluorescentParameter( "Y760LP", 28, 29, FluorescentChannel.FL5_L2 );

				
				// non fluoresecent parameters
				
				final ParameterType width = new ParameterType( "Width", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1,
						0.0f, ParameterHeightAreaProperty.NONE, 0, NONFLOURESCENT_PARAMETER );

				final ParameterType time = new ParameterType( "Time", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1,
						0.0f, ParameterHeightAreaProperty.NONE, 1, NONFLOURESCENT_PARAMETER );

				// Determination and Cell # take 30 and 31, just after the last fluorescent value
				// of 29.
				final ParameterType determination = new ParameterType( "Determination", 32, 0, new FCSRange( 0, 10000000 ), 0.0,
						24, 1, 0.0f, ParameterHeightAreaProperty.NONE, 30, NONFLOURESCENT_PARAMETER );

				final ParameterType cellNumber = new ParameterType( "Cell #", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24,
						1, 0.0f, ParameterHeightAreaProperty.NONE, 31, NONFLOURESCENT_PARAMETER );

				// kept in locals so they can also be stored in the instance fields below
				ParameterType   bsc = new ParameterType( "BSC-H", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1,
						0.24f, ParameterHeightAreaProperty.HEIGHT, 2, NONFLOURESCENT_PARAMETER );
				ParameterType   fsc = new ParameterType( "FSC-H", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1,
						0.0f, ParameterHeightAreaProperty.HEIGHT, 6, NONFLOURESCENT_PARAMETER  );

				// The order is width, time, BSC height then area, FSC height then area, nine
				// fluorescent height/area pairs, then determination and cell number, 26 entries in
				// all. The scatter entries use 2, 3, 6 and 7, so no entry uses 4, 5, 8 or 9.
				final ParameterType[] parameterTypes = new ParameterType[] {
						width,
						time,
						bsc,
						new ParameterType( "BSC-A", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1,
								0.24f, ParameterHeightAreaProperty.AREA, 3, NONFLOURESCENT_PARAMETER ),
						fsc,
						new ParameterType( "FSC-A", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1,
								0.0f, ParameterHeightAreaProperty.AREA, 7, NONFLOURESCENT_PARAMETER  ),

						new ParameterType( "B525-H", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1, 0.15f, ParameterHeightAreaProperty.HEIGHT, 10, fluorescentParameterFL1_L1 ),
						new ParameterType( "B525-A", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1, 0.15f, ParameterHeightAreaProperty.AREA, 11, fluorescentParameterFL1_L1 ),

						new ParameterType( "B580-H", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1, 0.2f, ParameterHeightAreaProperty.HEIGHT, 14, fluorescentParameterFL2_L1 ),
						new ParameterType( "B580-A", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1, 0.2f, ParameterHeightAreaProperty.AREA, 15, fluorescentParameterFL2_L1 ),
						new ParameterType( "Y580-H", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1, 0.2f, ParameterHeightAreaProperty.HEIGHT, 16, fluorescentParameterFL2_L2 ),
						new ParameterType( "Y580-A", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1, 0.2f, ParameterHeightAreaProperty.AREA, 17, fluorescentParameterFL2_L2 ),

						new ParameterType( "B620-H", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1, 0.2f, ParameterHeightAreaProperty.HEIGHT, 18, fluorescentParameterFL3_L1 ),
						new ParameterType( "B620-A", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1, 0.2f, ParameterHeightAreaProperty.AREA, 19, fluorescentParameterFL3_L1 ),
						new ParameterType( "Y620-H", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1, 0.2f, ParameterHeightAreaProperty.HEIGHT, 20, fluorescentParameterFL3_L2 ),
						new ParameterType( "Y620-A", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1, 0.2f, ParameterHeightAreaProperty.AREA, 21, fluorescentParameterFL3_L2 ),

						new ParameterType( "B706-H", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1, 0.2f, ParameterHeightAreaProperty.HEIGHT, 22, fluorescentParameterFL4_L1 ),
						new ParameterType( "B706-A", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1, 0.2f, ParameterHeightAreaProperty.AREA, 23, fluorescentParameterFL4_L1 ),
						new ParameterType( "Y706-H", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1, 0.2f, ParameterHeightAreaProperty.HEIGHT, 24, fluorescentParameterFL4_L2 ),
						new ParameterType( "Y706-A", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1, 0.2f, ParameterHeightAreaProperty.AREA, 25, fluorescentParameterFL4_L2 ),

						new ParameterType( "B760LP-H", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1, 0.2f, ParameterHeightAreaProperty.HEIGHT, 26, fluorescentParameterFL5_L1 ),
						new ParameterType( "B760LP-A", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1, 0.2f, ParameterHeightAreaProperty.AREA, 27, fluorescentParameterFL5_L1 ),
						new ParameterType( "Y760LP-H", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1, 0.2f, ParameterHeightAreaProperty.HEIGHT, 28, fluorescentParameterFL5_L2 ),
						new ParameterType( "Y760LP-A", 32, 0, new FCSRange( 0, 10000000 ), 0.0, 24, 1, 0.2f, ParameterHeightAreaProperty.AREA, 29, fluorescentParameterFL5_L2 ),

						determination,
						cellNumber,
				};
				
				// All six fields are set through the local reference before it is written to
				// INSTANCE, so other threads never see a partly filled object.
				LaserComboChNomenclature_488_561 instance = new LaserComboChNomenclature_488_561( parameterTypes );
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
		return INSTANCE;
	}
	

	/**
	 * Returns a fixed value, like the laser getters that follow.
	 */
	@Override
	public WolfGeneration getGeneration() {
		return WolfGeneration.Gen2;
	}

	@Override
	public int getLaser1() {
		return 488;
	}

	@Override
	public int getLaser2() {
		return 561;
	}

	/**
	 * Must agree with getLaser2: 561 corresponds to FIVE_SIX_ONE.
	 */
	@Override
	public WaveLength getWaveLengthLaser2() {
		return WaveLength.FIVE_SIX_ONE;
	}

	/**
	 * Returns a new array on each call, so callers may change it freely. The laser-1 channels FL1
	 * to FL5 come first, then the laser-2 channels FL2 to FL5, nine entries in all. FL1_L2 is
	 * absent, matching the parameter array.
	 */
	@Override
	public CompensationParameterType[] getCompensationParameterTypes() {
		return new CompensationParameterType[] {
				CompensationParameterType_488_561.FL1_L1,
				CompensationParameterType_488_561.FL2_L1,
				CompensationParameterType_488_561.FL3_L1,
				CompensationParameterType_488_561.FL4_L1,
				CompensationParameterType_488_561.FL5_L1,

				CompensationParameterType_488_561.FL2_L2,
				CompensationParameterType_488_561.FL3_L2,
				CompensationParameterType_488_561.FL4_L2,
				CompensationParameterType_488_561.FL5_L2,
		};
	}

	/**
	 * Holds the same nine channels in the same order as getCompensationParameterTypes, with BLANK
	 * placed first, for ten entries. A fresh array is returned on each call.
	 */
	@Override
	public CompensationParameterType[] getAutoCompensationSampleTypes() {
		return new CompensationParameterType[] {
				CompensationParameterType_488_561.BLANK,
				CompensationParameterType_488_561.FL1_L1,
				CompensationParameterType_488_561.FL2_L1,
				CompensationParameterType_488_561.FL3_L1,
				CompensationParameterType_488_561.FL4_L1,
				CompensationParameterType_488_561.FL5_L1,

				CompensationParameterType_488_561.FL2_L2,
				CompensationParameterType_488_561.FL3_L2,
				CompensationParameterType_488_561.FL4_L2,
				CompensationParameterType_488_561.FL5_L2,
		};
	}

	/**
	 * Returns the Width object that is also held in the parameter array. It is non-null once
	 * getInstance has returned.
	 */
	@Override
	public ParameterType getWidthParameter() {
		return this.widthParameter;
	}

	@Override
	public ParameterType getTimeParameter() {
		return this.timeParameter;
	}

	@Override
	public ParameterType getDeterminationParameter() {
		return this.determinationParameter;
	}

	@Override
	public ParameterType getCellNumberParameter() {
		return this.cellNumberParameter;
	}

	/**
	 * Returns the FSC-H height entry, not FSC-A.
	 */
	@Override
	public ParameterType getFSCHeightParameter() {
		return this.fscHeightParameter;
	}

	@Override
	public ParameterType getBSCHeightParameter() {
		return this.bscHeightParameter;
	}

	/**
	 * Returns six values in a fresh array on each call. These differ from the 488/405 setup at
	 * positions 0, 4 and 5.
	 */
	@Override
	public double[] getRainbowVoltages() {
		return new double[] {0.3, 0.3, 0.3, 0.24, 0.375, 0.5};
	}
}
