package model;

import model.data.IFCSFacade;

/**
 * One row of the multiple file table: an open FCS file, shown by its file name.
 */
public class MultiFileTableModel {
	private final IFCSFacade fcs;

	public MultiFileTableModel(IFCSFacade fcs) {
		this.fcs = fcs;
	}

	/**
	 * Read by the table's "Name" column.
	 */
	public String getName() {
		return fcs.getFileName();
	}

	public IFCSFacade getFCS() {
		return fcs;
	}
}
