package data.structure;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class is a data structure meant to hold the details of a single-cell
 * plate's size, type and height offset. This is what is stored to the single
 * cell configuration XML file.
 *
 */
@XmlRootElement(name = "Config")
public class SingleCellPlateSpecsJAXB {

	private int PlateSize;
	private String PlateType;
	private double PlateHeightOffset;

	@XmlElement
	public void setPlateSize(int plateSize) {
		PlateSize = plateSize;
	}

	public int getPlateSize() {
		return PlateSize;
	}

	@XmlElement
	public void setPlateType(String plateType) {
		PlateType = plateType;
	}

	public String getPlateType() {
		// Normalises the stored text, so "deep-well" is returned as "DEEP_WELL". The plate type
		// must be set before this is called, or toUpperCase throws a NullPointerException.
		return PlateType.toUpperCase().replaceAll("-", "_");
	}

	@XmlElement
	public void setPlateHeightOffset(double plateHeightOffset) {
		PlateHeightOffset = plateHeightOffset;
	}

	public double getPlateHeightOffset() {
		return PlateHeightOffset;
	}
	
}
