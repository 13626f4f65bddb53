/*
 * Holds the slug pairs of a plan in first-in, first-out order on a concurrent queue, so one thread
 * can add pairs while another drains them. nextSlugPair returns null once the queue is empty.
 */
package com.weldezo.wolfi.singlecell.singlecell.execution;

import com.weldezo.wolfi.singlecell.singlecell.model.execution.SlugPair;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ExecutionPlan {

    private final Queue<SlugPair> slugPairQueue = new ConcurrentLinkedQueue<>();

    public void addSlugPair(SlugPair slugPair) {
        slugPairQueue.add(slugPair);
    }

    public boolean hasNextSlugPair() {
        return !slugPairQueue.isEmpty();
    }

    public SlugPair nextSlugPair() {
        return slugPairQueue.poll();
    }

    /**
     * Counts by walking the whole queue.
     */
    public long remainingSlugPairCount() {
        return slugPairQueue.stream().count();
    }
}
