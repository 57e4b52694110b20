// Stand-in for the host platform: the cache factory; a distributed cache region is one in-memory map per name;
// temporary files are kept in memory (TempFileCache).
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return DistributeSessionlessCache.region(region);
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
