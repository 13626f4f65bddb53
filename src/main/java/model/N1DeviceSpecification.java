/*
 * Holds a device's configuration: a connection-type string, lead-screw lengths for three axes,
 * starting positions for 96- and 384-well plates, dip and Z-travel lengths, and a flag for the
 * plebian variant. It is marked as a JAXB root element, with @XmlElement placed on the setters of
 * most properties. The flag is set through setStatusType and read through isN1Pleb, so its
 * accessors do not form a get/set pair.
 */
package model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class N1DeviceSpecification {
	private boolean mN1PlebDevice; // false = Standard N1 device,
									// true = plebian N1 device
	private String mSingleCellDeviceConnectionType;
	private double mXLeadScrewLength;
	private double mYLeadScrewLength;
	private double mZLeadScrewLength;
	
	private double m96WellPlateXInitPosition;
	private double m96WellPlateYInitPosition;
	private double m384WellPlateXInitPosition;
	private double m384WellPlateYInitPosition;
	private double mMechDipLength;
	private double mAbsoluteDipDepth;
	private double mMaxZTravelLength;
	
	public String getSingleCellDeviceConnectionType() {
		return mSingleCellDeviceConnectionType;
	}
	
	/**
	 * Here the annotation is on the setter; the getter keeps its odd lower-case "p" prefix, which
	 * the setter matches.
	 */
	@XmlElement
	public void setSingleCellDeviceConnectionType(String SingleCellDeviceConnectionType) {
		this.mSingleCellDeviceConnectionType = SingleCellDeviceConnectionType;
	}

	public double getp96WellPlateXInitPosition() {
		return m96WellPlateXInitPosition;
	}
	
	@XmlElement
	public void setp96WellPlateXInitPosition(double p96WellPlateXInitPosition) {
		this.m96WellPlateXInitPosition = p96WellPlateXInitPosition;
	}
	
	public double getp96WellPlateYInitPosition() {
		return m96WellPlateYInitPosition;
	}
	
	@XmlElement
	public void setp96WellPlateYInitPosition(double p96WellPlateYInitPosition) {
		this.m96WellPlateYInitPosition = p96WellPlateYInitPosition;
	}
	
	public double getp384WellPlateXInitPosition() {
		return m384WellPlateXInitPosition;
	}
	@XmlElement
	public void setp384WellPlateXInitPosition(double p384WellPlateXInitPosition) {
		this.m384WellPlateXInitPosition = p384WellPlateXInitPosition;
	}
	
	public double getp384WellPlateYInitPosition() {
		return m384WellPlateYInitPosition;
	}
	@XmlElement
	public void setp384WellPlateYInitPosition(double p384WellPlateYInitPosition) {
		this.m384WellPlateYInitPosition = p384WellPlateYInitPosition;
	}

	public double getXLeadScrewLength() {
		return mXLeadScrewLength;
	}
	
	@XmlElement
	public void setXLeadScrewLength(double XLeadScrewLength) {
		this.mXLeadScrewLength = XLeadScrewLength;
	}

	public double getYLeadScrewLength() {
		return mYLeadScrewLength;
	}
	
	@XmlElement
	public void setYLeadScrewLength(double YLeadScrewLength) {
		this.mYLeadScrewLength = YLeadScrewLength;
	}

	public double getZLeadScrewLength() {
		return mZLeadScrewLength;
	}
	
	@XmlElement
	public void setZLeadScrewLength(double ZLeadScrewLength) {
		this.mZLeadScrewLength = ZLeadScrewLength;
	}
	
	/**
	 * Despite its name, this only sets the plebian flag read by isN1Pleb.
	 */
	public void setStatusType(boolean pleb)
	{
		mN1PlebDevice = pleb;
	}
	
	public boolean isN1Pleb()
	{
		return mN1PlebDevice;
	}
	
	public double getMechDipLength()
	{
		return mMechDipLength;
	}
	
	/**
	 * The argument is called height but is stored as the mechanical dip length.
	 */
	public void setMechDipLength(double height)
	{
		mMechDipLength = height;
	}
	
	public double getAbsoluteDipDepth()
	{
		return mAbsoluteDipDepth;
	}
	
	public void setAbsoluteDipDepth(double absoluteDipDepth)
	{
		mAbsoluteDipDepth = absoluteDipDepth;
	}
	
	public double getMaxZTravelLength()
	{
		return mMaxZTravelLength;
	}
	
	public void setMaxZTravelLength(double maxZLength)
	{
		mMaxZTravelLength = maxZLength;
	}
}
