package com.weldezo.wolfi.singlecell.singlecell.model.state;

/**
 * Mutually exclusive set of states the single cell app runs through
 */
public enum ExecutionState {

    /**
     * Reordering these constants changes ordinal() and compareTo results.
     */
    IDLE,
    PREPARING,
    SLUG_1_WAIT,
    SORT_1,
    PHASE_WAIT,
    SLUG_2_WAIT,
    SORT_2,
    SORT_2_DONE,
    PLATING_WAIT,
    RUN_DONE,
    CANCELLING,
    ERROR;

}
