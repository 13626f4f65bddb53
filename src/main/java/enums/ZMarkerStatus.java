package enums;

/**
 * The xy finder supports finding the xy location of the wall, the right and
 * left nozzles, as well as the global coordinate of srigid. This enumeration
 * keeps track of whether the z offset to the xy plane we detected was correct
 * or not
 */
public enum ZMarkerStatus {
	// The marker was found on the left side
	LEFT,
	// The marker was found on the right side
	RIGHT,
	// It was possible to detect it, however we couldn't figure out what one it
	// was
	// this might indicate there is something above the xy plane
	// and we should fix it.
	UNKNOWN,
	// There was nothing to detect. This likely means that our prior calculation
	// for the Z offset to the xy plane was way off
	// Or the cartridge is just totally off. Most likely this path should be
	// nulled out if we have AA, though if the offset is still high
	// We might want to give up.
	NOTFOUND,
	// The detection failed 100%. We were not able to find anything on these
	// lines. Actual behavior for this can be unclear.
	FAILURE,
	// This was actually above the xy plane. In other words, we can run this
	// lower then we are running
	// or the picture is bad, it still shouldn't turn in a failure like the
	// NOTFOUND.
	XY
}
