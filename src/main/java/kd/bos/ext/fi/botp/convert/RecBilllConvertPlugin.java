/*
 * Fills in derived fields on receipt bills produced by a bill conversion. afterCreateTarget clears
 * the exchange rate on cas_recbill targets, and afterConvert then works on the converted bills.
 * afterConvert loads the cashier init records for every target org in one query. For each bill it
 * then sets the currency, base currency, rate table, rate date, exchange rate, quotation and bank
 * defaults, and runs calculateAmt, setSettleOrg, setPayerNumber and fillFundflowItem. The order
 * matters: calculateAmt reads the basecurrency, exchangerate and quotation set just before it, and
 * setSettleOrg may read the openorg that was filled from the receiving account.
 */
package kd.bos.ext.fi.botp.convert;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.ext.fi.botp.helper.BaseDataHelper;
import kd.bos.ext.fi.botp.helper.CasHelper;
import kd.bos.ext.fi.botp.helper.QuotationHelper;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 收款单 转换插件
 * 1.收款单：本位币默认取出纳初始化的本位币；汇率表默认取出纳初始化的汇率表；汇率日期：取当天；
 */
public class RecBilllConvertPlugin extends AbstractConvertPlugIn {


    /**
     * Only the cas_recbill entity key is touched, and a missing set, map or list is skipped, so
     * targets of any other entity keep the rate mapped from the source.
     */
    @Override
    public void afterCreateTarget(AfterCreateTargetEventArgs e) {
        // 清空汇率，由转换后处理重新计算
        if(e.getTargetExtDataEntitySet() != null
                && e.getTargetExtDataEntitySet().getExtDataEntityMap() != null
                && e.getTargetExtDataEntitySet().getExtDataEntityMap().containsKey("cas_recbill")){
            List<ExtendedDataEntity> extendedDataEntities = e.getTargetExtDataEntitySet().getExtDataEntityMap().get("cas_recbill");
            if(extendedDataEntities!= null)extendedDataEntities.forEach(extendedDataEntity -> {
                DynamicObject targetBill = extendedDataEntity.getDataEntity();
                if(targetBill.containsProperty("exchangerate"))
                    targetBill.set("exchangerate",null);
            });
        }
        super.afterCreateTarget(e);
    }

    /**
     * One load covers all orgs. The result maps org.id to its init record, and the merge function
     * keeps the first record when an org has several. When nothing is found, an empty map is
     * returned rather than null.
     */
    private Map<Long,DynamicObject> getOrgInit(Set<Long> orgIds){
        QFilter[] qf = new QFilter[]{new QFilter("org","in",orgIds)};
        DynamicObject[] initObjs = BusinessDataServiceHelper.load("cas_cashmgtinit","id,org.id,standardcurrency, exratetable",qf);
        Map<Long, DynamicObject> id2Obj = new HashMap<>(15);
        if(initObjs!= null && initObjs.length > 0){
            id2Obj = Arrays.stream(initObjs).collect(Collectors.toMap(o->o.getLong("org.id"),o->o,(o1,o2)->o1));
        }
        return id2Obj;
    }

    /**
     * Both lookups return null when the org has no init record, so callers must handle a missing
     * base currency or rate table.
     */
    private DynamicObject getBaseCurrency(Map<Long, DynamicObject> orgInitObjs,Long orgId){
        return orgInitObjs.get(orgId) != null ? orgInitObjs.get(orgId).getDynamicObject("standardcurrency"):null;
    }
    private DynamicObject getExrateTable(Map<Long, DynamicObject> orgInitObjs,Long orgId){
        return orgInitObjs.get(orgId) != null ? orgInitObjs.get(orgId).getDynamicObject("exratetable"):null;
    }
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // The entity key comes from the target main type, so the same logic applies to whichever
        // bill this plugin converts into.
        String targetEntityNumber = this.getTgtMainType().getName();

        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

        // Bills without an org are left out of the init lookup. Later they skip the currency, rate
        // and bank block but still get amounts, settle org, payer number and fund-flow items.
        Set<Long> orgIds = Arrays.stream(billDataEntitys).filter(b->null != b.getDataEntity().getDynamicObject("org")).map(b->b.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());

        Map<Long, DynamicObject> orgInitObjs = getOrgInit(orgIds);
        for(ExtendedDataEntity billDataEntity : billDataEntitys){
            DynamicObject targetBill = billDataEntity.getDataEntity();

            DynamicObject org = targetBill.getDynamicObject("org");
            if(org != null){
                long orgId = org.getLong("id");
                DynamicObject currency = targetBill.getDynamicObject("currency");
                if(currency != null){
                    // Reloads the currency from the cache to get its full fields. The bill field
                    // is replaced only when the load yields a record.
                    currency = BusinessDataServiceHelper.loadSingleFromCache(currency.getPkValue(),"bd_currency");
                    if(CasHelper.isNotEmpty(currency))targetBill.set("currency",currency);
                }

                // 本位币
                DynamicObject baseCurrency = getBaseCurrency(orgInitObjs, orgId);
                // The base currency always overrides a mapped value, while the rate table and rate
                // date below only fill blanks.
                if(baseCurrency != null){
                    targetBill.set("basecurrency", baseCurrency);
                }
                setValueIfAbsent(targetBill,"exratetable",getExrateTable(orgInitObjs,orgId));
                setValueIfAbsent(targetBill,"exratedate",DateUtils.getCurrentDate());
                BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
                // The rate defaults to 1 with quotation "0". The table rate replaces it only when
                // both currencies are known, they differ, and a rate table is present. For
                // example, a bill in the org's own base currency keeps rate 1.
                if (CasHelper.isEmpty(exchangeRate)) {
                    exchangeRate = BigDecimal.ONE;
                    String quotation = "0";
                    if (currency != null && baseCurrency != null) {
                        long srcCurrencyId = currency.getLong("id");
                        long destCurrencyId = baseCurrency.getLong("id");
                        boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                        if (isCurrencyDifferent) {
                            Date exrateDate = targetBill.getDate("exratedate");
                            DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
                            if (CasHelper.isNotEmpty(exrateTable))// 默认汇率表
                            {
                                // The pair's left side is stored as the quotation and its right
                                // side as the rate; both are written back to the bill below.
                                Pair<String, BigDecimal> exchangeRateByTable = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                                exchangeRate = exchangeRateByTable.getRight();
                                quotation = exchangeRateByTable.getLeft();
                            }
                        }
                    }
                    targetBill.set("exchangerate", exchangeRate);
                    targetBill.set("quotation", quotation);
                }else{
                    // 默认直接汇率
                    setValueIfAbsent(targetBill,"quotation","0");
                }
                // 收款账户信息默认值设置
                DynamicObject accountBank = targetBill.getDynamicObject("accountbank");
                // payeebank is always overwritten from the account's bank, while openorg is only
                // filled when the bill has none.
                if (accountBank != null) {
                    targetBill.set("payeebank", accountBank.getDynamicObject("bank"));
                    setValueIfAbsent(targetBill, "openorg", accountBank.getDynamicObject("openorg"));
                }
            }
            // These steps run even for bills without an org. calculateAmt returns early when
            // exchangerate is still null.
            calculateAmt(targetBill);
            setSettleOrg(targetBill);
            setPayerNumber(targetBill);
            DynamicObject receivingtype = targetBill.getDynamicObject("receivingtype");
            if(receivingtype != null) {
                // Reloads only id and fundflowitem, which is all fillFundflowItem needs from the
                // receiving type.
                receivingtype = BusinessDataServiceHelper.loadSingleFromCache(receivingtype.getPkValue(),"cas_receivingbilltype","id,fundflowitem");
                // 资金流向
                fillFundflowItem(targetBill, receivingtype.getDynamicObject("fundflowitem"));
            }
        }

    }

    /**
     * Example: if the receiving type has ispartreceivable set and the bill's org is an accounting
     * org, rows get that org. If that org is not an accounting org, rows get the account's
     * openorg. If the flag is off, rows get the bill's openorg.
     */
    private void setSettleOrg(DynamicObject targetBill) {
        //结算组织：收款类型勾选ispartreceivable时，收款组织为核算组织则取收款组织，否则取收款账户的开户组织；其他情况取单据上的开户组织
        DynamicObject receivingtype = targetBill.getDynamicObject("receivingtype");
        Object org = null;
        if(receivingtype != null && receivingtype.getBoolean("ispartreceivable")) {
            DynamicObject recOrg = targetBill.getDynamicObject("org");
            // Reloads the org by its own entity type name just to read fisaccounting, which the
            // converted org reference may not carry.
            recOrg = recOrg == null ? null : BusinessDataServiceHelper.loadSingleFromCache(recOrg.getPkValue(), recOrg.getDynamicObjectType().getName(), "fisaccounting");
            if (recOrg != null && recOrg.getBoolean("fisaccounting")) {
                org = recOrg;
            } else {
                DynamicObject recAccount = targetBill.getDynamicObject("accountbank");
                if (recAccount != null) {
                    org = recAccount.get("openorg");
                }
            }
        } else {
            org = targetBill.get("openorg");
        }
        // Only rows with an empty e_settleorg are filled. When no org was found, every row is left
        // unchanged.
        for(DynamicObject entry : targetBill.getDynamicObjectCollection("entry")) {
            if(org != null && entry.getDynamicObject("e_settleorg") == null) {
                entry.set("e_settleorg", org);
            }
        }
    }

    /**
     * Amounts are rounded to the base currency's amtprecision, or to 10 places when there is no
     * base currency. Local amounts are derived from the exchange rate and quotation only where
     * they are still empty, so values mapped by the conversion are kept.
     */
    private void calculateAmt(DynamicObject targetBill) {
        DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
        DynamicObject currency = targetBill.getDynamicObject("currency");
        BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
        String quotation = targetBill.getString("quotation");
        if(exchangeRate==null) return;
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }

        BigDecimal localamt = targetBill.getBigDecimal("localamt");
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;

        int lastRowForReCalculateIndex = -1;
        DynamicObjectCollection entryColl = targetBill.getDynamicObjectCollection("entry");
        for (int i = 0; i < entryColl.size(); i++) {
            DynamicObject entry = entryColl.get(i);
            BigDecimal receivableAmt = entry.getBigDecimal("e_receivableamt");
            BigDecimal receivableLocAmt = entry.getBigDecimal("e_receivablelocamt");
            if(receivableAmt != null && CasHelper.isEmpty(receivableLocAmt)){

                BigDecimal recLocAmt = QuotationHelper.callToCurrency(receivableAmt, exchangeRate, quotation, round);
                entry.set("e_receivablelocamt",recLocAmt);
            }
            BigDecimal discountAmt = entry.getBigDecimal("e_discountamt");
            BigDecimal discountLocAmt = entry.getBigDecimal("e_discountlocamt");
            if(discountAmt != null && CasHelper.isEmpty(discountLocAmt)){
                BigDecimal disLocAmt = QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round);
                entry.set("e_discountlocamt",disLocAmt);
            }
            BigDecimal actAmt = entry.getBigDecimal("e_actamt");
            // Received amount is computed only when both receivable and discount amounts exist and
            // e_actamt is empty. It is rounded half-up to the transaction currency's precision
            // when that currency is known.
            if(receivableAmt != null && discountAmt != null && CasHelper.isEmpty(actAmt)) {
                //已收=应收金额-折扣金额-手续费
                if (currency != null) {
                    actAmt = receivableAmt.subtract(discountAmt).subtract(entry.getBigDecimal("e_fee")).setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
                } else {
                    actAmt = receivableAmt.subtract(discountAmt).subtract(entry.getBigDecimal("e_fee"));
                }
                entry.set("e_actamt", actAmt);
            }

            // Re-reads the row so that the sum includes either the value just computed or one
            // mapped from the source.
            actAmt = entry.getBigDecimal("e_actamt");
            sumAmt = sumAmt.add(actAmt);
            // 实收本位币为空时，按汇率由实收金额折算
            BigDecimal actLocalAmt = entry.getBigDecimal("e_localamt");
            if(CasHelper.isNotEmpty(actAmt) && CasHelper.isEmpty(actLocalAmt)){
                BigDecimal actLocAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                entry.set("e_localamt",actLocAmt);
                // Remembers the last row whose local amount was converted here; that row later
                // absorbs the rounding difference.
                lastRowForReCalculateIndex = i;
            }

            // Row local amounts are summed only when the header localamt is empty, because only
            // then is the header derived.
            if(CasHelper.isEmpty(localamt)){
                actLocalAmt = entry.getBigDecimal("e_localamt");
                actLocalAmt = CasHelper.isEmpty(actLocalAmt) ? BigDecimal.ZERO : actLocalAmt;
                sumLocalAmt = sumLocalAmt.add(actLocalAmt);
            }
        }

        targetBill.set("actrecamt",sumAmt);

        if(CasHelper.isEmpty(localamt)){
            // If no row was converted, the header is the plain sum of the rows' local amounts.
            // Otherwise the whole received total is converted once, so the header rounds a single
            // time instead of adding per-row rounding.
            if(lastRowForReCalculateIndex==-1) {
                targetBill.set("localamt",sumLocalAmt);
            }else {
                // 按实收合计重新折算表头本位币
                targetBill.set("localamt",QuotationHelper.callToCurrency(sumAmt, exchangeRate, quotation, round));
            }
        }
        // 最后重算行的本位币为表头本位币减掉其余分录本位币之和
        calcLastRowELocalAmt(targetBill.getBigDecimal("localamt"), entryColl, lastRowForReCalculateIndex);
    }
    /***
     * 计算最后重算行的分录本位币=表头本位币-其余所有分录本位币之和
     * @param headLocalAmt 表头本位币
     * @param entry 分录
     * @param lastRowForReCalculateIndex 最后重算行的下标，-1表示无需调整
     */
    public static void calcLastRowELocalAmt(BigDecimal headLocalAmt, DynamicObjectCollection entry,int lastRowForReCalculateIndex) {
        // Example: header 100.00 and three converted rows of 33.33 with index 2 last gives the
        // last row 100.00 - 66.66 = 33.34. A single row or index -1 leaves the rows unchanged.
        if(entry.size()>1 && lastRowForReCalculateIndex!=-1) {
            BigDecimal sumNotLastRow = entry.stream().
                    filter(dynamicObject -> entry.indexOf(dynamicObject) != lastRowForReCalculateIndex).
                    map(dynamicObject -> dynamicObject.getBigDecimal("e_localamt")).
                    reduce(BigDecimal.ZERO,BigDecimal::add);

            entry.get(lastRowForReCalculateIndex).set("e_localamt",headLocalAmt.subtract(sumNotLastRow));
        }
    }
    /**
     * Used for both bill headers and entry rows. A field is written only when CasHelper judges its
     * current value empty.
     */
    public void setValueIfAbsent(DynamicObject targetBill,String key,Object value){
        if(CasHelper.isEmpty(targetBill.get(key))){
            targetBill.set(key,value);
        }
    }
    private void setPayerNumber(DynamicObject targetBill) {
        String payertype = targetBill.getString("payertype");
        // The payertype value is used as the entity number for loading the payer's number. The
        // type "other" and an empty type are skipped.
        if(CasHelper.isNotEmpty(payertype) && !"other".equals(payertype)) {
            Long payer = targetBill.getLong("payer");
            if(CasHelper.isNotEmpty(payer)) {
                DynamicObject baseBill = BusinessDataServiceHelper.loadSingleFromCache(payer, payertype, "id,number");
                if(CasHelper.isNotEmpty(baseBill)) {
                    targetBill.set("payernumber", baseBill.get("number"));//付款编号
                }
            }
        }
    }

    /**
     * 资金流向
     * 1.优先取单据转换时选择的交易项
     * 2.如果单据上没有选择交易项，取收款类型上的默认交易项
     *
     * @param defaultFundsItem 默认交易项
     */
    private void fillFundflowItem(DynamicObject targetBill, DynamicObject defaultFundsItem) {
        // A null default leaves every row as it is; otherwise only rows with an empty
        // e_fundflowitem receive the default.
        if(defaultFundsItem == null){
            return ;
        }
        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");

        if(entry != null && entry.size() > 0){
            for(DynamicObject row : entry){
                setValueIfAbsent(row,"e_fundflowitem",defaultFundsItem);
            }
        }
    }
}
