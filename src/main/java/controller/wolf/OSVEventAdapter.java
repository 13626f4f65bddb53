/*
 * Relays OSV count events to registered listeners and keeps the most recent event for polling;
 * getInstance lazily creates one shared adapter, though the public constructor also allows
 * separate instances.
 */
package controller.wolf;

import com.weldezo.wolfi.singlecell.daq.OSVEvent;
import com.weldezo.wolfi.singlecell.daq.OSVEventListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OSVEventAdapter {

    private static final Logger log = LogManager.getLogger(OSVEventAdapter.class);

    private static OSVEventAdapter instance = null;

    private final List<OSVEventListener> osvEventListeners = new ArrayList<>();
    private OSVEvent lastEvent;

    public static OSVEventAdapter getInstance() {
        if (OSVEventAdapter.instance == null) {
            OSVEventAdapter.instance = new OSVEventAdapter();
        }
        return OSVEventAdapter.instance;
    }

    public OSVEventAdapter() {
        // Seeds a zero-count event so the getters return 0 before any event arrives instead of
        // failing on null.
        lastEvent = OSVEvent.builder().osvCountA(0).osvCountB(0).osvCountC(0).build();
    }

    public void addEventListener(OSVEventListener osvEventListener) {
        // Duplicates are kept and then notified once per registration; remove drops one matching
        // entry.
        osvEventListeners.add(osvEventListener);
    }

    public void removeEventListener(OSVEventListener osvEventListener) {
        osvEventListeners.remove(osvEventListener);
    }

    public void processOSVEvent(OSVEvent event) {
        // Stores the event before notifying, so a listener calling getLastEvent sees this event.
        lastEvent = event;
        osvEventListeners.forEach(osvEventListener -> osvEventListener.onOSVEvent(event));
    }

    public long getLastOsvCountsAandC() {
        return lastEvent.getOsvCountA() + lastEvent.getOsvCountC();
    }

    public OSVEvent getLastEvent() {
        return lastEvent;
    }
}
