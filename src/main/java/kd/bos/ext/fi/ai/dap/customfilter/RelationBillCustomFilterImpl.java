/*
 * Supplies an audited-status bill filter for entities named with the fah_e_ prefix when a matching
 * audited extension data model exists. The lookup tries a local memory cache first, then the
 * shared app cache, and only then the database. Only positive results are stored, and they go into
 * both caches.
 */
package kd.bos.ext.fi.ai.dap.customfilter;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RelationBillCustomFilterImpl implements IRelationBillCustomFilter {
    /**
     * 过滤逻辑：表单实体编码为 fah_e_* 的单据，若 fah_ext_datamodel 中存在对应编号且已审核的扩展数据模型，
     * 则只显示单据状态为已审核的单据；判断结果缓存在本地缓存和 AppCache 中。
     */
    @Override
    public QFilter getRelationBillCustomFilter(String entityName) {
        // Rejecting the bare prefix keeps the later substring(6) from yielding an empty number.
        // The prefix test runs before lowercasing, so "FAH_E_abc" returns null.
        if (StringUtils.isEmpty(entityName) || "fah_e_".equals(entityName) || !entityName.startsWith("fah_e_")) {
            return null;
        }
        //本地缓存设置600s过期失效一次。
        entityName = entityName.toLowerCase();
        CacheConfigInfo localConfig = new CacheConfigInfo();
        localConfig.setMaxItemSize(5000);
        localConfig.setTimeout(600);
        LocalMemoryCache localcache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "ai", localConfig);
        if (localcache.get(entityName) != null) {
            return getFilter();
        }
        IAppCache cache = AppCache.get("ai");
        if (cache.get(entityName, String.class) != null) {
            return getFilter();
        }
        // Negative answers are never cached, so an entity without a model queries the database
        // again on every call.
        if (isExistExtDataModel(entityName)) {
            cache.put(entityName, "C");
            //本地缓存设置失效时间为10分钟。
            localcache.put(entityName, "C");
            return getFilter();
        }
        return null;
    }

    private QFilter getFilter() {
        return new QFilter("billstatus", "=", "C");
    }

    private boolean isExistExtDataModel(String entityName) {
        return QueryServiceHelper.exists("fah_ext_datamodel",
            new QFilter[] {
                new QFilter("number", "=", entityName.substring(6)).and(new QFilter("status", "=", "C"))
            });
    }

}
