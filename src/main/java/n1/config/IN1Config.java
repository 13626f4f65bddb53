package n1.config;

/**
 * Factory values of an N1 plate dispenser model (mm), flashed into a new N1 and used to recognise
 * its Z motor from the Z lead screw it reports.
 */
public interface IN1Config {

	double getP96WellPlateXInitPosition();

	double getP96WellPlateYInitPosition();

	double getP384WellPlateXInitPosition();

	double getP384WellPlateYInitPosition();

	double getXLeadScrewLength();

	double getYLeadScrewLength();

	double getZLeadScrewLength();

	double getDefaultAbsoluteDipDepth();

	double getMaxZTravelLength();
}
