/*
 * Builds and holds one shared description of a single-laser instrument's measured parameters:
 * FL1–FL3 height and area, FSC and BSC height and area, and time, determination, width and cell
 * number. getInstance builds the parameter array once, using double-checked locking on a volatile
 * field. It keeps direct references to six of the non-fluorescent parameters so their getters can
 * return them without searching the array. The remaining overrides return fixed values:
 * generation, laser values, compensation channel lists and rainbow voltages.
 */
package model;

import enums.WaveLength;

import gui.FCSRange;

import model.data.AbstractLaserComboTypeParameters;
import model.data.ParameterHeightAreaProperty;
import model.data.ParameterType;

public class LaserComboChNomenclature_Gen1 extends AbstractLaserComboTypeParameters 
	{
	/**
	 * Volatile so that a thread reading this outside the lock sees either null or a fully built
	 * instance, never a partly assigned one.
	 */
	private static volatile LaserComboChNomenclature_Gen1 INSTANCE = null;
	private ParameterType widthParameter;
	private ParameterType timeParameter;
	private ParameterType determinationParameter;
	private ParameterType cellNumberParameter;
	private ParameterType fscHeightParameter;
	private ParameterType bscHeightParameter;

	/**
	 * Private, so getInstance is the only way to create an instance.
	 */
	private LaserComboChNomenclature_Gen1(ParameterType[] parameterTypes)
		{
		super(parameterTypes);
		}

	public static LaserComboChNomenclature_Gen1 getInstance()
		{
		// This unlocked check lets every call after the first return without taking the class
		// lock.
		if (INSTANCE == null)
			{
			synchronized (LaserComboChNomenclature_Gen1.class)
				{
				// Checked again under the lock, so two threads that both passed the first check
				// cannot build two instances.
				if (INSTANCE == null)
					{
					// Each channel gets one FluorescentParameter, shared by its height and area
					// entries; its two numbers match the tenth argument of those entries (0 and 5
					// for FL1).
					FluorescentParameter fluorescentParameterFL1_L1 = new FluorescentParameter("FL1", 0, 5,
									FluorescentChannel.FL1_Gen1);
					FluorescentParameter fluorescentParameterFL2_L1 = new FluorescentParameter("FL2", 1, 6,
									FluorescentChannel.FL2_Gen1);
					FluorescentParameter fluorescentParameterFL3_L1 = new FluorescentParameter("FL3", 2, 7,
									FluorescentChannel.FL3_Gen1);

					// Width, time, determination and cell number are held in locals so each can go
					// into the array and also be stored in its field below.
					ParameterType width = new ParameterType("Width", 32, 0, new FCSRange(0, 10000000), 0, 24, 1, 0,
									ParameterHeightAreaProperty.NONE, 12, NONFLOURESCENT_PARAMETER);
					ParameterType time = new ParameterType("Time", 32, 0, new FCSRange(0, 10000000), 0, 24, 1, 0,
									ParameterHeightAreaProperty.NONE, 10, NONFLOURESCENT_PARAMETER);

					ParameterType determination = new ParameterType("Determination", 32, 0, new FCSRange(0, 10000000),
									0, 24, 1, 0, ParameterHeightAreaProperty.NONE, 11, NONFLOURESCENT_PARAMETER);

					ParameterType cellNumber = new ParameterType("Cell #", 32, 0, new FCSRange(0, 10000000), 0, 24, 1,
									0, ParameterHeightAreaProperty.NONE, 13, NONFLOURESCENT_PARAMETER);

					ParameterType bsc = new ParameterType("BSC-H", 32, 0, new FCSRange(0, 10000000), 0, 24, 1, 0.24f,
									ParameterHeightAreaProperty.HEIGHT, 4, NONFLOURESCENT_PARAMETER);

					ParameterType fsc = new ParameterType("FSC-H", 32, 0, new FCSRange(0, 10000000), 0, 24, 1, 0.0f,
									ParameterHeightAreaProperty.HEIGHT, 3, NONFLOURESCENT_PARAMETER);

					// The array order is FL1–FL3 height, FSC-H, BSC-H, the five area entries, then
					// time, determination, width and cell number; the trailing comma before the
					// closing brace is legal Java.
					ParameterType[] parameterTypes = { new ParameterType("FL1-H", 32, 0, new FCSRange(0, 10000000), 0,
									24, 1, 0.15f, ParameterHeightAreaProperty.HEIGHT, 0, fluorescentParameterFL1_L1),
									new ParameterType("FL2-H", 32, 0, new FCSRange(0, 10000000), 0, 24, 1, 0.20f,
													ParameterHeightAreaProperty.HEIGHT, 1, fluorescentParameterFL2_L1),
									new ParameterType("FL3-H", 32, 0, new FCSRange(0, 10000000), 0, 24, 1, 0.20f,
													ParameterHeightAreaProperty.HEIGHT, 2, fluorescentParameterFL3_L1),
									fsc,
									bsc,
									new ParameterType("FL1-A", 32, 0, new FCSRange(0, 10000000), 0, 24, 1, 0.15f,
													ParameterHeightAreaProperty.AREA, 5, fluorescentParameterFL1_L1),
									new ParameterType("FL2-A", 32, 0, new FCSRange(0, 10000000), 0, 24, 1, 0.20f,
													ParameterHeightAreaProperty.AREA, 6, fluorescentParameterFL2_L1),
									new ParameterType("FL3-A", 32, 0, new FCSRange(0, 10000000), 0, 24, 1, 0.20f,
													ParameterHeightAreaProperty.AREA, 7, fluorescentParameterFL3_L1),
									new ParameterType("FSC-A", 32, 0, new FCSRange(0, 10000000), 0, 24, 1, 0.0f,
													ParameterHeightAreaProperty.AREA, 8, NONFLOURESCENT_PARAMETER),
									new ParameterType("BSC-A", 32, 0, new FCSRange(0, 10000000), 0, 24, 1, 0.24f,
													ParameterHeightAreaProperty.AREA, 9, NONFLOURESCENT_PARAMETER),
									time,
									determination,
									width,
									cellNumber,

					};
					// The fields are filled before INSTANCE is assigned, so no other thread can
					// see the instance with null parameter fields.
					LaserComboChNomenclature_Gen1 instance = new LaserComboChNomenclature_Gen1(parameterTypes);
					instance.widthParameter = width;
					instance.timeParameter = time;
					instance.determinationParameter = determination;
					instance.cellNumberParameter = cellNumber;
					instance.fscHeightParameter = fsc;
					instance.bscHeightParameter = bsc;
					// Publishing last is what makes the volatile read in the first check safe.
					INSTANCE = instance;

					}
				}
			}
		return INSTANCE;
		}

	@Override
	public WolfGeneration getGeneration()
		{
		return WolfGeneration.Gen1;
		}

	@Override
	public int getLaser1()
		{
		// The first laser value is the literal 488.
		return 488;
		}
	
	@Override
	public int getLaser2()
		{
		// No second laser value is given; 0 here matches WaveLength.INVALID returned below.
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
		// Each call builds a new array, so a caller that changes its copy does not affect later
		// callers.
		return new CompensationParameterType[] { CompensationParameterType_Gen1.FL1,
						CompensationParameterType_Gen1.FL2, CompensationParameterType_Gen1.FL3 };
		}

	@Override
	public CompensationParameterType[] getAutoCompensationSampleTypes()
		{
		// The auto-compensation list is the compensation list with BLANK placed in front.
		return new CompensationParameterType[] { CompensationParameterType_Gen1.BLANK,
						CompensationParameterType_Gen1.FL1, CompensationParameterType_Gen1.FL2,
						CompensationParameterType_Gen1.FL3 };
		}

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
		// Four fixed voltages are returned, in a new array on each call.
		return new double[]
			{ 0.43, 0.43, 0.43, 0.24 };
		}
	}
