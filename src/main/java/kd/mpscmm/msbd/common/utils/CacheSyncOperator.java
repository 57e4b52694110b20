package kd.mpscmm.msbd.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;
import kd.mpscmm.msbd.common.enums.CacheOperateEnum;

/**
 * 页面缓存队列的同步操作：同一页面同一队列的入队与出队互斥，保证缓存的原子性
 */
public class CacheSyncOperator {

    /**
     * Static, so one lock per page and queue is shared by every instance in this JVM.
     */
    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>(16);

    private final IPageCache pageCache;

    private final String queueKey;

    public CacheSyncOperator(IPageCache pageCache, String queueKey) {
        this.pageCache = pageCache;
        this.queueKey = queueKey;
    }

    /**
     * SPUSH 入队一个值（null 不入队），返回 null；SPOP_ALL 取出并清空队列，返回队列内容的 JSON 数组，队列为空时返回 null
     */
    public String doOperate(CacheOperateEnum operate, String value) {
        // E.g. page id "p1" and queue "q" give lock key "p1_q".
        String lockKey = pageCache.getPageId() + "_" + queueKey;
        while (true) {
            Object lock = LOCKS.computeIfAbsent(lockKey, k -> new Object());
            synchronized (lock) {
                // The lock is dropped from the map once the queue is drained, so a thread that
                // waited on a dropped lock starts over with the current one.
                if (LOCKS.get(lockKey) != lock) {
                    continue;
                }
                String queueStr = pageCache.get(queueKey);
                // The queue is kept in the page cache as a JSON array of strings.
                List<String> queue = queueStr == null ? new ArrayList<>(16) : JSON.parseArray(queueStr, String.class);
                if (operate == CacheOperateEnum.SPUSH) {
                    if (value != null) {
                        queue.add(value);
                        pageCache.put(queueKey, JSON.toJSONString(queue));
                    }
                    return null;
                }
                // SPOP_ALL removes the cache entry and the lock even when the queue is empty.
                pageCache.remove(queueKey);
                LOCKS.remove(lockKey);
                return queue.isEmpty() ? null : JSON.toJSONString(queue);
            }
        }
    }
}
