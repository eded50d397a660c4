/*
 * Splits a receivable or payable bill's detail entries into plan rows, each with its own share of
 * the price-tax totals and its own due date. execute first decides which entry fields count as
 * split dimensions, then groups entries whose values match on all of them, then cuts each group by
 * the rates of the bill's payment condition or of the conditions loaded from the core orders.
 * Subclasses must fill the protected field-name strings before execute runs, because grouping,
 * splitting and order loading read entry fields through them. The dimensions list is shared state:
 * each execute call clears or appends to it before grouping.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.fi.plugin.ArApConvert.helper.PayDimensionHelper;
import kd.bos.ext.fi.plugin.ArApConvert.helper.SystemParameterHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 计划行根据维度拆分
 */
public abstract class PlanSplitService implements IPlanSplitService{

    private static final Log logger = LogFactory.getLog(PlanSplitService.class);
    /**
     * Literal prefix of every group key built in groupDetailEntryByDimension.
     */
    private final static String DIMENSIONKEY_PREIX = "dimensionkeyPreix";
    protected DynamicObject finBill; 													//账单
    protected List<String> dimensions;													//拆分维度
    protected String entityName;														//单据实体
    protected String detailEntryName;													//明细分录编码
    protected String detailPriceTaxTotalName;											//明细价税合计编码
    protected String detailPriceTaxTotalLocalName;										//明细本位币价税合计编码
    protected String priceTaxTotalName;													//价税合计编码
    protected String priceTaxTotalLocalName;											//本位币价税合计编码
    protected String paycondName;														//付款条件编码
    protected String detailCoreBillTypeName;											//明细行核心单据类型编码
    /**
     * Compared with each entry's core bill type when loading order conditions; "sm_salorder"
     * selects the sales order loader and any other value the purchase order loader.
     */
    protected String detailCoreBillTypeValue;											//明细行核心单据类型值
    protected String detailCoreBillNo;													//明细行核心单据号码编码
    /**
     * Also used as the lookup key in a group's dimension map, where the value found is cast to
     * Long.
     */
    protected String detailCoreBillId;     												//明细行核心单据id编码
    protected String detailConBillNumber;                                               //明细行合同编号编码
    //如果明细行分录是物料分录的话，不支持分录物料字段配置拆分计划行，则用此属性存储物料分录
    protected List<DynamicObject> needGroupDetailEntries;

    /**
     * Takes the dimensions from the scheme, or starts with an empty list when the scheme is null.
     * needGroupDetailEntries stays null, so the bill's own detail collection is grouped.
     */
    public PlanSplitService(DynamicObject finBill, DynamicObject scheme) {
        this.finBill = finBill;
        this.entityName = finBill.getDataEntityType().getName();

        if(scheme != null) {
            dimensions = PlanSplitSchemeServiceHelper.getDimensionsByScheme(scheme);
        }else {
            dimensions = new ArrayList<>(8);
        }
    }

    /**
     * Same as the scheme constructor, but only the given entries are grouped and searched for core
     * bills.
     */
    public PlanSplitService(DynamicObject finBill, List<DynamicObject> detailEntries, DynamicObject scheme) {
        this.finBill = finBill;
        this.entityName = finBill.getDataEntityType().getName();

        if(scheme != null) {
            dimensions = PlanSplitSchemeServiceHelper.getDimensionsByScheme(scheme);
        }else {
            dimensions = new ArrayList<>(8);
        }
        this.needGroupDetailEntries = detailEntries;
    }

    /**
     * Keeps the caller's list itself, so the clear and add calls in execute change that same list.
     */
    public PlanSplitService(DynamicObject finBill, List<String> dimensions) {
        this.finBill = finBill;
        this.entityName = finBill.getDataEntityType().getName();
        this.dimensions = dimensions;
    }

    /**
     * The result depends on three system switches read here and on the dimension fields the
     * subclass has named. An example: with pay dimensions off and plan settlement off, core bill
     * fields are added only when both material splitting and core bill splitting are enabled.
     */
    @Override
    public List<PlanRowData> execute() {
        //是否计划结算
        boolean isPlanSettle = SystemParameterHelper.isPlanSettle(finBill.getLong("org.id"),
                "ar_finarbill".equals(entityName));


        //是否允许物料分录拆分计划行
        boolean allowMaterialSplitPlanEntry = PlanSplitServiceHelper.allowMaterialSplitPlanEntry();

        //是否启用收付维度
        boolean hasPayDimension = PayDimensionHelper.hasPayDimension(finBill);

        // Enabled pay dimensions replace the scheme dimensions entirely rather than extending
        // them.
        if (hasPayDimension) {
            dimensions.clear();
            //根据单据上的启用的收付维度信息拆分计划行
            if (PlanSplitServiceHelper.isSplitByCoreBill()) {
                // Putting the core bill fields into the key keeps entries from different core
                // bills in separate groups, and it lets the splitting step read the core bill id
                // back from the group's dimension map.
                dimensions.add(detailCoreBillTypeName);
                dimensions.add(detailCoreBillNo);
                dimensions.add(detailCoreBillId);
                dimensions.add(detailConBillNumber);
            }
            Long payDimensionId = PayDimensionHelper.getPayDimensionId(finBill);
            PayDimensionHelper.DimFieldMappingResult dimFieldMapping = PayDimensionHelper.getDimFieldMapping(entityName, payDimensionId);
            //维度集合：key-单据字段名称
            LinkedHashMap<String, String> payDimMappings = PayDimensionHelper.buildDimensionMappings(dimFieldMapping);
            // The mapping keys are appended in the LinkedHashMap's insertion order, after any core
            // bill fields.
            dimensions.addAll(payDimMappings.keySet());
        } else if (!isPlanSettle) {
            if (allowMaterialSplitPlanEntry && PlanSplitServiceHelper.isSplitByCoreBill()) {
                dimensions.add(detailCoreBillTypeName);
                dimensions.add(detailCoreBillNo);
                dimensions.add(detailCoreBillId);
                dimensions.add(detailConBillNumber);
            }
        } else {
            // With plan settlement, the scheme dimensions are kept and core bill fields are added
            // whenever core bill splitting is enabled.
            if (PlanSplitServiceHelper.isSplitByCoreBill()) {
                dimensions.add(detailCoreBillTypeName);
                dimensions.add(detailCoreBillNo);
                dimensions.add(detailCoreBillId);
                dimensions.add(detailConBillNumber);
            }
        }

        //1、先按规则对明细分组，得到多个组
        Map<String,DetailGroupData> detailGroupDataMap = groupDetailEntryByDimension();
        //2、根据条件按比例拆分DetailGroupData得到多个PlanRowData
        return splitGroupDataByCondition(detailGroupDataMap);
    }

    /**
     * Builds one group per distinct combination of dimension values. Each group records the
     * positions of its entries in the detail list and the sums of their price-tax totals in bill
     * and local currency.
     */
    private Map<String,DetailGroupData> groupDetailEntryByDimension(){
        logger.info("PlanSplitService.groupDetailEntryByDimension start ");
        Map<String,DetailGroupData> detailGroupDataMap = new LinkedHashMap<>(8);
        //要拆分计划行的明细
        List<DynamicObject> detailEntries = this.needGroupDetailEntries == null ?
                finBill.getDynamicObjectCollection(detailEntryName) : this.needGroupDetailEntries;
        // This one list is refilled for every entry and cleared at the end of each pass.
        List<DimensionValue> dimensionValues = new ArrayList<>(dimensions.size());
        //拆分计划行id（全局递增）
        int splitDimensionIndex = 0;
        //明细分录标识递增变量
        int detailEntryCount = 0;
        // With no dimensions every key is just the prefix, so all entries fall into a single
        // group.
        for(DynamicObject detailEntry : detailEntries){
            for(String dimensionKey : dimensions){
                Object value = detailEntry.get(dimensionKey);
                DimensionValue dimensionInfo = new DimensionValue(dimensionKey,value);
                dimensionValues.add(dimensionInfo);
            }
            // A DynamicObject value adds its id and any other value adds its string form, with
            // null adding "null". Example: dimensions [customer, lot] with customer id 100 and lot
            // "X" give "dimensionkeyPreix100X".
            StringBuilder keySb = new StringBuilder(DIMENSIONKEY_PREIX);
            for(DimensionValue dimensionValue : dimensionValues){
                Object value = dimensionValue.getDimensionValue();
                if(value instanceof DynamicObject){
                    keySb.append(((DynamicObject)value).getLong("id"));
                }else if(value instanceof String){
                    keySb.append(value);
                }else{
                    keySb.append(value);
                }
            }
            String key = keySb.toString();
            // A LinkedHashMap keeps groups in first-seen order, so plan rows come out in the order
            // of the detail entries.
            DetailGroupData detailGroupData = detailGroupDataMap.get(key);
            if(detailGroupData == null){
                detailGroupData = new DetailGroupData();
                // Groups are numbered 0, 1, 2… in creation order, and every plan row split from a
                // group keeps this number.
                detailGroupData.setSplitDimensionId(splitDimensionIndex);
                List<Integer> detailEntryIndexs = new ArrayList<>(1);
                detailEntryIndexs.add(detailEntryCount);
                detailGroupData.setDetailEntryIndexs(detailEntryIndexs);
                detailGroupData.setDimensionMap(dimensionValues);
                // The first entry's amounts seed the group totals.
                detailGroupData.setPriceTaxTotal(detailEntry.getBigDecimal(detailPriceTaxTotalName));
                detailGroupData.setPriceTaxTotalLocal(detailEntry.getBigDecimal(detailPriceTaxTotalLocalName));
                detailGroupDataMap.put(key, detailGroupData);
                splitDimensionIndex++;
            }else{
                detailGroupData.getDetailEntryIndexs().add(detailEntryCount);
                // Example: entries 0 and 2 share a key with totals 100 and 50, so the group holds
                // indexes [0, 2] and a total of 150.
                detailGroupData.setPriceTaxTotal(detailGroupData.getPriceTaxTotal().add(detailEntry.getBigDecimal(detailPriceTaxTotalName)));
                detailGroupData.setPriceTaxTotalLocal(detailGroupData.getPriceTaxTotalLocal().add(detailEntry.getBigDecimal(detailPriceTaxTotalLocalName)));
            }
            dimensionValues.clear();
            // Incremented for every entry, so the indexes are positions in the list being grouped,
            // whether or not the entry opened a group.
            detailEntryCount++;
        }
        logger.info("PlanSplitService.groupDetailEntryByDimension end");
        return detailGroupDataMap;
    }


    /**
     * 根据付款条件中的信息对分组中的数据进行拆分
     * @param detailGroupDataMap 分组后的数据
     */
    private List<PlanRowData> splitGroupDataByCondition(Map<String,DetailGroupData> detailGroupDataMap){
        // A payment condition on the bill drives the split when present. When it is absent, the
        // method either reads conditions from the core orders or, when order loading is off or
        // finds nothing, emits one row per group on the basic date.
        logger.info("PlanSplitService.splitGroupDataByCondition start ");
        DynamicObject condition = finBill.getDynamicObject(paycondName);
        List<PlanRowData> result = new ArrayList<PlanRowData>(detailGroupDataMap.size());
        // Without a payment condition, each group becomes a single row unless order conditions are
        // loaded and match.
        if(condition == null){
            Date basicDate = getBasicDate();
            logger.info("PlanSplitService.splitGroupDataByCondition condition is null ");
            if(PlanSplitServiceHelper.isLoadOrderPlanInfo()){
                logger.info("PlanSplitService.splitGroupDataByCondition isLoadOrderPlanInfo is true ");
                Map<Long,List<ConditionInfo>> coreBillToConditionInfos = loadCoreBillConditionInfos();
                // A null result means no entry of the configured core bill type had a non-zero id.
                if(coreBillToConditionInfos == null || coreBillToConditionInfos.size() == 0){
                    logger.info("PlanSplitService.splitGroupDataByCondition coreBillToConditionInfos is null or size=0 ");
                    for(Map.Entry<String,DetailGroupData> detailGroupDataEntry : detailGroupDataMap.entrySet()){
                        PlanRowData planRowData = new PlanRowData(detailGroupDataEntry.getValue(), basicDate);
                        result.add(planRowData);
                    }
                }else{
                    logger.info("PlanSplitService.splitGroupDataByCondition by coreBillToConditionInfos execute split");
                    int precision = getPrecision(finBill);
                    int basePrecision = getBasePrecision(finBill);
                    String quotation = getQuotation();
                    BigDecimal exchange = getExchange();
                    // A zero rate is replaced by 1 so the division in getLocalAmt cannot throw
                    // ArithmeticException; a null rate is passed on as it is.
                    if(exchange!=null && exchange .compareTo(BigDecimal.ZERO) == 0){
                        exchange = new BigDecimal(1);
                    }

                    BigDecimal hundred = new BigDecimal(100);
                    for(Map.Entry<String,DetailGroupData> detailGroupDataEntry : detailGroupDataMap.entrySet()){
                        DetailGroupData detailGroupData = detailGroupDataEntry.getValue();
                        // The id is in the map only when the core bill fields were added as
                        // dimensions; a missing id or 0 falls back to one unsplit row.
                        Object coreBillId = detailGroupData.getDimensionMap().get(detailCoreBillId);
                        if(coreBillId == null||(Long)coreBillId == 0){
                            PlanRowData planRowData = new PlanRowData(detailGroupDataEntry.getValue(), basicDate);
                            result.add(planRowData);
                            continue;
                        }
                        // The boxed Long from the dimension map matches the Long keys returned by
                        // the loader.
                        List<ConditionInfo> conditionInfos = coreBillToConditionInfos.get(coreBillId);

                        if(conditionInfos == null){
                            PlanRowData planRowData = new PlanRowData(detailGroupDataEntry.getValue(), basicDate);
                            result.add(planRowData);
                            continue;
                        }
                        // The rates are applied to group totals rather than to single entries, so
                        // one order condition list splits the whole group.
                        BigDecimal priceTaxTotal = detailGroupData.getPriceTaxTotal();
                        BigDecimal priceTaxTotalLocal = detailGroupData.getPriceTaxTotalLocal();
                        int count = 0;
                        //利用已经按比例进行的拆解的维度金额
                        BigDecimal allocatedAmount = BigDecimal.ZERO;
                        BigDecimal allocatedAmountLocal = BigDecimal.ZERO;
                        for(ConditionInfo conditionInfo : conditionInfos){
                            count++;
                            //得到比例
                            BigDecimal rate = conditionInfo.getRate();
                            //生成快照
                            DetailGroupData groupData = new DetailGroupData();
                            // Every split row carries the source group's dimensions, entry indexes
                            // and split id, so rows cut from one group share a splitDimensionId.
                            groupData.setDimensionMap(detailGroupData.getDimensionMap());
                            groupData.setDetailEntryIndexs(detailGroupData.getDetailEntryIndexs());
                            groupData.setSplitDimensionId(detailGroupData.getSplitDimensionId());
                            // The last rate takes the remainder, so the parts always add up to the
                            // group total. Example: a total of 10.00 with rates 33.33, 33.33 and
                            // 33.34 gives 3.33, 3.33 and then 10.00 − 6.66 = 3.34.
                            if(count == conditionInfos.size()){
                                //最后一条，用总金额减去中间拆分的金额
                                groupData.setPriceTaxTotal(priceTaxTotal.subtract(allocatedAmount));
                                // The local remainder is the local group total minus the converted
                                // earlier parts; it is not converted from the last part.
                                groupData.setPriceTaxTotalLocal(priceTaxTotalLocal.subtract(allocatedAmountLocal));
                            }else{
                                //得到按该比例拆分的金额
                                BigDecimal dimensionPriceTaxTotal = priceTaxTotal.multiply(rate).divide(hundred,precision, RoundingMode.HALF_UP);
                                //计算本位币金额
                                BigDecimal dimensionPriceTaxTotalLocal = getLocalAmt(dimensionPriceTaxTotal,quotation,exchange,basePrecision);
                                //拆分出来的金额汇总累加，用以计算
                                allocatedAmount = allocatedAmount.add(dimensionPriceTaxTotal);
                                allocatedAmountLocal = allocatedAmountLocal.add(dimensionPriceTaxTotalLocal);
                                //计算出来拆分金额入组
                                groupData.setPriceTaxTotal(dimensionPriceTaxTotal);
                                groupData.setPriceTaxTotalLocal(dimensionPriceTaxTotalLocal);
                            }
                            Date dueDate = conditionInfo.getDueDate();
                            // An order condition without a due date falls back to the basic date;
                            // the payment-condition branch below has no such fallback.
                            if(dueDate == null){
                                dueDate = basicDate;
                            }
                            PlanRowData planRowData = new PlanRowData(groupData,rate,dueDate);
                            result.add(planRowData);
                        }
                    }
                }
            }else{ //不需要转查订单上的计划结算信息
                logger.info("PlanSplitService.splitGroupDataByCondition isLoadOrderPlanInfo is false ");
                for(Map.Entry<String,DetailGroupData> detailGroupDataEntry : detailGroupDataMap.entrySet()){
                    PlanRowData planRowData = new PlanRowData(detailGroupDataEntry.getValue(), basicDate);
                    result.add(planRowData);
                }
            }
        }else{ //有付款条件
            logger.info("PlanSplitService.splitGroupDataByCondition condition is not null ");
            // The condition is reloaded by id and entity type so that its full content is
            // available to loadConditionInfo.
            condition = BusinessDataServiceHelper.loadSingleFromCache(condition.getLong("id"), condition.getDynamicObjectType().getName());
            int precision = getPrecision(finBill);
            int basePrecision = getBasePrecision(finBill);
            String quotation = getQuotation();
            BigDecimal exchange = getExchange();
            if(exchange!=null && exchange.compareTo(BigDecimal.ZERO) == 0){
                exchange = new BigDecimal(1);
            }
            Date basicDate = getBasicDate();
            // The condition lines are computed once against the basic date and reused for every
            // group. An empty list yields no rows at all for any group.
            List<ConditionInfo> conditionInfos = ConditionServiceHelper.loadConditionInfo(condition,basicDate);
            BigDecimal hundred = new BigDecimal(100);
            for(Map.Entry<String,DetailGroupData> detailGroupDataEntry : detailGroupDataMap.entrySet()){
                DetailGroupData detailGroupData = detailGroupDataEntry.getValue();
                BigDecimal priceTaxTotal = detailGroupData.getPriceTaxTotal();
                BigDecimal priceTaxTotalLocal = detailGroupData.getPriceTaxTotalLocal();

                int count = 0;
                //利用已经按比例进行的拆解的维度金额
                BigDecimal allocatedAmount = BigDecimal.ZERO;
                BigDecimal allocatedAmountLocal = BigDecimal.ZERO;
                for(ConditionInfo conditionInfo : conditionInfos){
                    count++;
                    //得到比例
                    BigDecimal rate = conditionInfo.getRate();
                    //生成快照
                    DetailGroupData groupData = new DetailGroupData();
                    groupData.setDimensionMap(detailGroupData.getDimensionMap());
                    groupData.setDetailEntryIndexs(detailGroupData.getDetailEntryIndexs());
                    groupData.setSplitDimensionId(detailGroupData.getSplitDimensionId());
                    // Same remainder rule as the order branch: with a single condition line the
                    // whole group total goes to one row.
                    if(count == conditionInfos.size()){
                        //最后一条，用总金额减去中间拆分的金额
                        groupData.setPriceTaxTotal(priceTaxTotal.subtract(allocatedAmount));
                        groupData.setPriceTaxTotalLocal(priceTaxTotalLocal.subtract(allocatedAmountLocal));
                    }else{
                        //得到按该比例拆分的金额
                        BigDecimal dimensionPriceTaxTotal = priceTaxTotal.multiply(rate).divide(hundred,precision, RoundingMode.HALF_UP);
                        //计算本位币金额
                        BigDecimal dimensionPriceTaxTotalLocal = getLocalAmt(dimensionPriceTaxTotal,quotation,exchange,basePrecision);
                        //拆分出来的金额汇总累加，用以计算
                        allocatedAmount = allocatedAmount.add(dimensionPriceTaxTotal);
                        allocatedAmountLocal = allocatedAmountLocal.add(dimensionPriceTaxTotalLocal);
                        //计算出来拆分金额入组
                        groupData.setPriceTaxTotal(dimensionPriceTaxTotal);
                        groupData.setPriceTaxTotalLocal(dimensionPriceTaxTotalLocal);
                    }
                    Date dueDate = conditionInfo.getDueDate();
                    PlanRowData planRowData = new PlanRowData(groupData,rate,dueDate);
                    result.add(planRowData);
                }
            }
        }
        logger.info("PlanSplitService.splitGroupDataByCondition end");
        return result;
    }

    /**
     * 递延基准日
     */
    private Date getBasicDate() {
        // An AP bill prefers its terms date. Any other case, or a missing terms date, falls back
        // to the helper and then to the current time, so the result is never null.
        Date basicDate = null;
        if("ap_finapbill".equals(entityName)){
            basicDate = finBill.getDate("termsdate");
        }
        if(basicDate == null){
            basicDate = ConditionServiceHelper.getBasicDate(finBill);
        }
        if (basicDate == null) {
            logger.info("basicDate is null, set Current Date");
            basicDate = new Date();
        }
        return basicDate;
    }

    /**
     * 加载明细行中核心单据的条件信息
     */
    private Map<Long,List<ConditionInfo>> loadCoreBillConditionInfos(){
        // Collects only the non-zero core bill ids of entries whose type equals
        // detailCoreBillTypeValue, then loads their conditions in one call keyed by id.
        logger.info("PlanSplitService.loadCoreBillConditionInfos start");
        List<DynamicObject> detailEntries = this.needGroupDetailEntries == null ?
                finBill.getDynamicObjectCollection(detailEntryName) : this.needGroupDetailEntries;
        Set<Long> coreBillIds = new HashSet<>(8);
        for(DynamicObject detailEntry : detailEntries){
            String coreBillType = detailEntry.getString(detailCoreBillTypeName);
            // detailCoreBillTypeValue is the receiver here, so a subclass must set it before order
            // loading runs.
            if(detailCoreBillTypeValue.equals(coreBillType)){
                long coreBillId = detailEntry.getLong(detailCoreBillId);
                if(coreBillId != 0){
                    coreBillIds.add(coreBillId);
                }
            }
        }
        // Returning null instead of an empty map is handled by the caller's null-or-empty check.
        if(coreBillIds.size() == 0){
            return null;
        }
        ICoreBillLoader coreBillLoader = null;
        if("sm_salorder".equals(detailCoreBillTypeValue)){
            coreBillLoader = new SmSalOrderLoader();
        }else{
            coreBillLoader = new PmPurOrderLoader();
        }
        Map<Long,List<ConditionInfo>> result = coreBillLoader.load(coreBillIds);
        logger.info("PlanSplitService.loadCoreBillConditionInfos end");
        return result;
    }

    /**
     * 获取精度
     */
    private int getPrecision(DynamicObject finBill) {
        // Falls back to 2 decimals when the bill has no currency.
        int precision = 2;
        DynamicObject currency = finBill.getDynamicObject("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            precision = currency.getInt("amtprecision");
        }
        return precision;
    }

    /**
     * 获取本位币精度
     */
    private int getBasePrecision(DynamicObject finBill) {
        // Falls back to 2 decimals when the bill has no base currency.
        int basePrecision = 2;
        DynamicObject basecurrency = finBill.getDynamicObject("basecurrency");
        if (!ObjectUtils.isEmpty(basecurrency)) {
            basePrecision = basecurrency.getInt("amtprecision");
        }
        return basePrecision;
    }

    /**
     * 取报价方式
     */
    private String getQuotation() {
        return finBill.getString("quotation");
    }

    /**
     * 取汇率
     */
    private BigDecimal getExchange() {
        return finBill.getBigDecimal("exchangerate");
    }

    /**
     * 根据报价类型和汇率进行折算
     */
    private BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchange, int precision) {
        // Quotation "1" divides by the rate and any other value multiplies. Example: 100 at rate 7
        // with precision 2 gives 14.29 for "1" and 700.00 otherwise.
        if ("1".equals(quotation)) {
            return amount.divide(exchange, precision, RoundingMode.HALF_UP);
        } else {
            return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
        }
    }
}
