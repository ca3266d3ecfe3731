package com.telvator.bfglib.bfgInterstitials.params;

/**
 * Base of the scenario params that validate themselves after parsing.
 */
public abstract class bfgParam {
    /**
     * Returns true when the fields this param needs were present after parsing.
     */
    public abstract boolean conformsToRequirements();
}
