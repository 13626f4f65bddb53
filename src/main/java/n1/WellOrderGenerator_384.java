package n1;

/**
 * Run order on a 384 well plate: one dip fills a well and the well two columns to its right (see
 * GuiUpdateStrategy384), so the head visits columns 1, 2, 5, 6, 9, 10, ... of each row.
 */
public class WellOrderGenerator_384 extends WellOrderGenerator_96 {

	@Override
	protected int getPartnerOffset() {
		return 2;
	}
}
