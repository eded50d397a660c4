/*
 * Collects the account IDs an organisation can use: those from t_bd_account_u where it is the
 * using organisation, plus those t_bd_account returns for the shared-account filter. Each
 * organisation's result is memoised in one map held in an EntityLocalCacheService for the
 * bd_accountview entity. On a miss, the two queries run on the gl route and their union is stored
 * under the organisation id.
 */
package kd.bos.ext.fi.bd.account.cache;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class AccountCacheHelper {

    private static final int CAPACITY = 20;

    /**
     * 获取当前组织下的所有科目ID
     */
    public static synchronized Set<Long> getAccountIdsByOrgId(long orgId) {
        // The method is synchronized on the class, so the containsKey, get and put calls on the
        // shared map run for one caller at a time.
        EntityLocalCacheService<LRULinkedHashMap<Long, Set<Long>>> cacheService = new EntityLocalCacheService<>("bd_accountview");
        String accountLocalCacheKey = "AccountCacheHelper_getAccountLocalCacheKey_account";
        // Every organisation uses the same cache key, so one map is shared by all of them. It is
        // built with CAPACITY = 20, and 1 * 3600 = 3600 seconds is passed as the timeout.
        LRULinkedHashMap<Long, Set<Long>> cacheMap = cacheService.getOrLoadSync(accountLocalCacheKey, () -> new LRULinkedHashMap<>(CAPACITY), 1 * 3600);
        if (cacheMap.containsKey(orgId)) {
            // A cache hit returns a copy, so the caller's changes do not reach the cached set.
            return new HashSet<>(cacheMap.get(orgId));
        }
        Set<Long> accountIds = new HashSet<>(8);
        accountIds.addAll(queryAccountDataId(orgId));// 查询组织使用科目
        // The shared-account query does not depend on orgId, so each organisation's miss runs it
        // again and stores the same IDs in that organisation's entry.
        accountIds.addAll(queryShareAccountId());// 查询共享科目
        cacheMap.put(orgId, accountIds);
        return accountIds;
    }

    /**
     * 查询组织使用的科目ID
     */
    protected static Set<Long> queryAccountDataId(long orgId) {
        Set<Long> accountIds = new HashSet<>(8);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // orgId is bound as a parameter of the SqlBuilder, not joined into the SQL text.
        sqlBuilder.append( "select fdataid from t_bd_account_u where fuseorgid = ? ", new Object[] { orgId });
        DataSet accountDataSet = DB.queryDataSet(
                AccountCacheHelper.class.getName() + "_" + "queryAccountDataId", DBRoute.of("gl"), sqlBuilder);
        for (Row row : accountDataSet) {
            accountIds.add(row.getLong("fdataid"));
        }
        return accountIds;
    }

    /**
     * 查询需要共享组织的科目ID
     */
    protected static Set<Long> queryShareAccountId() {
        Set<Long> accountIds = new HashSet<>(8);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append( "select fid from t_bd_account where fctrlstrategy = '5' AND fstatus = 'C'", new Object[0] );
        DataSet accountDataSet = DB.queryDataSet(
                AccountCacheHelper.class.getName() + "_" + "queryShareAccountId", DBRoute.of("gl"), sqlBuilder);
        for (Row row : accountDataSet) {
            accountIds.add(row.getLong("fid"));
        }
        return accountIds;
    }
}
