package com.weldezo.wolfi.singlecell.singlecell.model.state;

/**
 * Events that may change the state of the execution.
 */
public enum ExecutionEvent {

    /**
     * Start a run.
     */
    START_RUN,

    /**
     * Start the task of computing which slugs should be created.
     */
    START_SLUG,

    /**
     * A wait has completed.
     */
    WAIT_COMPLETE,

    /**
     * The sort for a channel is done.
     */
    CHANNEL_SORT_COMPLETE,

    /**
     * No more slugs to create.
     */
    DONE_CREATING_SLUGS,

    /**
     * Any kind of error.
     */
    ERROR,

    /**
     * Cancel the run.
     */
    CANCEL_RUN,

    /**
     * Plating has completed.
     */
    PLATING_COMPLETE;
}
