/*
 * A single-method callback that receives DAQSortEvent values, usable as a lambda.
 */
package com.weldezo.wolfi.singlecell.daq;

public interface SortEventListener {
    void onSort(DAQSortEvent sortEvent);
}
