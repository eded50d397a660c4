/*
 * A string-keyed cache built on the ORM's data-entity cache for one entity. Each key becomes an
 * equality filter on gl_entitycachekey, and the value is stored as the single element of the
 * primary-key array cached under that filter. getOrLoadSync checks the cache, then takes a lock
 * for the key and checks again before running the loader, so concurrent callers for one key in
 * this JVM load once. get, set and delete each build a new DataEntityCacheManager.
 */
package kd.bos.ext.fi.bd.account.cache;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.bd.interfaces.CacheService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ConcurrentReferenceHashMap;

/* 基于实体元数据缓存的本地缓存 */
public class EntityLocalCacheService<V> implements CacheService<String, V> {

    /**
     * Static, so locks are shared by every instance whatever its entityId; the map key is
     * CacheKeyUtil.getAcctId() followed by the cache key.
     */
    protected static final Map<String, ReentrantLock> LOCK_MAP = new ConcurrentReferenceHashMap(16);
    private static final Log logger = LogFactory.getLog(EntityLocalCacheService.class);
    private final String entityId;

    public EntityLocalCacheService(String entityId) {
        this.entityId = entityId;
    }



    @SuppressWarnings("unchecked")
	@Override
    public V get(String key) {
        QFilter qFilterKey = buildQFilterKey(key);
        DataEntityCacheManager cacheManager = this.getCacheManager();
        Object[] cacheValue = cacheManager.getCachePks(qFilterKey.toArray());
        // The value is element 0 of the array written by set; no cached array gives null.
        return cacheValue == null ? null : (V) cacheValue[0];
    }

    @Override
    public void set(String key, V value, int ttl) {
        QFilter qFilterKey = buildQFilterKey(key);
        DataEntityCacheManager cacheManager = this.getCacheManager();
        cacheManager.putCachePks(qFilterKey.toArray(), new Object[]{value});
    }

    @Override
    public void delete(String key) {
        DataEntityCacheManager cacheManager = this.getCacheManager();
        cacheManager.removeByFilterDt();
    }

    @Override
    public boolean exists(String key) {
        // A cached null reads the same as a missing entry.
        return this.get(key) != null;
    }

    @Override
    public V getOrLoadSync(String key, Supplier<V> loader, int timeOutSeconds) {

        // 先尝试从缓存中获取数据
        V result = this.get(key);

        if (result == null) {
        	ReentrantLock reentrantLock = LOCK_MAP.computeIfAbsent(CacheKeyUtil.getAcctId() + key, k -> new ReentrantLock());
        
            boolean locked = false;
            try {
                // Waits at most 10 seconds; on timeout the caller gets the service-busy error
                // rather than the value.
                locked = reentrantLock.tryLock(10, TimeUnit.SECONDS);
                if (!locked) {
                    logger.error("Lock acquisition timed out after 10 seconds.");
                    throw new KDBizException(new ErrorCode("service-busy", ResManager.loadKDString("很抱歉，系统繁忙，请稍后重试。", "ErrorCodeConfig_2", "", new Object[0])));
                }

                // Checked again under the lock because another thread may have loaded the value
                // while this one waited, which keeps the loader from running twice.
                result = this.get(key);
                if (result == null) {
                    result = loader.get();
                    // If the loader returns null, a null element is cached, get still reports a
                    // miss, and the next call runs the loader again.
                    this.set(key, result, timeOutSeconds);
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting for the lock is reported with the same service-busy
                // error.
                throw new KDBizException(new ErrorCode("service-busy", ResManager.loadKDString("很抱歉，系统繁忙，请稍后重试。", "ErrorCodeConfig_2", "", new Object[0])));
            } finally {
                // Unlocks only when tryLock succeeded, since unlocking a ReentrantLock the thread
                // does not hold throws IllegalMonitorStateException.
                if (locked) {
                    reentrantLock.unlock();
                }
            }
        }
        return result;
    }

    /* 组装单个key的过滤条件 */
    protected QFilter buildQFilterKey(String key) {
        return QFilter.of("gl_entitycachekey = ?", new Object[]{key});
    }

    /* 返回本地缓存的表包装器 */
    protected DataEntityCacheManager getCacheManager() {
        // entityId must name an entity that EntityMetadataCache can resolve.
        return new DataEntityCacheManager(EntityMetadataCache.getDataEntityType(entityId));
    }
}
