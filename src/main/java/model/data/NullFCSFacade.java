/*
 * Provides a do-nothing IFCSFacade used where no FCS data set is present. Getters return empty
 * arrays, empty strings, zero, NONE/Unknown enum values or fresh empty objects, and setters
 * discard their arguments, so callers can use it without branching. Event iteration goes through
 * NullEventDataIterator, so event loops end at once. A few members return null or -1 instead of an
 * empty value, and callers reaching those must handle them.
 */
package model.data;

import static model.data.AbstractLaserComboTypeParameters.NONFLOURESCENT_PARAMETER;

import compensation.alg.CompensationMatrixInfo;

import controller.wolf.SingleCellCSVWell;

import data.structure.CollectionStatsModel;
import data.structure.RunDataHousing;

import enums.SingleCellMode;

import graphing.FCSSettings;
import graphing.ModifiedPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import model.FluorescentChannel;
import model.UnknownLaserComboTypeParameters;
import model.WolfGeneration;
import model.data.AbstractLaserComboTypeParameters.FluorescentParameter;

public class NullFCSFacade implements IFCSFacade
{

	/**
	 * Private so that NULL_INSTANCE is the single instance, which keeps the constant hashCode and
	 * identity-based equals consistent.
	 */
	private NullFCSFacade()
	{
	}

	public static final NullFCSFacade NULL_INSTANCE = new NullFCSFacade();

	@Override
	public ParameterType[] getParameterTypes()
	{
		return new ParameterType[0];
	}

	@Override
	public FluorescentParameter cloneFluorescentTypeWithRename(FluorescentNameSetting customName,
			Optional<FluorescentParameter> newtype)
	{
		// Both arguments are ignored; the shared non-fluorescent parameter is returned, so
		// ParameterType.isFluorescent-style identity checks against it report non-fluorescent.
		return NONFLOURESCENT_PARAMETER;
	}

	@Override
	public ParameterType[] getOrderedCompensationParameterTypes()
	{
		return new ParameterType[0];
	}

	public DataAwareIteratorInterface getEventDataIterator()
	{
		// The same empty iterator is handed out on every call; it holds no state, so sharing it
		// cannot leak position between callers.
		return NullEventDataIterator.NULL_INSTANCE;
	}

	@Override
	public DataAwareIteratorInterface getDataIteratorForMostRecentEvents(int mostRecentAmount)
	{
		return NullEventDataIterator.NULL_INSTANCE;
	}

	@Override
	public String getFileName()
	{
		// Empty name, so the inherited getFileName(int) produces only the suffix, for example "
		// (3)".
		return "";
	}

	@Override
	public String getOriginalName()
	{
		return "";
	}

	@Override
	public AbstractLaserComboTypeParameters getLaserCombo()
	{
		// Shared unknown laser combination, reused by getMatrixUsed below.
		return UnknownLaserComboTypeParameters.getInstance();
	}

	@Override
	public int getTriggerThreshold()
	{
		return 0;
	}

	@Override
	public String getTriggerChannelName()
	{
		return "";
	}

	@Override
	public String getTriggerLaserUsed()
	{
		return "";
	}

	@Override
	public double getVolume()
	{
		return 0;
	}

	@Override
	public SingleCellMode getSingleCellMode()
	{
		return SingleCellMode.NONE;
	}

	@Override
	public String getSingleCellPlateSize()
	{
		return "";
	}

	@Override
	public String getSingleCellSelection()
	{
		return "";
	}

	@Override
	public ModifiedPoint getCellSelected()
	{
		// Unlike most getters here, this returns null rather than an empty object, so callers must
		// check before using the point.
		return null;
	}

	/**
	 * The argument is discarded, so getCellSelected stays null after this call.
	 */
	@Override
	public void setCellSelected(ModifiedPoint cellSelected)
	{
	}

	@Override
	public boolean getFocusingWellsEnabled()
	{
		return false;
	}

	@Override
	public String getG1GatesUsed()
	{
		return "";
	}

	@Override
	public String getG2GatesUsed()
	{
		return "";
	}

	@Override
	public CompensationMatrixInfo getMatrixUsed()
	{
		// A new empty matrix description is created on each call, with an empty name, zero-size
		// matrices and an empty map.
		return new CompensationMatrixInfo("", new double[0][0], new double[0][0],
				UnknownLaserComboTypeParameters.getInstance(), new HashMap<>());
	}

	@Override
	public int getDeadVolumeForPlate()
	{
		return 0;
	}

	@Override
	public int getLaser1()
	{
		// The value is -1 rather than 0, presumably so it differs from a real laser number;
		// getLaser2 does the same.
		return -1;
	}

	@Override
	public int getLaser2()
	{
		return -1;
	}

	@Override
	public int getOffset(ParameterType param)
	{
		return 0;
	}

	@Override
	public long getATriggerCount()
	{
		return 0;
	}

	@Override
	public long getCTriggerCount()
	{
		return 0;
	}

	@Override
	public WolfGeneration getGeneration()
	{
		return WolfGeneration.Unknown;
	}

	@Override
	public List<SingleCellCSVWell> getTuples()
	{
		// A fresh mutable list on every call, so anything a caller adds is not kept for the next
		// call; getChannelRenamedMap below behaves the same way.
		return new ArrayList<>();
	}

	@Override
	public FCSSettings getFCSSettings()
	{
		return new FCSSettings();
	}

	@Override
	public String[] getCustomGraphLabels()
	{
		return new String[0];
	}

	@Override
	public HashMap<String, FluorescentNameSetting> getChannelRenamedMap()
	{
		return new HashMap<>();
	}

	@Override
	public void setNames(String[] name)
	{
	}

	@Override
	public String[] getAnalyteNames()
	{
		return new String[0];
	}

	@Override
	public String[] getTagNames()
	{
		return new String[0];
	}

	@Override
	public void setAnalyteNames(String[] analyteNames)
	{
	}

	@Override
	public void setTagNames(String[] tagNames)
	{
	}

	@Override
	public void setNameSettings(HashMap<FluorescentParameter, FluorescentNameSetting> map)
	{
	}

	@Override
	public int hashCode()
	{
		// The value is constant; equals is not overridden, so equality stays by identity, which
		// with one instance is consistent with this hash.
		return -1;
	}

	@Override
	public NanoFCS getNanoFCS()
	{
		// Null, which is what hasSameFCS compares against.
		return null;
	}

	@Override
	public void setFileName(String fileName, boolean isDuplicate)
	{
	}

	@Override
	public long getATriggerLatestCount()
	{
		return 0;
	}

	@Override
	public long getCTriggerLatestCount()
	{
		return 0;
	}

	@Override
	public int getMilliVoltageFcsSettings(FluorescentChannel channel)
	{
		return 0;
	}

	@Override
	public boolean hasSameFCS(IFCSFacade fcsFacade)
	{
		// True only when the other facade's getNanoFCS() is also null, for example when it is this
		// same instance; a facade with a real NanoFCS gives false.
		if (getNanoFCS() == fcsFacade.getNanoFCS())
		{
			return true;
		}
		return false;
	}

	@Override
	public void initializeMaxesToDefault()
	{
	}

	@Override
	public boolean wasGeneratedFromSingleCellCSV()
	{
		return false;
	}

	@Override
	public void setSingleCellMode(SingleCellMode mode)
	{
	}

	@Override
	public int getTotalNumberOfEventsFromFCS()
	{
		return 0;
	}

	@Override
	public CollectionStatsModel getCollectionStats()
	{
		// Stats built over an empty RunDataHousing with 0.0, new on each call.
		return new CollectionStatsModel(new RunDataHousing(), 0.0);
	}

	@Override
	public boolean isSlugSW()
	{
		return false;
	}

	@Override
	public void setIsSlugSW(boolean contains)
	{
	}

	@Override
	public void setSortedWellData(String comm)
	{
	}

	@Override
	public String getSortedWellData()
	{
		// Null rather than an empty string, unlike the other string getters here.
		return null;
	}

}
