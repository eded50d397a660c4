/*
 * Resolves a counterparty name, and for bank transaction details also the counterparty bank
 * account, to one customer, supplier, organization or user, returned as a BaseDataBean.
 * matchByName tries customers, then suppliers, then organizations, then users, and caches whatever
 * it ends with, including an empty bean when nothing matched. Account-based lookups run only when
 * the entity is bei_transdetail_cas, the detail row was loaded and isEnableNoMatchAcc returns
 * true; otherwise, and in several fall-through cases, matching is by name. The isFunc flag lets
 * expression-function callers accept the first of several hits where ordinary matching insists on
 * exactly one. matchIsCustomerOrSupplier is the expression entry point: it loads the active row
 * and reuses the customer/supplier path.
 */
package kd.bos.ext.fi.func;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.ext.fi.botp.helper.CasHelper;
import kd.bos.ext.fi.plugin.ArApConvert.util.EmptyUtils;
import kd.bos.ext.fi.util.MatchingHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Holds no instance state, only static constants; every lookup goes through the platform's
 * cache-backed query helpers.
 */
public class BasedataMatcher {

    /**
     * 日志工具类
     * */
    private static final Log LOGGER = LogFactory.getLog(BasedataMatcher.class);

    /**
     * 基础字段
     * */
    private static final String BASE_SELECTOR = "id";

    /**
     * 银企互联明细字段
     * */
    private static final String DETAIL_SELECTOR = "company.id,oppunit,oppbanknumber";

    /**
     * 银企互联明细
     * */
    private static final String BEI_TRANS_DETAIL_CAS = "bei_transdetail_cas";

    /**
     * 空白正则
     * */
    private static final String EMPTY_REGEX = "\\s+";

    /**
     * 符号正则
     * */
    private static final String SYMBOL_REGEX = "[^\\p{L}\\p{N}\\u4e00-\\u9fff]";

    /**
     * 匹配规则：依次匹配客户、供应商、业务单元（组织）、用户，匹配结果写入缓存
     * @param orgId 组织ID
     * @param matchingText 匹配文本
     * @param entity 实体
     * @param pk 主键
     * @return 匹配结果，未匹配时返回空的BaseDataBean
     * */
    public BaseDataBean matchByName(Long orgId,String matchingText,String entity,Object pk){
        LOGGER.info("matchByName:orgId:{},matchingText:{},entity:{},pk:{}", orgId,matchingText,entity,pk);
        // Order matters: customers are tried before suppliers and the first hit wins; the same
        // array is passed to dealBosOrg to look for an internal customer or supplier of a matched
        // organization.
        String[] oppTypeArry = {"bd_customer", "bd_supplier"};
        DynamicObject detail = null;
        // The detail row is loaded only for bank transaction details with a pk; otherwise it stays
        // null, and every account-based branch below is skipped because each checks that detail is
        // not empty.
        if (BEI_TRANS_DETAIL_CAS.equals(entity) && pk != null){
            QFilter detailFilter = new QFilter(BASE_SELECTOR,"=",pk);
            detail = QueryServiceHelper.queryOne(BEI_TRANS_DETAIL_CAS, DETAIL_SELECTOR, detailFilter.toArray());
        }
        // The key is built from the detail, text, entity and orgId; any non-null bean found under
        // it is returned as is, without running the lookups.
        String cacheKey = MatchingHelper.getMatchingRedisKey(detail, matchingText, entity, orgId);
        BaseDataBean cacheBean = MatchingHelper.getMatchDataFromCache(cacheKey);
        if (cacheBean != null){
            return cacheBean;
        }
        // isFunc is false here, so a customer or supplier counts only when the match is unique.
        for (String oppType : oppTypeArry) {
            BaseDataBean baseDataBean = dealCustomerOrSupplier(oppType, detail, matchingText, entity, orgId,false);
            if (baseDataBean != null){
                MatchingHelper.putCache(cacheKey, baseDataBean);
                return baseDataBean;
            }
        }
        // Organizations are only tried after both customer and supplier lookups returned null.
        BaseDataBean orgBean = dealBosOrg(oppTypeArry, detail, matchingText, entity, orgId);
        if (orgBean != null){
            MatchingHelper.putCache(cacheKey, orgBean);
            return orgBean;
        }
       BaseDataBean userBean = dealBosUser(detail, matchingText, entity, orgId,false);
        if (userBean != null){
            MatchingHelper.putCache(cacheKey, userBean);
            return userBean;
        }
        // Reached when every lookup failed; the empty bean is cached like a real hit, and callers
        // of this method always receive a non-null object.
        BaseDataBean result =  new BaseDataBean();
        MatchingHelper.putCache(cacheKey, result);
        return result;
    }

    /**
     * 参数enable_nomatch_acc未启用时返回true，此时按对方账号进行匹配
     * */
    public static boolean isEnableNoMatchAcc(){
        // Only existence matters: the method returns true when no enabled cas_extend_config row
        // numbered enable_nomatch_acc exists; the configvalue loaded is never inspected.
        QFilter number = new QFilter("number","=","enable_nomatch_acc");
        QFilter enable = new QFilter("enable","=","1");
        // 启用不匹配账号选择客商
       DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[]{number, enable});
        return config == null;
    }

    /**
     * 获取客户
     * @param detail 明细
     * @param matchingText 匹配文本
     * @param entity 实体
     * @param orgId 组织ID
     * @param isFunc 是函数调用
     * */
    public BaseDataBean dealCustomerOrSupplier(String oppType, DynamicObject detail, String matchingText, String entity, Long orgId,boolean isFunc){
        // All three conditions must hold for the account path; the config is read on every call,
        // through the cache.
        if (StringUtils.equals(entity,BEI_TRANS_DETAIL_CAS) && CasHelper.isNotEmpty(detail)
                // 未启用参数enable_nomatch_acc时按对方账号匹配
                && isEnableNoMatchAcc()){
            // 获取明细银行账号
            String oppBankNumber = detail.getString("oppbanknumber");
            // The detail's company, not orgId, scopes the account lookup, while orgId still scopes
            // the name fallback inside matchingByOppBankNumber.
            long companyId = detail.getLong("company.id");
           return matchingByOppBankNumber(oppType,companyId, oppBankNumber, matchingText, orgId, isFunc);
        }
       // Non-transaction entities, a missing detail, or the config row being present all lead
       // straight to name matching.
       return matchingNameIncludeClean(matchingText, oppType, orgId, isFunc);
    }
    /**
     * 处理从botp中拉取的客商ID
     *
     * @param oppType 客商类型
     * @param oppBankNumber 对方账号
     * @param matchingText 对方户名
     * @param companyId 公司ID
     * @return 具体业务ID
     */
    public BaseDataBean dealBotpCustomerOrSupplier(String oppType, String oppBankNumber, String matchingText, Long companyId) {
        // Here companyId serves both as the account-lookup scope and as the org for the name
        // fallback.
        if (CasHelper.isNotEmpty(oppBankNumber) && isEnableNoMatchAcc()){
            return matchingByOppBankNumber(oppType, companyId, oppBankNumber, matchingText,companyId, false);
        }
        return matchingNameIncludeClean(matchingText, oppType, companyId, false);
    }

    /**
     * 根据对方账号和对方户名查询唯一客商
     * @param oppType 客商类型
     * @param companyId 公司ID
     * @param oppBankNumber 对方账号
     * @param matchingText 对方户名
     * @param orgId 组织ID
     * @param isFunc 是函数
     * */
    private BaseDataBean matchingByOppBankNumber(String oppType, long companyId, String oppBankNumber, String matchingText, Long orgId, boolean isFunc) {
        // Only enabled records with status C are candidates, both for the account query and the
        // later name fallback.
        QFilter baseFilter = new QFilter("enable","=","1");
        baseFilter.and("status","=","C");
        // 银行账号
        if (CasHelper.isNotEmpty(oppBankNumber)){
            // 根据明细银行账号到客商按照银行账号和启用状态进行查询
            Map<Object, DynamicObject> customerOrSupplierMap = BaseDataServiceHelper.queryBaseDataFromCache(oppType,  companyId, new QFilter("entry_bank.bankaccount", "=", oppBankNumber).and(baseFilter), "id,name,entry_bank.accountname,entry_bank.bankaccount");
            // Map iteration order decides which record counts as "first" when isFunc accepts
            // several hits.
            List<DynamicObject> customerOrSupplier = customerOrSupplierMap.values().stream().collect(Collectors.toList());
            // 唯一匹配，或函数调用时取第一个
            if (CasHelper.isNotEmpty(customerOrSupplier) && (customerOrSupplier.size() == 1 || (customerOrSupplier.size() > 1 && isFunc))){
                // Example: two suppliers sharing one account return the first when isFunc is true;
                // with isFunc false they go on to the account-name checks below.
                return new BaseDataBean(oppType,customerOrSupplier.get(0).get(BASE_SELECTOR));
            }
            // 银行账号匹配到多条数据时继续使用户名匹配
            if (CasHelper.isNotEmpty(customerOrSupplier) && customerOrSupplier.size() > 1){
                // With several account hits and no account name to narrow them, the method returns
                // null rather than falling back to a name search.
                if (CasHelper.isNotEmpty(matchingText)){
                    // Keeps records whose bank entry pairs this exact account with this exact
                    // account name.
                    List<DynamicObject> filterNameData = customerOrSupplier.stream().filter(e -> e.getDynamicObjectCollection("entry_bank").stream().anyMatch(b -> oppBankNumber.equals(b.getString("bankaccount")) && matchingText.equals(b.getString("accountname")))).collect(Collectors.toList());
                    if (CasHelper.isNotEmpty(filterNameData) && filterNameData.size() == 1){
                        return new BaseDataBean(oppType,filterNameData.get(0).get(BASE_SELECTOR));
                    } else if (CasHelper.isNotEmpty(filterNameData) && filterNameData.size() > 1){
                        // 匹配上多条数据时按客商名称再匹配
                      return   matchCustomerSupplierName(oppType, matchingText, filterNameData);
                    } else {
                        // Strips whitespace, then every character that is not a letter, digit or
                        // CJK ideograph; e.g. "ABC Co., Ltd." becomes "ABCCoLtd", compared below
                        // ignoring case.
                        String cleanedString = matchingText.replaceAll(EMPTY_REGEX, "").replaceAll(SYMBOL_REGEX, "");
                        LOGGER.info("kd.bos.ext.fi.func.BasedataMatcher#cleanedString:{}",cleanedString);
                        // Entries with a null account name are skipped before cleaning, so they
                        // cannot match.
                        List<DynamicObject> nameMatchList = customerOrSupplier.stream().filter(e -> e.getDynamicObjectCollection("entry_bank").stream().anyMatch(b -> oppBankNumber.equals(b.getString("bankaccount")) && b.getString("accountname") != null &&
                                cleanedString.equalsIgnoreCase(b.getString("accountname").replaceAll(EMPTY_REGEX, "")
                                        .replaceAll(SYMBOL_REGEX, "")))).collect(Collectors.toList());
                        // One cleaned account-name hit is accepted directly; several are narrowed
                        // by record name.
                        if (CasHelper.isNotEmpty(nameMatchList) && nameMatchList.size() == 1){
                            return new BaseDataBean(oppType,nameMatchList.get(0).get(BASE_SELECTOR));
                        } else if (CasHelper.isNotEmpty(nameMatchList) && nameMatchList.size() > 1 ){
                            return matchCustomerSupplierName(oppType, matchingText, nameMatchList);
                        } else {
                            // No account-name hit at all: the record names of every account match
                            // are compared against the text instead.
                            return  matchCustomerSupplierName(oppType, matchingText, customerOrSupplier);
                        }
                    }
                } else {
                    // 如果银行账号数量大于1且户名未填写直接返回null
                    return null;
                }
            }
        }
          // Reached when the account is empty or no record carries it; several account hits never
          // get here.
          return matchingNameIncludeClean(matchingText, oppType, orgId, isFunc);
    }

    /**
     * 根据名称查询客户或供应商
     * @param matchingText 匹配名称
     * @param oppType 客商类型
     * @param orgId 组织ID
     * @param isFunc 是函数
     * @return 业务数据
     */
    private BaseDataBean matchingNameIncludeClean(String matchingText, String oppType, Long orgId, boolean isFunc) {
        // Same enabled-and-status-C rule as the account path.
        QFilter baseFilter = new QFilter("enable","=","1");
        baseFilter.and("status","=","C");
        //判断匹配文本是否为空
        if (CasHelper.isNotEmpty(matchingText)){
            //根据名称获取到客商
            Map<Object, DynamicObject> customerOrSupplierMap = BaseDataServiceHelper.queryBaseDataFromCache(oppType,  orgId, new QFilter("name", "=", matchingText).and(baseFilter), BASE_SELECTOR);
            // Exact name matches within orgId's visible data; several hits without isFunc skip the
            // cleaning step below and end as null.
            List<DynamicObject> customerOrSupplier = customerOrSupplierMap.values().stream().collect(Collectors.toList());
            //判断是否有且仅有一条数据
            if (customerOrSupplier!= null && !customerOrSupplier.isEmpty() && (customerOrSupplier.size() == 1 || isFunc)){
                return new BaseDataBean(oppType,customerOrSupplier.get(0).get(BASE_SELECTOR));
            } else if (CasHelper.isEmpty(customerOrSupplier)){
                // 为空时使用参数fi.cas.clean.name进行清理名称空格再对比
                QFilter qFilter = new QFilter("number","=","fi.cas.clean.name");
                qFilter.and("enable", "=", "1");
                qFilter.and("configvalue","=","true");
                // Cleaned comparison is switched on only by an enabled fi.cas.clean.name row whose
                // configvalue is the string "true".
                DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config","id", qFilter.toArray());
                if (config != null){
                    String cleanedString = matchingText.replaceAll(EMPTY_REGEX, "").replaceAll(SYMBOL_REGEX, "");
                    LOGGER.info("config#kd.bos.ext.fi.func.BasedataMatcher#cleanedString:{}",cleanedString);
                    // Loads every enabled, status C record of the type visible to orgId and
                    // filters names in memory, since cleaned names cannot be matched by a query
                    // filter.
                    Map<Object, DynamicObject> oppTypeMap = BaseDataServiceHelper.queryBaseDataFromCache(oppType, orgId, baseFilter, "id,name");
                    if (oppTypeMap != null && oppTypeMap.size() > 0){
                        List<DynamicObject> nameMatchList = oppTypeMap.values().stream().filter(s -> CasHelper.isNotEmpty(s.getString("name")) && cleanedString.equalsIgnoreCase(s.getString("name").replaceAll(EMPTY_REGEX, "").replaceAll(SYMBOL_REGEX, ""))).collect(Collectors.toList());
                        // Same acceptance rule as above: one hit, or the first of several when
                        // isFunc is set.
                        if (CasHelper.isNotEmpty(nameMatchList) && (nameMatchList.size() == 1 || (nameMatchList.size() > 1 && isFunc))){
                            return new BaseDataBean(oppType,nameMatchList.get(0).get(BASE_SELECTOR));
                        } else {
                            return null;
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * 获取业务单位
     * @param entity 实体
     * @param matchingText 匹配文本
     * @param detail 明细
     * @param oppTypeArry 客商类型
     * @param orgId 组织ID
     */
    public BaseDataBean dealBosOrg(String[] oppTypeArry, DynamicObject detail, String matchingText, String entity, Long orgId) {
        // The org itself is filtered only on enable; queryInnerCustomerOrSupplier adds the status
        // C condition for customers and suppliers.
        QFilter baseFilter = new QFilter("enable","=","1");
        if (StringUtils.equals(entity,BEI_TRANS_DETAIL_CAS) && CasHelper.isNotEmpty(detail)
                // 是否按不匹配账号处理
                && isEnableNoMatchAcc()){
            // 1.明细行银行账号存在时
            String oppBankNumber = detail.getString("oppbanknumber");
            // No account on the detail skips to name matching below.
            if (CasHelper.isNotEmpty(oppBankNumber)) {
                // 2.根据明细银行账号唯一判断公司（银行账号数量大于1直接返回null）
                QFilter accFilter = new QFilter("bankaccountnumber", "=", oppBankNumber);
                 // Accounts are looked up by number alone, across companies; one hit continues,
                 // several return null, none falls through to name matching.
                 Map<Object, DynamicObject> acctMap = BusinessDataServiceHelper.loadFromCache("bd_accountbanks",  "id,company.id", accFilter.toArray());
                List<DynamicObject> accountBanks  = acctMap.values().stream().collect(Collectors.toList());
                // 2.1 银行账号有且仅有一条数据
                if (EmptyUtils.isNotEmpty(accountBanks) && accountBanks.size() == 1) {
                    // 匹配账号
                    DynamicObject accountBank = accountBanks.get(0);
                    // 获取银行账户的使用组织
                    Set<Long> orgIds = getUserAuthorityOrgs(accountBank.getLong(BASE_SELECTOR));
                    // 使用组织数量必须为1
                    if (orgIds.size() == 1){
                        // 获取公司
                        Long companyId = accountBank.getLong("company.id");
                        // The account's owning company becomes the candidate organization, but
                        // only when the account has exactly one usage organization.
                        QFilter orgFilter = new QFilter(BASE_SELECTOR, "=",companyId );
                        orgFilter.and(baseFilter);
                        // The company must exist as an enabled bos_org record, else null is
                        // returned without trying names.
                        DynamicObject org  = BusinessDataServiceHelper.loadSingleFromCache("bos_org", BASE_SELECTOR, orgFilter.toArray());
                        // 3.组织存在时，优先返回内部公司为该公司的客户或供应商
                        if (EmptyUtils.isNotEmpty(org)) {
                           // An internal customer or supplier for that company is preferred over
                           // the bare organization.
                           BaseDataBean innerOpp = queryInnerCustomerOrSupplier(oppTypeArry, orgId, baseFilter, companyId);
                           if (innerOpp != null) return innerOpp;
                           // 4.不存在内部客户或供应商时,返回业务单位本身
                           return new BaseDataBean("bos_org",companyId);
                       }else {
                           return null;
                        }
                    }else {
                        return null;
                    }
                }else if (EmptyUtils.isNotEmpty(accountBanks) && accountBanks.size() > 1) {
                    // An account shared by several account records is treated as ambiguous.
                    return null;
                }
            }
        }
        // 根据单据字段按名称匹配组织
        if (CasHelper.isNotEmpty(matchingText)){
           // Organization names are matched exactly and must be unique; isFunc has no effect on
           // organizations.
           Map<Object, DynamicObject> orgInfoMap = BaseDataServiceHelper.queryBaseDataFromCache("bos_org",  orgId, new QFilter("name", "=", matchingText).and(baseFilter), BASE_SELECTOR);
            List<DynamicObject> orgInfo = orgInfoMap.values().stream().collect(Collectors.toList());
            if (CasHelper.isNotEmpty(orgInfo) && orgInfo.size() == 1){
                // As in the account branch, an internal customer or supplier of the matched
                // organization takes priority.
                BaseDataBean innerOpp = queryInnerCustomerOrSupplier(oppTypeArry, orgId, baseFilter, orgInfo.get(0).getLong(BASE_SELECTOR));
                if (innerOpp != null) return innerOpp;
                // 不存在内部客户或供应商时,返回业务单位本身
                return new BaseDataBean("bos_org",orgInfo.get(0).get(BASE_SELECTOR));
            }
        }
        return null;
    }

    /**
     * Walks the types in array order looking for records whose internal_company is the given org;
     * the first type with exactly one hit wins, and several hits in a type move on to the next
     * type.
     */
    private static BaseDataBean queryInnerCustomerOrSupplier(String[] oppTypeArry, Long orgId, QFilter baseFilter, Long innerCompId) {
        if (oppTypeArry != null){
            for (String oppType : oppTypeArry) {
                QFilter qFilter = new QFilter("internal_company", "=", innerCompId);
                qFilter.and("status", "=", "C");
                qFilter.and(baseFilter);
                Map<Object, DynamicObject> customerOrSupplierMap = BaseDataServiceHelper.queryBaseDataFromCache(oppType, orgId, qFilter, BASE_SELECTOR);
                List<DynamicObject> customerOrSupplier = customerOrSupplierMap.values().stream().collect(Collectors.toList());
                // Zero or several matches in every type give null, so the caller returns the
                // organization itself.
                if (customerOrSupplier != null && customerOrSupplier.size() == 1){
                    return new BaseDataBean(oppType,customerOrSupplier.get(0).get(BASE_SELECTOR));
                }
            }
        }
        return null;
    }

    /**
     * 获取用户
     * @param detail 明细
     * @param matchingText 匹配文本
     * @param entity 实体
     * @param orgId 组织ID
     * @param isFunc 是调用函数 用于函数返回的结果
     */
    public BaseDataBean dealBosUser(DynamicObject detail, String matchingText, String entity, Long orgId, boolean isFunc){
        // Same three conditions as dealCustomerOrSupplier gate the payee lookup.
        if (StringUtils.equals(entity,BEI_TRANS_DETAIL_CAS) && CasHelper.isNotEmpty(detail)
                // 未启用参数enable_nomatch_acc时按对方账号匹配
                && isEnableNoMatchAcc()){
            // 获取明细银行账号
            String oppBankNumber = detail.getString("oppbanknumber");
            if (CasHelper.isNotEmpty(oppBankNumber)){
                // 按收款人账号查询员工收款人
                QFilter payeerFilter = new QFilter("isemployee", "=", "1");
                payeerFilter.and("enable", "=", "1");
                payeerFilter.and("payeraccount", "=", oppBankNumber);
                // Candidates are enabled employee payees whose payer account equals the detail's
                // account.
                Map<Object, DynamicObject> payeerMap = BusinessDataServiceHelper.loadFromCache("er_payeer",  "id,payer,payeraccountname", payeerFilter.toArray());
                if (payeerMap != null && !payeerMap.isEmpty()){
                    // 根据明细行的银行账号筛选到数量大于1时并且不是调用的函数(函数是取第一条)，根据完整匹配收款人账号名称
                    if (payeerMap.size() == 1 || isFunc){
                        DynamicObject payeer = payeerMap.values().iterator().next();
                        if (EmptyUtils.isNotEmpty(payeer)) {
                            // The result carries the payer user's id, not the payee record's id.
                            return new BaseDataBean("bos_user",payeer.getDynamicObject("payer").get(BASE_SELECTOR));
                        }
                    } else if (CasHelper.isNotEmpty(matchingText)){
                        // 按收款人账号名称精确匹配，人员唯一时返回
                        Set<Long> payeeIds = payeerMap.values().stream().filter(s -> matchingText.equals(s.getString("payeraccountname")))
                                .map(s -> {
                                    DynamicObject payer = s.getDynamicObject("payer");
                                    return payer.getLong(BASE_SELECTOR);
                                }).collect(Collectors.toSet());
                        // Collecting into a set collapses several payee rows of the same user,
                        // e.g. two payee records of one employee with the same account name still
                        // count as one user.
                        if (payeeIds.size() == 1){
                            return new BaseDataBean("bos_user",payeeIds.iterator().next());
                        }
                    }
                }
            }
        }
        // 单据字段按名称匹配用户
        if (CasHelper.isNotEmpty(matchingText)){
           QFilter baseFilter = new QFilter("enable","=","1");
            // Reached when no payee decided the result, including several payees with no matching
            // account name; users are matched by exact name within orgId.
            Map<Object, DynamicObject> userMap = BaseDataServiceHelper.queryBaseDataFromCache("bos_user",  orgId, new QFilter("name", "=", matchingText).and(baseFilter), BASE_SELECTOR);
            if (CasHelper.isNotEmpty(userMap)){
                List<DynamicObject> user = userMap.values().stream().collect(Collectors.toList());
                // Unique name, or the first of several when isFunc is set.
                if (user.size() == 1 || (user.size() > 1 && isFunc)){
                    return new BaseDataBean("bos_user",user.get(0).get(BASE_SELECTOR));
                }
            }
        }
        return null;
    }

    /**
     * 查询银行账户的使用组织ID
     */
    @SuppressWarnings("unchecked")
    private static Set<Long> getUserAuthorityOrgs(Long accountBankId) {
        // Reads the usage organizations of one account record directly from its usage table, with
        // the id bound as a parameter.
        final  String sql = "select fuseorgid from t_bd_accountbanks_u where fdataid= ?";
        // The database route comes from the bd_accountbanks entity metadata so the query runs
        // against the database holding that table.
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType("bd_accountbanks");
        ResultSetHandler<Set<Long>> action = rs -> {
            Set<Long> list = new HashSet<>(10);
            while (rs.next()) {
                list.add(rs.getLong("fuseorgid"));
            }
            return list;
        };
        // An account with no usage rows yields an empty set, which dealBosOrg treats the same as
        // several orgs.
        return DB.query(DBRoute.of(dt.getDBRouteKey()), sql, new Object[]{accountBankId}, action);
    }


    /**
     * 匹配是客户还是供应商条件
     * @param bosExpContext 表达式上下文
     * @param customerOrSupplier 客户或供应商
     * @return 是或否
     */
    public boolean matchIsCustomerOrSupplier(ExpressionContext bosExpContext, String customerOrSupplier) {
        String  name;
        DynamicObject detail;
        String oppunitName;
        // The expression context is assumed to be a conversion context; its active row supplies
        // the record to test.
        Object pkValue = ((CRExpressionContext) bosExpContext).getActiveRow().getPkValue();
        if (pkValue== null){
            // Without a pk the row's id field is used, and an id of 0 means there is nothing to
            // test.
            long id = ((CRExpressionContext) bosExpContext).getActiveRow().getLong(BASE_SELECTOR);
            if (id == 0){
                return false;
            }
            // The id is tried as a bank transaction detail first and, if that finds nothing, as a
            // cdm_receivablebill.
            name = BEI_TRANS_DETAIL_CAS;
            String selectProperties = DETAIL_SELECTOR;
            QFilter idQfilter = new QFilter(BASE_SELECTOR, "=", id);
            detail  = QueryServiceHelper.queryOne(name, selectProperties, new QFilter[]{idQfilter});
            // 查不到银行交易明细时按收款单查询
            if (CasHelper.isEmpty(detail)){
                name = "cdm_receivablebill";
                selectProperties = "company.id,delivername";
                detail  = QueryServiceHelper.queryOne(name, selectProperties, new QFilter[]{idQfilter});
            }
        } else {
            // With a pk, only the two entity types handled below are supported; any other gives
            // false.
            name = ((CRExpressionContext) bosExpContext).getActiveRow().getDataEntityType().getName();
            String selectProperties;
            // 是银企互联明细
            if (StringUtils.equals(name, BEI_TRANS_DETAIL_CAS)){
                selectProperties = DETAIL_SELECTOR;
               // 是收款单
            }else if (StringUtils.equals(name, "cdm_receivablebill")) {
                selectProperties = "company.id,delivername";
                // 其他单据不在进行处理
            } else {
                return false;
            }
            QFilter idQfilter = new QFilter(BASE_SELECTOR, "=", pkValue);
            detail = QueryServiceHelper.queryOne(name, selectProperties, new QFilter[]{idQfilter});
        }
        if (CasHelper.isEmpty(detail)){
            return false;
        }
        Long companyId = detail.getLong("company.id");
        // The counterparty name comes from oppunit on transaction details and from delivername on
        // receivable bills.
        if (StringUtils.equals(name,BEI_TRANS_DETAIL_CAS)){
            oppunitName = detail.getString("oppunit");
        }else {
            oppunitName = detail.getString("delivername");
        }

        // The type name to test is passed as oppType and isFunc is true, so the first of several
        // matches is enough to answer true.
        BaseDataBean baseDataBean = dealCustomerOrSupplier(customerOrSupplier, detail, oppunitName, name, companyId,true);
        return baseDataBean != null;
    }
    /**
     * 匹配名称精确等于
     * @param oppType 对方类型
     * @param matchingText 匹配文本
     * @param basedataList 基础数据列表
     * @return 业务ID
     */
    private static BaseDataBean matchCustomerSupplierName(String oppType, String matchingText, List<DynamicObject> basedataList) {
        // 先精确匹配户名等于业务名称，有且仅有一条
        List<DynamicObject> nameExaMatchList = basedataList.stream().filter(o -> matchingText.equals(o.getString("name"))).collect(Collectors.toList());
        // Several exact name hits are ambiguous and return null without trying the cleaned
        // comparison.
        if (nameExaMatchList.size() == 1){
            return new BaseDataBean(oppType,nameExaMatchList.get(0).get(BASE_SELECTOR));
        } else if (nameExaMatchList.size() > 1){
            return null;
        }
        // 清理空格和符号后，取完全相等的那一个
        String cleanedString = matchingText.replaceAll(EMPTY_REGEX, "").replaceAll(SYMBOL_REGEX, "");
        // Unlike the other cleaned comparisons, this one is case-sensitive.
        List<DynamicObject> cleanedNameMatchList = basedataList.stream().filter(o -> cleanedString.equals(o.getString("name").replaceAll(EMPTY_REGEX, "")
                .replaceAll(SYMBOL_REGEX, ""))).collect(Collectors.toList());
        // Zero or several cleaned hits both give null.
        if (cleanedNameMatchList.size() == 1){
            return new BaseDataBean(oppType,cleanedNameMatchList.get(0).get(BASE_SELECTOR));
        }
        return null;
    }

}
