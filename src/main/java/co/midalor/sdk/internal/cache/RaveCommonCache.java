package co.midalor.sdk.internal.cache;

import co.midalor.sdk.internal.RaveSessionMediator;

/**
 * The cache of the common (not per-user) API results. Those results land in the same local
 * database as the me cache, so this is the me cache under the name the common manager uses.
 */
public class RaveCommonCache extends RaveMeCache {

    /**
     * Adds no behaviour; all of it comes from RaveMeCache.
     */
    public RaveCommonCache(RaveSessionMediator mediator) {
        super(mediator);
    }
}
