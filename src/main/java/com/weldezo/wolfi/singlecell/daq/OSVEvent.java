/*
 * Carries a timestamp and three counters, built through a builder whose setters can be chained in
 * any order. Counters never set stay 0 and an unset timestamp stays null, because build() passes
 * the builder's fields to the constructor unchecked.
 */
package com.weldezo.wolfi.singlecell.daq;

import java.time.Instant;

public class OSVEvent {
    /**
     * These fields are package-private and not final, so classes in this package can change an
     * event after it is built. The getters return whatever value is current.
     */
    Instant timestamp;
    long    osvCountA;
    long    osvCountB;
    long    osvCountC;

    OSVEvent(Instant timestamp, long osvCountA, long osvCountB, long osvCountC) {
        this.timestamp = timestamp;
        this.osvCountA = osvCountA;
        this.osvCountB = osvCountB;
        this.osvCountC = osvCountC;
    }

    public static OSVEventBuilder builder() {
        return new OSVEventBuilder();
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public long getOsvCountA() {
        return osvCountA;
    }

    public long getOsvCountB() {
        return osvCountB;
    }

    public long getOsvCountC() {
        return osvCountC;
    }

    public static class OSVEventBuilder {
        private Instant timestamp;
        private long osvCountA;
        private long osvCountB;
        private long osvCountC;

        OSVEventBuilder() {
        }

        public OSVEventBuilder timestamp(Instant timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public OSVEventBuilder osvCountA(long osvCountA) {
            this.osvCountA = osvCountA;
            return this;
        }

        public OSVEventBuilder osvCountB(long osvCountB) {
            this.osvCountB = osvCountB;
            return this;
        }

        public OSVEventBuilder osvCountC(long osvCountC) {
            this.osvCountC = osvCountC;
            return this;
        }

        /**
         * Each call makes a new event from the current builder fields, so one builder can produce
         * several events that differ only by later setter calls.
         */
        public OSVEvent build() {
            return new OSVEvent(timestamp, osvCountA, osvCountB, osvCountC);
        }

        public String toString() {
            return "OSVEvent.OSVEventBuilder(timestamp=" + this.timestamp + ", osvCountA=" + this.osvCountA + ", osvCountB=" + this.osvCountB + ", osvCountC=" + this.osvCountC + ")";
        }
    }
}
