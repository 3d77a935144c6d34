package controllers;

import play.cache.SyncCacheApi;

/**
 * The application's synchronous cache, handed over by setup when the application starts, for code
 * that is not injected.
 */
public final class BLSyncCache {

    public static SyncCacheApi SYNC_CACHE;

    private BLSyncCache() {
    }
}
