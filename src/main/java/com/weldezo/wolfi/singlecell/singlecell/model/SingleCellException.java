/*
 * Checked exception with a message only; well-selection validation throws it.
 */
package com.weldezo.wolfi.singlecell.singlecell.model;

public class SingleCellException extends Exception {
    public SingleCellException(String message) {
        super(message);
    }
}
