/*
 * Callbacks for a slug being sorted or plated, and for the finished run's RunData.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.execution;

public interface SingleCellListener {
    void onSlugPlated(Slug slug);
    void onFinished(RunData runData);
    void onSorting(Slug slug);
}
