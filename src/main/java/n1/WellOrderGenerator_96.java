package n1;

import java.util.ArrayList;

/**
 * Run order on a 96 well plate. One dip fills a well through channel A and the well one column to
 * its right through channel C (see GuiUpdateStrategy96), so the head visits every second column,
 * wherever either well of the pair is selected; rows top to bottom, columns left to right.
 */
public class WellOrderGenerator_96 implements IWellOrderGenerator {

	@Override
	public ArrayList<Well> getWellsWithSettingsInRunOrder(Plate plate) {
		int offset = getPartnerOffset();
		ArrayList<Well> runOrder = new ArrayList<>();
		for (int row = 0; row < plate.getNumRows(); row++) {
			for (int col = 0; col < plate.getNumCols(); col++) {
				if (col % (2 * offset) < offset && (hasSettings(plate, row, col) || hasSettings(plate, row, col + offset))) {
					runOrder.add(plate.wellList[row][col]);
				}
			}
		}
		return runOrder;
	}

	/** Columns between the two wells one dip fills. */
	protected int getPartnerOffset() {
		return 1;
	}

	private static boolean hasSettings(Plate plate, int row, int col) {
		return col < plate.getNumCols() && plate.wellList[row][col].getWellSettings() != null;
	}
}
