/*
 * Defines the read and write surface over one FCS data set, which callers use without knowing the
 * backing class. Parameter types describe the channels, and event iterators walk the recorded
 * events. Around them sit file naming, trigger and laser settings, single-cell well data, channel
 * and analyte naming maps, and collection statistics. Only the indexed file-name overload has a
 * body here; every other member is left to implementing classes such as NullFCSFacade.
 */
package model.data;

import compensation.alg.CompensationMatrixInfo;

import controller.wolf.SingleCellCSVWell;

import data.structure.CollectionStatsModel;

import enums.SingleCellMode;

import graphing.FCSSettings;
import graphing.ModifiedPoint;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import model.FluorescentChannel;
import model.WolfGeneration;
import model.data.AbstractLaserComboTypeParameters.FluorescentParameter;

public interface IFCSFacade
{
	@Deprecated
	NanoFCS getNanoFCS();
	
	ParameterType[] getParameterTypes();

	FluorescentParameter cloneFluorescentTypeWithRename(FluorescentNameSetting customName,
			Optional<FluorescentParameter> newtype);
	
	ParameterType[] getOrderedCompensationParameterTypes();

	DataAwareIteratorInterface getEventDataIterator();

	/**
	 * The count argument is passed as is; NullFCSFacade ignores it and returns the same empty
	 * iterator used for all events.
	 */
	DataAwareIteratorInterface getDataIteratorForMostRecentEvents(int numberOfEvents);
	
	int getTotalNumberOfEventsFromFCS();
	
	String getFileName();

	/**
	 * Builds a numbered display name from the plain name, for example "run.fcs" with 2 gives
	 * "run.fcs (2)"; an implementation returning an empty name yields " (2)".
	 */
	default String getFileName(int i)
	{
		return getFileName() + " (" + i + ")";
	}

	/**
	 * NullFCSFacade ignores both arguments, so the flag's effect depends on the implementing
	 * class.
	 */
	void setFileName(String fileName, boolean isDuplicate);
	
	String getOriginalName();
	
	AbstractLaserComboTypeParameters getLaserCombo();
	
	int getTriggerThreshold();
	
	String getTriggerChannelName();
	
	String getTriggerLaserUsed();

	double getVolume();

	SingleCellMode getSingleCellMode();

	String getSingleCellPlateSize();

	String getSingleCellSelection();

	ModifiedPoint getCellSelected();

	void setCellSelected(ModifiedPoint cellSelected);

	boolean getFocusingWellsEnabled();

	String getG1GatesUsed();

	String getG2GatesUsed();
	
	CompensationMatrixInfo getMatrixUsed();
	
	int getDeadVolumeForPlate();
	
	int getLaser1();
	
	int getLaser2();

	int getOffset(ParameterType param);
	
	long getATriggerCount();
	long getCTriggerCount();
	long getATriggerLatestCount();
	long getCTriggerLatestCount();

	WolfGeneration getGeneration();

	List<SingleCellCSVWell> getTuples();
	
	FCSSettings getFCSSettings();
	
	String[] getCustomGraphLabels();

	HashMap<String, FluorescentNameSetting> getChannelRenamedMap();
	
	void setNames(String[] name);
	
	String[] getAnalyteNames();
	String[] getTagNames();

	void setAnalyteNames(String[] analyteNames);
	void setTagNames(String[] tagNames);

	void setNameSettings(HashMap<FluorescentParameter, FluorescentNameSetting> map);

	int getMilliVoltageFcsSettings(FluorescentChannel channel);

	/**
	 * NullFCSFacade answers this by comparing the two getNanoFCS() results by reference, not by
	 * equals.
	 */
	boolean hasSameFCS(IFCSFacade fcsFacade);
	
	void initializeMaxesToDefault();

	boolean wasGeneratedFromSingleCellCSV();

	void setSingleCellMode(SingleCellMode single);
	
	CollectionStatsModel getCollectionStats();

	boolean isSlugSW();

	void setIsSlugSW(boolean contains);

	void setSortedWellData(String comm);

	String getSortedWellData();
	
}
