/*
 * A single-method callback that receives OSVEvent values, usable as a lambda.
 */
package com.weldezo.wolfi.singlecell.daq;

public interface OSVEventListener {
    void onOSVEvent(OSVEvent osvEvent);
}
