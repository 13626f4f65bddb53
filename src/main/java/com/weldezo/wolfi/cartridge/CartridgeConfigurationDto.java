/*
 * Holds one cartridge configuration as a data object that Jackson fills through the nested
 * builder, since the class has no public constructor or setters. Each JSON property is passed to
 * the builder method of the same name. Plain values and five movement or hold-time lists are
 * stored as given. The five location and protocol-phase lists are appended to one call at a time
 * and frozen into read-only lists when build runs. In this code the constructor is called only
 * from build, and later calls on a builder never change an object it has already built.
 */
package com.weldezo.wolfi.cartridge;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = CartridgeConfigurationDto.CartridgeConfigurationDtoBuilder.class)
public class CartridgeConfigurationDto {

    /**
     * Fields are package-private and not final; the lookup service in this package reads
     * cartridgeType, cartridgeVersion and configVersion directly instead of through the getters.
     */
    long id;
    String configVersion;
    String cartridgeType;
    String cartridgeVersion;
    PumpDto samplePump;
    PumpDto sheathPump;
    int singleCellTubingDiameter;
    /**
     * The five lists from regionsOfInterest through calibrationFlushProtocol are never null after
     * build and cannot be added to, because build gives each an empty, single-element or copied
     * read-only list.
     */
    List<CartridgeLocationDto> regionsOfInterest;
    List<ProtocolPhaseDto> primingProtocol;
    List<ProtocolPhaseDto> flushForClogsProtocol;
    List<ProtocolPhaseDto> flushForBubblesProtocol;
    List<ProtocolPhaseDto> calibrationFlushProtocol;
    /**
     * Like the three movement lists below, these two ArrayList fields are kept by reference: null
     * when the builder never received them, otherwise the very list object the caller passed.
     */
    ArrayList<HoldTimeDto> pztCHoldTimes;
    ArrayList<HoldTimeDto> pztAHoldTimes;
    Duration timeDelta;
    int distance;
    int monthsToExpiration;
    List<CartridgeMovementDto> bubbleScanProtocol;
    List<CartridgeMovementDto> flushingProtocol;
    List<CartridgeMovementDto> cartridgeAlignmentProtocol;

    /**
     * Assigns every argument without copying or checking it; the read-only wrapping of the five
     * location and phase lists happens in the builder's build, not here.
     */
    CartridgeConfigurationDto(long id, String configVersion, String cartridgeType, String cartridgeVersion, PumpDto samplePump, PumpDto sheathPump,
                              int singleCellTubingDiameter, List<CartridgeLocationDto> regionsOfInterest,
                              List<ProtocolPhaseDto> primingProtocol, List<ProtocolPhaseDto> flushForClogsProtocol,
                              List<ProtocolPhaseDto> flushForBubblesProtocol,
                              List<ProtocolPhaseDto> calibrationFlushProtocol,
                              ArrayList<HoldTimeDto> pztCHoldTimes, ArrayList<HoldTimeDto> pztAHoldTimes,
                              Duration timeDelta, int distance, int monthsToExpiration,
                              List<CartridgeMovementDto> bubbleScanProtocol, List<CartridgeMovementDto> flushingProtocol,
                              List<CartridgeMovementDto> cartridgeAlignmentProtocol) {
        this.id = id;
        this.configVersion = configVersion;
        this.cartridgeType = cartridgeType;
        this.cartridgeVersion = cartridgeVersion;
        this.samplePump = samplePump;
        this.sheathPump = sheathPump;
        this.singleCellTubingDiameter = singleCellTubingDiameter;
        this.regionsOfInterest = regionsOfInterest;
        this.primingProtocol = primingProtocol;
        this.flushForClogsProtocol = flushForClogsProtocol;
        this.flushForBubblesProtocol = flushForBubblesProtocol;
        this.calibrationFlushProtocol = calibrationFlushProtocol;
        this.pztCHoldTimes = pztCHoldTimes;
        this.pztAHoldTimes = pztAHoldTimes;
        this.timeDelta = timeDelta;
        this.distance = distance;
        this.monthsToExpiration = monthsToExpiration;
        this.bubbleScanProtocol = bubbleScanProtocol;
        this.flushingProtocol = flushingProtocol;
        this.cartridgeAlignmentProtocol = cartridgeAlignmentProtocol;
    }

    /**
     * Starts an empty builder; unset numeric fields end up 0 and unset object fields null, except
     * the five appended lists, which build turns into empty lists.
     */
    public static CartridgeConfigurationDtoBuilder builder() {
        return new CartridgeConfigurationDtoBuilder();
    }

    public long getId() { return id; }
    public String getConfigVersion() { return configVersion; }
    public String getCartridgeType() { return cartridgeType; }
    public String getCartridgeVersion() { return cartridgeVersion; }
    public PumpDto getSamplePump() { return samplePump; }
    public PumpDto getSheathPump() { return sheathPump; }
    public int getSingleCellTubingDiameter() { return singleCellTubingDiameter; }
    /**
     * Returns the stored list itself; for this and the four protocol-phase getters that is the
     * read-only list made by build, so calling add on it throws UnsupportedOperationException.
     */
    public List<CartridgeLocationDto> getRegionsOfInterest() { return regionsOfInterest; }
    public List<ProtocolPhaseDto> getPrimingProtocol() { return primingProtocol; }
    public List<ProtocolPhaseDto> getFlushForClogsProtocol() { return flushForClogsProtocol; }
    public List<ProtocolPhaseDto> getFlushForBubblesProtocol() { return flushForBubblesProtocol; }
    public List<ProtocolPhaseDto> getCalibrationFlushProtocol() { return calibrationFlushProtocol; }
    /**
     * Returns the mutable list held by reference, so changes made through it are seen by everyone
     * holding that same list, including whoever passed it to the builder.
     */
    public ArrayList<HoldTimeDto> getPztCHoldTimes() { return pztCHoldTimes; }
    public ArrayList<HoldTimeDto> getPztAHoldTimes() { return pztAHoldTimes; }
    public Duration getTimeDelta() { return timeDelta; }
    public int getDistance() { return distance; }
    public int getMonthsToExpiration() { return monthsToExpiration; }
    public List<CartridgeMovementDto> getBubbleScanProtocol() { return bubbleScanProtocol; }
    public List<CartridgeMovementDto> getFlushingProtocol() { return flushingProtocol; }
    public List<CartridgeMovementDto> getCartridgeAlignmentProtocol() { return cartridgeAlignmentProtocol; }

    /**
     * An empty withPrefix makes Jackson call the builder method named exactly like each JSON
     * property, for example primingProtocol(...), and then call build once all properties are
     * applied.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class CartridgeConfigurationDtoBuilder {
        /**
         * Builder state mirrors the DTO fields; the five appended lists are ArrayList so that
         * single items and whole collections can be added, and they stay null until the first add.
         */
        private long id;
        private String configVersion;
        private String cartridgeType;
        private String cartridgeVersion;
        private PumpDto samplePump;
        private PumpDto sheathPump;
        private int singleCellTubingDiameter;
        private ArrayList<CartridgeLocationDto> regionsOfInterest;
        private ArrayList<ProtocolPhaseDto> primingProtocol;
        private ArrayList<ProtocolPhaseDto> flushForClogsProtocol;
        private ArrayList<ProtocolPhaseDto> flushForBubblesProtocol;
        private ArrayList<ProtocolPhaseDto> calibrationFlushProtocol;
        private ArrayList<HoldTimeDto> pztCHoldTimes;
        private ArrayList<HoldTimeDto> pztAHoldTimes;
        private Duration timeDelta;
        private int distance;
        private int monthsToExpiration;
        /**
         * The movement lists, like the hold-time lists, are only replaced by their methods, never
         * appended to or copied.
         */
        private List<CartridgeMovementDto> bubbleScanProtocol;
        private List<CartridgeMovementDto> flushingProtocol;
        private List<CartridgeMovementDto> cartridgeAlignmentProtocol;

        CartridgeConfigurationDtoBuilder() {
        }

        public CartridgeConfigurationDtoBuilder id(long id) {
            this.id = id;
            return this;
        }

        public CartridgeConfigurationDtoBuilder configVersion(String configVersion) {
            this.configVersion = configVersion;
            return this;
        }

        public CartridgeConfigurationDtoBuilder cartridgeType(String cartridgeType) {
            this.cartridgeType = cartridgeType;
            return this;
        }

        public CartridgeConfigurationDtoBuilder cartridgeVersion(String cartridgeVersion) {
            this.cartridgeVersion = cartridgeVersion;
            return this;
        }

        public CartridgeConfigurationDtoBuilder samplePump(PumpDto samplePump) {
            this.samplePump = samplePump;
            return this;
        }

        public CartridgeConfigurationDtoBuilder sheathPump(PumpDto sheathPump) {
            this.sheathPump = sheathPump;
            return this;
        }

        public CartridgeConfigurationDtoBuilder singleCellTubingDiameter(int singleCellTubingDiameter) {
            this.singleCellTubingDiameter = singleCellTubingDiameter;
            return this;
        }

        /**
         * Appends one region, creating the list on first use; a null argument is stored as a null
         * element, and the same object passed twice is kept twice.
         */
        public CartridgeConfigurationDtoBuilder regionOfInterest(CartridgeLocationDto regionOfInterest) {
            if (regionsOfInterest == null) {
                regionsOfInterest = new ArrayList<>();
            }
            this.regionsOfInterest.add(regionOfInterest);
            return this;
        }

        /**
         * Adds every element after those already present instead of replacing them, e.g.
         * regionOfInterest(a) then regionsOfInterest([b, c]) leaves [a, b, c]. A null collection
         * throws NullPointerException before the builder's list is touched.
         */
        public CartridgeConfigurationDtoBuilder regionsOfInterest(Collection<? extends CartridgeLocationDto> regionsOfInterest) {
            if (regionsOfInterest == null) {
                throw new NullPointerException("regionsOfInterest cannot be null");
            }
            if (this.regionsOfInterest == null) {
                this.regionsOfInterest = new ArrayList<>();
            }
            this.regionsOfInterest.addAll(regionsOfInterest);
            return this;
        }

        /**
         * Empties the list but keeps it allocated; build turns an empty list and a never-set list
         * into the same empty result, so clearing and never setting behave alike.
         */
        public CartridgeConfigurationDtoBuilder clearRegionsOfInterest() {
            if (this.regionsOfInterest != null) {
                this.regionsOfInterest.clear();
            }
            return this;
        }

        /**
         * Same pattern as regionOfInterest: creates the list on first use and appends one phase,
         * keeping insertion order, which build preserves.
         */
        public CartridgeConfigurationDtoBuilder primingStep(ProtocolPhaseDto primingStep) {
            if (primingProtocol == null) {
                primingProtocol = new ArrayList<>();
            }
            this.primingProtocol.add(primingStep);
            return this;
        }

        /**
         * Appends rather than replaces, so call clearPrimingProtocol first to substitute a whole
         * new sequence; a null collection throws NullPointerException.
         */
        public CartridgeConfigurationDtoBuilder primingProtocol(Collection<? extends ProtocolPhaseDto> primingProtocol) {
            if (primingProtocol == null) {
                throw new NullPointerException("primingProtocol cannot be null");
            }
            if (this.primingProtocol == null) {
                this.primingProtocol = new ArrayList<>();
            }
            this.primingProtocol.addAll(primingProtocol);
            return this;
        }

        /**
         * Resets the priming phases to empty without setting the list back to null.
         */
        public CartridgeConfigurationDtoBuilder clearPrimingProtocol() {
            if (this.primingProtocol != null) {
                this.primingProtocol.clear();
            }
            return this;
        }

        /**
         * Appends one flush-for-clogs phase, creating the list on first use.
         */
        public CartridgeConfigurationDtoBuilder flushForClogsStep(ProtocolPhaseDto flushForClogsStep) {
            if (flushForClogsProtocol == null) {
                flushForClogsProtocol = new ArrayList<>();
            }
            this.flushForClogsProtocol.add(flushForClogsStep);
            return this;
        }

        /**
         * Adds all given phases after the existing ones; a null collection throws
         * NullPointerException naming this property.
         */
        public CartridgeConfigurationDtoBuilder flushForClogsProtocol(Collection<? extends ProtocolPhaseDto> flushForClogsProtocol) {
            if (flushForClogsProtocol == null) {
                throw new NullPointerException("flushForClogsProtocol cannot be null");
            }
            if (this.flushForClogsProtocol == null) {
                this.flushForClogsProtocol = new ArrayList<>();
            }
            this.flushForClogsProtocol.addAll(flushForClogsProtocol);
            return this;
        }

        /**
         * Empties the flush-for-clogs phases; build then yields an empty list.
         */
        public CartridgeConfigurationDtoBuilder clearFlushForClogsProtocol() {
            if (this.flushForClogsProtocol != null) {
                this.flushForClogsProtocol.clear();
            }
            return this;
        }

        /**
         * Appends one flush-for-bubbles phase, creating the list on first use.
         */
        public CartridgeConfigurationDtoBuilder flushForBubblesStep(ProtocolPhaseDto flushForBubblesStep) {
            if (flushForBubblesProtocol == null) {
                flushForBubblesProtocol = new ArrayList<>();
            }
            this.flushForBubblesProtocol.add(flushForBubblesStep);
            return this;
        }

        /**
         * Adds all given phases after the existing ones; a null collection throws
         * NullPointerException naming this property.
         */
        public CartridgeConfigurationDtoBuilder flushForBubblesProtocol(Collection<? extends ProtocolPhaseDto> flushForBubblesProtocol) {
            if (flushForBubblesProtocol == null) {
                throw new NullPointerException("flushForBubblesProtocol cannot be null");
            }
            if (this.flushForBubblesProtocol == null) {
                this.flushForBubblesProtocol = new ArrayList<>();
            }
            this.flushForBubblesProtocol.addAll(flushForBubblesProtocol);
            return this;
        }

        /**
         * Empties the flush-for-bubbles phases; build then yields an empty list.
         */
        public CartridgeConfigurationDtoBuilder clearFlushForBubblesProtocol() {
            if (this.flushForBubblesProtocol != null) {
                this.flushForBubblesProtocol.clear();
            }
            return this;
        }

        /**
         * Appends one calibration-flush phase, creating the list on first use.
         */
        public CartridgeConfigurationDtoBuilder calibrationFlushStep(ProtocolPhaseDto calibrationFlushStep) {
            if (calibrationFlushProtocol == null) {
                calibrationFlushProtocol = new ArrayList<>();
            }
            this.calibrationFlushProtocol.add(calibrationFlushStep);
            return this;
        }

        /**
         * Adds all given phases after the existing ones; a null collection throws
         * NullPointerException naming this property.
         */
        public CartridgeConfigurationDtoBuilder calibrationFlushProtocol(Collection<? extends ProtocolPhaseDto> calibrationFlushProtocol) {
            if (calibrationFlushProtocol == null) {
                throw new NullPointerException("calibrationFlushProtocol cannot be null");
            }
            if (this.calibrationFlushProtocol == null) {
                this.calibrationFlushProtocol = new ArrayList<>();
            }
            this.calibrationFlushProtocol.addAll(calibrationFlushProtocol);
            return this;
        }

        /**
         * Empties the calibration-flush phases; build then yields an empty list.
         */
        public CartridgeConfigurationDtoBuilder clearCalibrationFlushProtocol() {
            if (this.calibrationFlushProtocol != null) {
                this.calibrationFlushProtocol.clear();
            }
            return this;
        }

        /**
         * Replaces the reference outright with no null check and no copy: passing null unsets it,
         * and the built DTO receives this exact ArrayList.
         */
        public CartridgeConfigurationDtoBuilder pztCHoldTimes(ArrayList<HoldTimeDto> pztCHoldTimes) {
            this.pztCHoldTimes = pztCHoldTimes;
            return this;
        }

        /**
         * Same as pztCHoldTimes: the list is stored by reference and a later call replaces it.
         */
        public CartridgeConfigurationDtoBuilder pztAHoldTimes(ArrayList<HoldTimeDto> pztAHoldTimes) {
            this.pztAHoldTimes = pztAHoldTimes;
            return this;
        }

        /**
         * Stored as given; stays null if never set.
         */
        public CartridgeConfigurationDtoBuilder timeDelta(Duration timeDelta) {
            this.timeDelta = timeDelta;
            return this;
        }

        public CartridgeConfigurationDtoBuilder distance(int distance) {
            this.distance = distance;
            return this;
        }

        public CartridgeConfigurationDtoBuilder monthsToExpiration(int monthsToExpiration) {
            this.monthsToExpiration = monthsToExpiration;
            return this;
        }

        /**
         * Stores the caller's list as is; unlike the phase lists there is no append form, and a
         * second call replaces the first list.
         */
        public CartridgeConfigurationDtoBuilder bubbleScanProtocol(List<CartridgeMovementDto> bubbleScanProtocol) {
            this.bubbleScanProtocol = bubbleScanProtocol;
            return this;
        }

        public CartridgeConfigurationDtoBuilder flushingProtocol(List<CartridgeMovementDto> flushingProtocol) {
            this.flushingProtocol = flushingProtocol;
            return this;
        }

        public CartridgeConfigurationDtoBuilder cartridgeAlignmentProtocol(List<CartridgeMovementDto> cartridgeAlignmentProtocol) {
            this.cartridgeAlignmentProtocol = cartridgeAlignmentProtocol;
            return this;
        }

        /**
         * Freezes each of the five appended lists into a read-only list and passes everything to
         * the constructor, with the other fields unchanged. Because each frozen list is built
         * anew, the builder can keep being used after build without affecting objects already
         * built.
         */
        public CartridgeConfigurationDto build() {
            List<CartridgeLocationDto> regionsOfInterest;
            // A null list counts as size 0, so a never-set list and an empty one both become the
            // shared immutable empty list.
            switch (this.regionsOfInterest == null ? 0 : this.regionsOfInterest.size()) {
                case 0:
                    regionsOfInterest = Collections.emptyList();
                    break;
                // A single element is wrapped in an immutable singleton list holding that same
                // element object.
                case 1:
                    regionsOfInterest = Collections.singletonList(this.regionsOfInterest.get(0));
                    break;
                // For two or more elements, copying into a new ArrayList before wrapping detaches
                // the result from the builder's list. For example, building with regions [a, b],
                // then calling regionOfInterest(c) and building again, gives a second DTO with [a,
                // b, c] while the first still has [a, b].
                default:
                    regionsOfInterest = Collections.unmodifiableList(new ArrayList<>(this.regionsOfInterest));
            }
            List<ProtocolPhaseDto> primingProtocol;
            // The four protocol-phase lists repeat the same size switch as regionsOfInterest, so
            // each is likewise non-null and read-only in the DTO.
            switch (this.primingProtocol == null ? 0 : this.primingProtocol.size()) {
                case 0:
                    primingProtocol = Collections.emptyList();
                    break;
                case 1:
                    primingProtocol = Collections.singletonList(this.primingProtocol.get(0));
                    break;
                default:
                    primingProtocol = Collections.unmodifiableList(new ArrayList<>(this.primingProtocol));
            }
            List<ProtocolPhaseDto> flushForClogsProtocol;
            switch (this.flushForClogsProtocol == null ? 0 : this.flushForClogsProtocol.size()) {
                case 0:
                    flushForClogsProtocol = Collections.emptyList();
                    break;
                case 1:
                    flushForClogsProtocol = Collections.singletonList(this.flushForClogsProtocol.get(0));
                    break;
                default:
                    flushForClogsProtocol = Collections.unmodifiableList(new ArrayList<>(this.flushForClogsProtocol));
            }
            List<ProtocolPhaseDto> flushForBubblesProtocol;
            switch (this.flushForBubblesProtocol == null ? 0 : this.flushForBubblesProtocol.size()) {
                case 0:
                    flushForBubblesProtocol = Collections.emptyList();
                    break;
                case 1:
                    flushForBubblesProtocol = Collections.singletonList(this.flushForBubblesProtocol.get(0));
                    break;
                default:
                    flushForBubblesProtocol = Collections.unmodifiableList(new ArrayList<>(this.flushForBubblesProtocol));
            }
            List<ProtocolPhaseDto> calibrationFlushProtocol;
            switch (this.calibrationFlushProtocol == null ? 0 : this.calibrationFlushProtocol.size()) {
                case 0:
                    calibrationFlushProtocol = Collections.emptyList();
                    break;
                case 1:
                    calibrationFlushProtocol = Collections.singletonList(this.calibrationFlushProtocol.get(0));
                    break;
                default:
                    calibrationFlushProtocol = Collections.unmodifiableList(new ArrayList<>(this.calibrationFlushProtocol));
            }

            // The argument order must match the constructor's parameter order exactly; swapping
            // two adjacent String, int or same-typed List arguments would still compile but would
            // store values in the wrong fields.
            return new CartridgeConfigurationDto(id, configVersion, cartridgeType, cartridgeVersion, samplePump,
                    sheathPump, singleCellTubingDiameter, regionsOfInterest, primingProtocol, flushForClogsProtocol,
                    flushForBubblesProtocol, calibrationFlushProtocol, pztCHoldTimes, pztAHoldTimes,
                    timeDelta, distance, monthsToExpiration, bubbleScanProtocol, flushingProtocol, cartridgeAlignmentProtocol);
        }

        @Override
        public String toString() {
            // Prints the builder's raw fields, so a list that was never set shows as null here
            // even though build would turn it into an empty list.
            return "CartridgeConfigurationDto.CartridgeConfigurationDtoBuilder(id=" + id + ", configVersion=" + configVersion +
                    ", cartridgeType=" + cartridgeType + ", cartridgeVersion=" + cartridgeVersion + ", samplePump=" + samplePump +
                    ", sheathPump=" + sheathPump + ", singleCellTubingDiameter=" + singleCellTubingDiameter +
                    ", regionsOfInterest=" + regionsOfInterest + ", primingProtocol=" + primingProtocol +
                    ", flushForClogsProtocol=" + flushForClogsProtocol + ", flushForBubblesProtocol=" + flushForBubblesProtocol +
                    ", calibrationFlushProtocol=" + calibrationFlushProtocol +", pztCHoldTimes=" + pztCHoldTimes +
                    ", pztAHoldTimes=" + pztAHoldTimes + ", timeDelta=" + timeDelta +
                    ", distance=" + distance + ", monthsToExpiration=" + monthsToExpiration +
                    ", bubbleScanProtocol=" + bubbleScanProtocol + ", flushingProtocol=" + flushingProtocol +
                    ", cartridgeAlignmentProtocol=" + cartridgeAlignmentProtocol + ")";
        }
    }
}
