/*
 * Holds one sample row of a compensation setup table: its name, FCS data, gates, and one JavaFX
 * CheckBox for each sample type that the laser combo allows for automatic compensation. The check
 * boxes record which sample type the row represents, and getSampleType reads that back. The blank
 * accessors go straight to the box for the combo's blank type.
 */
package model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.scene.control.CheckBox;

import model.data.AbstractLaserComboTypeParameters;
import model.data.IFCSFacade;
import model.data.NanoGate;

public class CompensationMatrixRowModel {
	
	private String sampleName;
	private Map<CompensationParameterType, CheckBox> checkBoxMap;
	private IFCSFacade fcsFacade;
	private ArrayList<NanoGate> nanoGates;
	private AbstractLaserComboTypeParameters fcsLaserCombo;

	/**
	 * The laser combo must be non-null and assigned before the loop, since its sample types decide
	 * which check boxes exist.
	 */
	public CompensationMatrixRowModel(String sampleName, IFCSFacade fcsFacade, ArrayList<NanoGate> nanoGates,
			AbstractLaserComboTypeParameters laserCombo) {
		super();
		this.sampleName = sampleName;
		this.checkBoxMap = new HashMap<>();
		this.fcsLaserCombo = laserCombo;
		for (CompensationParameterType sampleType : fcsLaserCombo.getAutoCompensationSampleTypes()) {
			checkBoxMap.put(sampleType, new CheckBox());
		}
		this.fcsFacade = fcsFacade;
		this.nanoGates = nanoGates;
	}

	public String getSampleName() {
		return sampleName;
	}

	public void setSampleName(String sampleName) {
		this.sampleName = sampleName;
	}

	/**
	 * Works only if getBlank() returns one of the types from getAutoCompensationSampleTypes();
	 * otherwise the map lookup gives null and isSelected throws NullPointerException.
	 */
	public boolean getBlankchecked() {
		return checkBoxMap.get(fcsLaserCombo.getBlank()).isSelected();
	}

	public void setBlankcheck(boolean check) {
		this.checkBoxMap.get(fcsLaserCombo.getBlank()).setSelected(check);
	}

	/**
	 * An empty gate list gives "No gate"; otherwise the names are joined with ", ", as in "Lymph,
	 * Mono".
	 */
	public String getGateNames() {
		if(nanoGates.size() == 0) {
			return "No gate" ;
		}
		return nanoGates.stream().map(gate->gate.getName()).collect(Collectors.joining(", "));
	}
	
	public IFCSFacade getFCSFacade() {
		return fcsFacade;
	}

	public ArrayList<NanoGate> getNanoGates(){
		return nanoGates;
	}

	public void setNanoGates(ArrayList<NanoGate> nanoGates) {
		this.nanoGates = nanoGates;
	}

	/**
	 * Returns null for a type that was not among the combo's sample types when this row was built.
	 */
	public CheckBox getCheckboxFor(CompensationParameterType channel) {
		return checkBoxMap.get(channel);
	}

	/**
	 * Returns the type of the first selected box, or empty if none is selected; with several
	 * selected, HashMap iteration order decides which one is returned.
	 */
	public Optional<CompensationParameterType> getSampleType() {
		return this.checkBoxMap.entrySet().stream().filter(e->e.getValue().isSelected()).map(e-> e.getKey()).findFirst();
	}
	
	public Map<CompensationParameterType, CheckBox> getCheckBoxMap(){
		return this.checkBoxMap;
	}
}
