/*
 * Exports the loaded FCS data sets into a recovery folder so they can be restored later. A run
 * returns early if another run holds the semaphore or if nothing is loaded. Otherwise it deletes
 * recovery files older than five days, then exports only the data sets that are new or whose event
 * count changed since the last run. A static map from file name to event count, shared by all
 * instances, records what the last run saw.
 */
package model.data;

import gui.FileSystemHelper;
import gui.NanoGUI;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoCacher implements Runnable {

    private static final Logger log = LogManager.getLogger(AutoCacher.class);
    /**
     * Has a single permit and uses tryAcquire, so an overlapping run returns at once instead of
     * waiting. As a result, only one run at a time touches cachedEventCounts.
     */
    private static final Semaphore semaphore = new Semaphore(1);
    private static HashMap<String, Integer> cachedEventCounts = new HashMap<>();


    @Override
    public void run() {

        if(!semaphore.tryAcquire()) {
            log.info("Auto Caching aborted because semaphore is already acquired");
            return;
        }
        try {

            Iterator<IFCSFacade> fcsIterator = NanoGUI.getFCSFiles().iterator();
            if(!fcsIterator.hasNext()) {
                log.info("Auto Caching aborted because FCS list is empty");
                return;
            }

            File path = new File("Recovery Files/");
            path.mkdirs();

            File[] directoryListing = path.listFiles();

            // Age is the current time minus the last-modified time in milliseconds; 432,000,000 ms
            // equals 5 × 24 × 3,600,000, which is five days.
            for(File file : directoryListing) {
                long diff = new Date().getTime() - file.lastModified();
                if(diff > 432_000_000L/*5 Days*/) {
                    file.delete();
                }
            }

            // cache the loaded files for recovery
            try {
                FileSystemHelper.getInstance().exportFCStoDir(path, getFilesToCache(NanoGUI.getFCSFiles()));
            } catch(RuntimeException ex) {
                cachedEventCounts.clear();
                log.error("automatic caching files failed", ex);
            }
        } finally {
            semaphore.release();
        }
    }

    /**
     * A data set is selected when its name is missing from the map or its event count differs from
     * the stored one: stored 1000 and now 1200 is exported, stored 1000 and still 1000 is skipped.
     * The map is then rebuilt from the current list, so names that are no longer loaded drop out.
     */
    private ArrayList<NanoFCS> getFilesToCache(Iterable<IFCSFacade> fcsFiles) {
        ArrayList<NanoFCS> filesToCache = new ArrayList<>();
        for(IFCSFacade facade : fcsFiles) {
            boolean dataCountChanged = cachedEventCounts.containsKey(facade.getFileName()) && facade.getNanoFCS().getData().size() != cachedEventCounts.get(facade.getFileName());
            boolean fileNotInCache = !cachedEventCounts.containsKey(facade.getFileName());

            if(dataCountChanged || fileNotInCache) {
                filesToCache.add(facade.getNanoFCS());
            }
        }
        cachedEventCounts.clear();
        for(IFCSFacade facade : fcsFiles) {
            cachedEventCounts.put(facade.getFileName(), facade.getNanoFCS().getData().size());
        }

        return filesToCache;
    }

}
