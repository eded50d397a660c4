/*
 * Narrows the account list's core filter when the list is limited to a single use-organization. It
 * runs only when the feature switch is on and the list is not marked custom. The organization is
 * found in one of two ways: through AccountQueryOptimizer's whole-condition pattern, or, when that
 * fails, by pulling fuseorgid values out of filter properties through QFilterBuilder. The account
 * ids usable by that organization come from AccountCacheHelper, and bd_accountview is queried for
 * them in batches together with the remaining filters. All list filters are then replaced by a
 * single id-in filter.
 */
package kd.bos.ext.fi.bd.account;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.bd.account.cache.AccountCacheHelper;
import kd.bos.ext.fi.bd.account.utils.QFilterBuilder;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 科目基础资料的控制器，单个使用组织时把列表过滤条件替换为按id查询的条件
 */
public class AccountviewController extends AbstractBasedataController {
    private static final Log log = LogFactory.getLog(AccountviewController.class);
    public static final String BD_APP_ID = "P9H6JC5EVP1";
    public static final String BATCH_PROCESS_SIZE = "fi.bd.util.batchprocessutil.size";
    public static final String FI_CLOUD_ID = "83bfebc8000002ac";
    /**
     * Group 1 captures the digits after "fuseorgid =" in a filter property.
     */
    private static Pattern pattern = Pattern.compile("\\s*fuseorgid\\s*=\\s*(\\d*)\\s*");

    private static final String KEY_PERSONALIZED_CONTROLLER_ENABLE = "fi.bd.account.personalized.controller.enable";

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {
        super.buildBaseDataCoreFilter(e);
        // 功能开关，未开启时不处理
        if(!FiBillParamUtil.getBooleanValue(FI_CLOUD_ID, BD_APP_ID, KEY_PERSONALIZED_CONTROLLER_ENABLE,null)){
            return;
        }
        ListShowParameter parameter = e.getListShowParameter();
        Boolean isCustom = (Boolean) parameter.getCustomParam("isCustom");
        // Only an explicit true skips the work; a null or false isCustom continues.
        if(isCustom != null && true == isCustom){
            return;
        }
        List<QFilter> qFilters = e.getListShowParameter().getListFilterParameter().getQFilters();
        List<QFilter> useRangeFilters = new ArrayList<>(10);
        // 0 means no organization was found, and in that case the list filters are left as super
        // built them.
        long orgId = 0L;
        AccountQueryOptimizer accountQueryOptimizer = new AccountQueryOptimizer(qFilters);
        accountQueryOptimizer.check();
        if(accountQueryOptimizer.isMatched()){
            // 匹配上才想法子优化，没有匹配上的，走普通sql
            String orgIdStr = accountQueryOptimizer.getOrgIdStr();
            log.info("=====AccountviewController_AccListDataProvier_orgIdStr:{}=====", orgIdStr);
            orgId = Long.parseLong( orgIdStr );
            // The other filters are kept so the per-batch id queries still apply them.
            useRangeFilters.addAll(accountQueryOptimizer.getOtherQFilters());
        }else{
            List<Long> orgIds = new ArrayList<>(10);
            QFilterBuilder qFilterBuilder = QFilterBuilder.modifyFilters(qFilters, true,
                    qf -> {
                        // 正则匹配
                        Matcher matcher = pattern.matcher(qf.getProperty());
                        // Filters without a fuseorgid term are returned unchanged. A matching
                        // filter yields its organization id and is returned as null.
                        if(!matcher.find()){
                            return qf;
                        }
                        String orgIdStr = matcher.group(1);
                        if(StringUtils.isNotEmpty(orgIdStr)){
                            orgIds.add(Long.valueOf(orgIdStr));
                        }
                        return null;
                    },
                    new QFilterBuilder.RegexFilterNameMatcher("inner\\s*join\\s*T_BD_Account_U.*"));
            // 多个组织 直接不优化，单个组织才优化
            if(orgIds.size() > 1){
                return;
            }
            if(orgIds.size() == 1){
                orgId = orgIds.get(0);
                // The filters from the builder act as the remaining conditions for the id queries.
                useRangeFilters.addAll(qFilterBuilder.getFilters());
            }
        }
        if(orgId != 0L) {
            // 取该组织可使用的科目id
            Set<Long> useRangeDataIds = AccountCacheHelper.getAccountIdsByOrgId(orgId);
            // Ids are sent 1999 per query. For example, 4500 usable ids give batches of 1999, 1999
            // and 502, and the three result sets are unioned.
            DataSet dataSet = batchQueryDataSet(1999, useRangeDataIds,
                    batchAccIds -> {
                        // A fresh copy is made for each batch so the id filters from earlier
                        // batches do not build up.
                        List<QFilter> accountFilters =new ArrayList<>(useRangeFilters) ;
                        accountFilters.add(new QFilter("id", "in", batchAccIds));
                        ORM orm = ORM.create();
                        return orm.queryDataSet("AccountTreeList#idFilterDataSetSplit", "bd_accountview",
                                "id", accountFilters.toArray(new QFilter[accountFilters.size()]));
                    });
            Set<Long> ids = new LinkedHashSet(8);
            List<Long> queryIds = new ArrayList(1000);
            for(Row row : dataSet){
                Long id = row.getLong("id");
                // The union can return the same id more than once. The LinkedHashSet drops the
                // repeats and keeps the order in which ids were first seen.
                if(!ids.add(id)) continue;
                queryIds.add(id);
            }
            // The DataSet is closed only after every row has been read into queryIds.
            dataSet.close();
            // 这里用查询获得的数据生成一个新的filter，用于替换原有的filter
            QFilter idFilter = new QFilter("id", "in", queryIds);
                // 最后添加定制完的filter信息
                e.getListShowParameter().getListFilterParameter().getQFilters().clear();
                // After clear, the list holds only the id filter, so the earlier conditions now
                // act only through the ids that were found.
                e.getListShowParameter().getListFilterParameter().getQFilters().add(idFilter);
        }
    }

    /**
     * 分批查询数据集，并通过union合并
     * @param batchSize 批量大小
     * @param dataSetFunction 每批的查询函数
     */
    protected static  <T>  DataSet batchQueryDataSet( int batchSize,
                                                    Collection<T> batchCollection,
                                                    Function<Collection<T>, DataSet> dataSetFunction){
        // Null batch results are dropped. When nothing is left, including when the collection is
        // empty, the function is called once with an empty list and its result is returned.
        List<DataSet> dataSetList = AccountviewController.batchProcess(batchSize, batchCollection, dataSetFunction);
        dataSetList = dataSetList.stream().filter(Objects::nonNull).collect(Collectors.toList());
        DataSet result = null;
        if(dataSetList.isEmpty()){
            return   dataSetFunction.apply(Collections.emptyList());
        }
        for(DataSet dataSet : dataSetList){
            // The first DataSet starts the result, and each later one is unioned onto it in batch
            // order.
            result = Objects.isNull(result) ? dataSet : result.union(dataSet);
        }
        return result;
    }

    /**
     * Splits the iterable into consecutive chunks of batchSize and collects the non-null results
     * in order. For example, five items with size 2 lead to calls with [a, b], [c, d] and [e]. A
     * batchSize of zero or less is replaced by the configured size.
     */
    public static <T,R> List<R> batchProcess(int batchSize,
                                           Iterable<T> batchCollection,
                                           Function<Collection<T>,R> function){
        Objects.requireNonNull(batchCollection);
        Objects.requireNonNull(function);
        if(batchSize <= 0){
            batchSize = FiBillParamUtil.getIntegerValue(FI_CLOUD_ID, BD_APP_ID, BATCH_PROCESS_SIZE, null);
        }
        List<T> batchList = new ArrayList<>(8);
        List<R> resultList = new ArrayList<>(1);
        for (T data : batchCollection){
            batchList.add(data);
            if(batchList.size() == batchSize){
                R result = function.apply(batchList);
                if(Objects.nonNull(result)){
                    resultList.add(result);
                }
                // The same list object is passed to every call and cleared afterwards, so its
                // contents are only valid during the call.
                batchList.clear();
            }
        }
        // This flushes the last partial chunk. It is skipped when the item count is an exact
        // multiple of batchSize or when the iterable is empty.
        if(!batchList.isEmpty()){
            R result = function.apply(batchList);
            if(Objects.nonNull(result)){
                resultList.add(result);
            }
        }
        return resultList;
    }

}
