package com.telvator.bfglib;

/**
 * Public face of the placement system; bfgPlacementsInternal holds the implementation.
 */
public abstract class bfgPlacements {

	/**
	 * Every caller gets the same instance, held by bfgPlacementsInternal.
	 */
	public static bfgPlacements sharedInstance() {
		return bfgPlacementsInternal.sSharedInstance;
	}

	/**
	 * Holds (true) or releases (false) placements; placements logged while held are deferred.
	 */
	public abstract void setSuppressPlacement(boolean suppress);

	public abstract void logPlacement(String placementName);
}
