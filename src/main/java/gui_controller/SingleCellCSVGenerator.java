/*
 * Builds CSV text for single-cell well data: five metadata lines, a row of custom parameter names,
 * a row of original names, and then one data row per well. generateCSV runs the appenders in that
 * order into one StringBuilder. Each column pass takes the laser combo's parameter types in the
 * same order and drops the time, cell-number and determination parameters, so header and data
 * columns line up. All fields are set once through the Lombok builder.
 */
package gui_controller;

import controller.wolf.SingleCellCSVWell;

import java.util.Arrays;
import java.util.List;

import lombok.Builder;

import model.data.IFCSFacade;
import model.data.ParameterHeightAreaProperty;
import model.data.ParameterType;

public class SingleCellCSVGenerator {
	private String laser1;
	private String laser2;
	private String plateSize;
	private String generation;
	private String selection;

	private List<SingleCellCSVWell> wellData;
	private IFCSFacade fcs;
	
	/**
	 * Returns the custom name with a "-H" or "-A" suffix for fluorescent height or area
	 * parameters, and an empty string otherwise, which leaves a blank column. Quotes and commas
	 * become underscores so the name cannot split a CSV field; for example, a height parameter
	 * named GFP,bright gives GFP_bright-H.
	 */
	private static String generateCustomName(ParameterType it) {
		if (it.isFluorescent() && it.getParameterHeightAreaProperty() == (ParameterHeightAreaProperty.HEIGHT)) {
			return it.getFluorescentParameter().getCustomName().replaceAll("[\",]", "_") + "-H";
		} else if (it.isFluorescent() && it.getParameterHeightAreaProperty() == (ParameterHeightAreaProperty.AREA)) {
			return it.getFluorescentParameter().getCustomName().replaceAll("[\",]", "_") + "-A";
		}
		return "";
	}
	
	public String generateCSV() {
		StringBuilder sb = new StringBuilder();
		appendHeader(sb);
		appendCustomNames(sb);
		appendOriginalNames(sb);
		appendData(sb);
		return sb.toString();
	}

	private void appendData(final StringBuilder sb) {
		this.wellData.forEach(w -> {
			// A well with no values gets no row at all, rather than a row of empty cells.
			if (w.getParameterValues().isEmpty()) {
				return;
			}
			sb.append(w.getWellPostion());
			Arrays.stream(fcs.getLaserCombo().getParameterTypes()).filter(it -> !
					fcs.getLaserCombo().getTimeParameter().equals(it) && 
					!fcs.getLaserCombo().getCellNumberParameter().equals(it) && 
					!fcs.getLaserCombo().getDeterminationParameter().equals(it)).
					forEach(it -> sb.append(",").append(w.getParameterValues().get(it)));
				// Written in milliseconds to match the "Time in Well(ms)" header.
				sb.append(",").append(w.getTimeInWell().toMillis());

				Integer determination = w.getParameterValues().get(fcs.getLaserCombo().getDeterminationParameter());
				// A determination value of 1 is written as sort channel A, and any other value as
				// C.
				sb.append(",").append(determination == 1 ? "A" : "C");
				sb.append("\n");
		});
	}

	private void appendOriginalNames(final StringBuilder stringBuilder) {
		stringBuilder.append("Well ID");
		Arrays.stream(fcs.getLaserCombo().getParameterTypes()).filter(it -> !
				fcs.getLaserCombo().getTimeParameter().equals(it) && 
				!fcs.getLaserCombo().getCellNumberParameter().equals(it) && 
				!fcs.getLaserCombo().getDeterminationParameter().equals(it)).
				forEach(it -> {
					// A parameter whose original name is "Width" takes the trigger channel as a
					// prefix; for example, trigger FSC gives FSC-Width.
					String parameterName = it.getOriginalName().equals("Width") ? fcs.getTriggerChannelName() + "-Width" :  it.getOriginalName();
					stringBuilder.append(",").append(parameterName);
				});
		stringBuilder.append(",Time in Well(ms)");
		stringBuilder.append(",Sort Channel");
		stringBuilder.append("\n");
	}

	private void appendCustomNames(final StringBuilder stringBuilder) {
		// This row has no label, so each name is written with a leading comma; this leaves the
		// first cell empty above the Well ID column.
		Arrays.stream(fcs.getLaserCombo().getParameterTypes()).filter(it -> 
		!fcs.getLaserCombo().getTimeParameter().equals(it) && 
		!fcs.getLaserCombo().getCellNumberParameter().equals(it) && 
		!fcs.getLaserCombo().getDeterminationParameter().equals(it)).
		forEach(it -> stringBuilder.append("," + generateCustomName(it)));
		stringBuilder.append("\n");
	}

	private void appendHeader(final StringBuilder stringBuilder) {
		stringBuilder.append("Laser1,").append(laser1).append("\n");
		stringBuilder.append("Laser2,").append(laser2).append("\n");
		stringBuilder.append("PlateSize,").append(plateSize).append("\n");
		stringBuilder.append("Generation,").append(generation).append("\n");
		stringBuilder.append("Selection,").append(selection).append("\n");
		// A blank line separates the metadata block from the column tables.
		stringBuilder.append("\n");
	}

	@Builder
	SingleCellCSVGenerator(final String laser1, final String laser2, final String plateSize, final String generation, final String selection, final List<SingleCellCSVWell> wellData, final IFCSFacade fcs) {
		this.laser1 = laser1;
		this.laser2 = laser2;
		this.plateSize = plateSize;
		this.generation = generation;
		this.selection = selection;
		this.wellData= wellData;
		this.fcs = fcs;
	}

}
