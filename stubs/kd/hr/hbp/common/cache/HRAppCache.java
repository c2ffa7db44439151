// Stand-in for the host platform: one in-memory cache per app.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCache {

    private static final Map<String, HRAppCacheImpl> CACHES = new ConcurrentHashMap<>();

    public static HRAppCacheImpl get(String app) {
        return CACHES.computeIfAbsent(app, key -> new HRAppCacheImpl());
    }
}
