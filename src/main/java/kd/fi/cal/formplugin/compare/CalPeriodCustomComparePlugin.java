/*
 * Turns a "previous / current / next period" filter comparison on cost-accounting lists into a
 * date-range QFilter on the filtered field. getQFilter reuses the same filter's org and
 * cost-account rows to query cal_sysctrlentity, collecting each account's current period. It
 * requires a single shared current period, resolves the requested period from it, and builds
 * inclusive begin/end date conditions. For writeoffdate it also calls a remote write-off service
 * to add a lower bound on bookdate. The entity field is set at the start of getQFilter and read by
 * getCalOrgField, so org matching depends on that order.
 */
package kd.fi.cal.formplugin.compare;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.AbstractFilterContantParser;
import kd.bos.entity.filter.FilterContantParserArgs;
import kd.bos.entity.filter.FilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 成本计算-期间自定义条件
 * 
 */
public class CalPeriodCustomComparePlugin extends AbstractFilterContantParser {

	private final static Log log = LogFactory.getLog(CalPeriodCustomComparePlugin.class);
    /**
     * 上期
     */
    public static final String CAL_PREPERIOD = "1889913855992588288";
    /**
     * 当前期间
     */
    public static final String CAL_CURPERIOD = "1889914094103231488";
    /**
     * 下期
     */
    public static final String CAL_NEXTPERIOD = "1889913486189198336";
    /**
     * Holds the main entity name of the current filter and is overwritten on each getQFilter call;
     * getCalOrgField uses it to choose the org field prefix.
     */
    private String entity;
	
	/*
	 * 设置当前期间、下期、上期的QFilter
	 * */
	@SuppressWarnings("unchecked")
	@Override
	protected QFilter getQFilter(FilterContantParserArgs args) {
		entity = args.getMainEntityType().getName();
		// 获取对应期间的起始/结束日期
        Set<Long> acctIdSet = new HashSet<>(16);
        Set<Long> curPeriodIdSet = new HashSet<>(16);
        collectAcctIdsAndPeriodIds(args, acctIdSet, curPeriodIdSet);
        // With no current period found, getBookDateFilter(null, …) returns a condition that no
        // date can satisfy, so the list shows nothing.
        if (curPeriodIdSet.isEmpty()) {
        	log.info("CalPeriodCustomComparePlugin-期间ids为空");
            return getBookDateFilter(null, args.getFieldName());
        }
        // The set holds exactly one id here, because collectAcctIdsAndPeriodIds throws when there
        // are more. acctIdSet is non-empty because an account id is added with every period id.
        Long onePeriodId = curPeriodIdSet.iterator().next();
        Long oneAcctId = acctIdSet.iterator().next();
        DynamicObject periodDyc = getPeriodDyc(args, onePeriodId, oneAcctId);
        log.info("CalPeriodCustomComparePlugin-期间==》{}", periodDyc == null ? 0L : periodDyc.getPkValue());
        QFilter bookDateFilter = getBookDateFilter(periodDyc, args.getFieldName());
        // Only the write-off date field gets the extra book-date bound, and only when a period was
        // resolved.
        if("writeoffdate".equals(args.getFieldName()) && periodDyc != null){
			List<Map<String, Object>> paramList = new ArrayList<>(8);
			Map<String,Object> paramMap = new HashMap<>(8);
			paramMap.put("writeoffperiodid", periodDyc.getLong("id"));
			paramMap.put("billtype", "cal_costrecord_subentity");
			paramMap.put("fieldname", "writeoffdate");
			paramMap.put("accountids", new ArrayList<>(acctIdSet));
			paramList.add(paramMap);
			Map<String, Object> resultMap = null;
			try {
				 // Any failure is logged and swallowed, so the filter falls back to the plain
				 // period range.
				 resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "cal",
							"WriteOffService","getMinBookdateByAccountPeriodId",
						    new Object[]{paramList});
			} catch (Exception e){
				log.error("CalPeriodCustomComparePlugin-获取最小记账日期失败",e);
			}
			if(resultMap != null){
				Map<String, Object> result = (Map<String, Object>)resultMap.get("resultdata");
				if(result != null){
					Date minDate = null;
					for (Map.Entry<String, Object> entry : result.entrySet()) {
						// Each result value is walked as nested arrays: element 1 of the value,
						// element 1 of that, then element 2 taken as a Date. The earliest such
						// date across all entries is kept.
						Object[] data = ((Object[])entry.getValue());
						Object[] dates = ((Object[])data[1]);
						Object[] bookdateObj = ((Object[])dates[1]);
						Date date = ((Date)bookdateObj[2]);
						if (minDate == null || date.before(minDate)){
							minDate = date;
						}
					}
					if(minDate != null){
						// This narrows the range on the bookdate field, not on the filtered field,
						// to dates no earlier than the minimum returned.
						bookDateFilter.and("bookdate", ">=", minDate);
					}
				}
			}
		}
        return bookDateFilter;
	}

    /**
     * <p>收集核算组织ID、成本核算账簿ID、当前期间ID</p>
     */
    private void collectAcctIdsAndPeriodIds(FilterContantParserArgs args, Set<Long> acctIdSet, Set<Long> curPeriodIdSet) {
        List<FilterRow> filterRows = args.getFilterRows();
        
        // Starting from "1=1" lets each org or account condition be and-ed on; if the filter has
        // no such rows, every system-control record is queried.
        QFilter sysCtrlF = QFilter.of("1=1");
        for(FilterRow filterRow : filterRows) {
            // Rows are matched by field-name prefix, so any subfield of the org or cost-account
            // field counts, for example "calorg.id".
            boolean isOrg = filterRow.getFilterField().getFieldName().startsWith(getCalOrgField());
            boolean isAcct = filterRow.getFilterField().getFieldName().startsWith(getCostAcctField());
            if(!isOrg && !isAcct){
            	continue;
            }
            QFilter filter =  filterRow.getFilterResult().getQFilter() ;

            // When a row has no ready QFilter, an "in" condition is built from its raw values. For
            // long properties the string values are parsed first, so ["100","200"] becomes [100L,
            // 200L].
            if(filter== null) {
                // 无过滤结果时按字段值构造 in 条件
                Class<?> propertyType = filterRow.getFilterField().getFieldProp().getPropertyType();
                Object valueToFilter = filterRow.getValue() ;
                if ("long".equals(propertyType.getTypeName())) {
                    // 需要按 long 处理
                    valueToFilter = filterRow.getValue().stream().map(Long::parseLong).collect(Collectors.toList());
                }

                filter = new QFilter( filterRow.getFilterField().getFieldName(), "in",valueToFilter );
            }
            
            if(isOrg) {
                // Field paths are rewritten from the list entity's names to cal_sysctrlentity's,
                // since the query runs against that entity.
                replaceFieldKey(filter, getCalOrgField(), "org.");
            }
            
            else if(isAcct) {
                replaceFieldKey(filter, getCostAcctField(), "entry.costaccount.");
            }

            sysCtrlF.and(filter);
        }

        DataSet sysCtrlDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_sysctrlentity",
            "entry.costaccount acctid,entry.currentperiod,entry.currentperiod.begindate,entry.currentperiod.enddate",
            sysCtrlF.toArray(), null);

        try {
            for(Row row : sysCtrlDs) {
                Long curPeriodId = row.getLong("entry.currentperiod");
                // Accounts without a current period are skipped entirely, so they add neither an
                // account id nor a period id.
                if (curPeriodId == null) {
                    continue;
                }
                acctIdSet.add(row.getLong("acctid"));
                curPeriodIdSet.add(curPeriodId);
            }
        } finally {
            sysCtrlDs.close();
        }

        // 所选组织的账簿当前期间不一致时，不支持按上期、当前期间、下期查询
        if (curPeriodIdSet.size() > 1) {
            // More than one distinct current period means "current period" is ambiguous, so the
            // query is refused with a business exception.
            String msg = ResManager.loadKDString("所选组织的账簿当前期间不一致，不支持按期间查询数据，请选择日期范围进行查询或者只查询当前期间一致的账簿。", "CalPeriodCustomComparePlugin_0", "fi-cal-formplugin");

            throw new KDBizException(msg);
        }
    }
    
    private void replaceFieldKey(QFilter filter, String srcField, String tgtField) {
        // For example, with srcField "calorg." and tgtField "org.", "calorg.id" becomes "org.id".
        String replaceField = filter.getProperty().replace(srcField, tgtField);
        filter.__setProperty(replaceField);
        
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        for(QFilter.QFilterNest nest : nests) {
            QFilter curFilter = nest.getFilter();
            int index = curFilter.getProperty().indexOf(".");
            String curReplaceField = curFilter.getProperty().replace(srcField, tgtField); 
            // A nested property with no dot becomes the target prefix without its trailing dot;
            // "entry.costaccount." gives "entry.costaccount".
            if(index < 0) {
                curReplaceField = tgtField.substring(0,tgtField.length()-1);
            }

            curFilter.__setProperty(curReplaceField);
        }
    }

    /**
     * <p>根据期间ID、成本核算账簿ID获取期间</p>
     */
    private DynamicObject getPeriodDyc(FilterContantParserArgs args, Long onePeriodId, Long oneAcctId) {
        DynamicObject periodDyc = null;
        // A period id of 0 gives null, which getBookDateFilter turns into a filter that matches
        // nothing.
        if (onePeriodId.equals(0L)) {
            return periodDyc;
        }
        FilterRow curFilterRow = args.getFilterRow();
        // The filter row's compare-type id picks the lookup; any other id leaves periodDyc null.
        boolean isPrePeriod = CAL_PREPERIOD.equals(curFilterRow.getCompareType().getId());
        boolean isCurPeriod = CAL_CURPERIOD.equals(curFilterRow.getCompareType().getId());
        boolean isNextPeriod = CAL_NEXTPERIOD.equals(curFilterRow.getCompareType().getId());
        if (isPrePeriod) {
            periodDyc = this.getPreviousPeriod(onePeriodId);
        } else if (isCurPeriod) {
            // The current period is reloaded through the account's system-control entry rather
            // than from the period id already collected.
            periodDyc = this.getCurrentPeriod(oneAcctId);
        } else if (isNextPeriod) {
            periodDyc = this.getNextPeriod(onePeriodId);
        }
        return periodDyc;
    }

    /**
     * <p>根据期间对象生成记账日期的过滤条件</p>
     */
    private QFilter getBookDateFilter(DynamicObject periodDyc,String fieldName) {
        String bookDateField = fieldName;
        QFilter bookDateFilter = null;
        if (periodDyc == null) {
            Date now = TimeServiceHelper.now();
            // When no period is available, the conditions "> now" and "< now" together can never
            // both hold, giving an empty result.
            bookDateFilter = new QFilter(bookDateField, ">", now);
            bookDateFilter.and(new QFilter(bookDateField, "<", now));
        } else {
            Date beginDate = periodDyc.getDate("begindate");
            Date endDate = periodDyc.getDate("enddate");
            // Both bounds are inclusive, so records on the period's begin and end dates are
            // included.
            bookDateFilter = new QFilter(bookDateField, ">=", beginDate);
            bookDateFilter.and(new QFilter(bookDateField, "<=", endDate));
        }

		return bookDateFilter;
    }

	@Override
	protected String getScriptFilter(FilterContantParserArgs filterContantParserArgs) {
		// Returning null means this parser adds no script-side filter; only the QFilter from
		// getQFilter applies.
		return null;
	}
	
	private String getCostAcctField() {
        return "costaccount.";
    }
	
	private String getCalOrgField() {
		String calOrgField = "calorg.";
		// The two price bill entities name their org field "org" instead of "calorg", so rows with
		// that prefix are the ones matched.
		boolean isFieldNameOrg = "cal_price_provbill".equals(entity) || "cal_price_revbill".equals(entity);
		if(isFieldNameOrg){
			calOrgField = "org.";
		}
		return calOrgField;
	}
	
	/**
	 * <pre>
	 * 根据当前期间，查询上期。
	 * 条件： 1.期间类型一致；2.同一财年中期间号更小，或财年更小；
	 * 	     	3.排除调整期间；4.按财年、期间号降序。
	 * 	    	 如果有值，取第一行的期间 作为上期；   
	 * </pre>
	 * */
	public DynamicObject getPreviousPeriod(Object curPeriodId) {
		
		if(curPeriodId == null) return null;
		
		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
		
		Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue(); //期间类型
       	//期间类型必须相同
        QFilter filterType = new QFilter("periodtype.id", "=",  periodtypeid);
		//是同一个财年,比当前期间小
		QFilter filterYear = new QFilter("periodyear", "=",  currPeriod.getInt("periodyear"));
		QFilter filterNum = new QFilter("periodnumber", "<", currPeriod.getInt("periodnumber"));
		// The combined condition is (same year AND smaller period number) OR earlier year. For
		// year Y, period 1, only periods of earlier years qualify, and the descending sort puts
		// the last non-adjusting period of year Y-1 first.
		QFilter pfilter = filterYear.and(filterNum);
		//比当前期间对应的财年小的所有期间
		QFilter pYear = new QFilter("periodyear","<",currPeriod.getInt("periodyear"));     
		pfilter.or(pYear);   
		//非调整期间
		QFilter q = new QFilter("isadjustperiod", "=", '0');
		
		DynamicObjectCollection cols = 
				QueryServiceHelper.query(entityName, "id",
						new QFilter[] {filterType, pfilter, q}, "periodyear desc, periodnumber desc");
		if (cols.size() > 0) {
			// The query returns only ids, so the nearest match is loaded again in full to supply
			// begindate and enddate.
			return BusinessDataServiceHelper.loadSingle(cols.get(0).getLong("id"), type);
		}
		return null;
	}
	
    /**
     * 根据成本核算账簿获取当前期间
     */
    @SdkDeprecated
    public DynamicObject getCurrentPeriod(Long costAccountID) {
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        if (sysCtrl != null) {
            return sysCtrl.getDynamicObject("currentperiod");
        }
        return null;
    }

    /**
     * 根据成本核算账簿获取核算系统控制分录.
     */
    public DynamicObject getSysCtrlEntity(Long costAccountID) {
        DynamicObject retValue = null;
        QFilter filter = new QFilter("entry.costaccount.id", "=", costAccountID);
        String fields = "org,entry.currentperiod,entry.startperiod,entry.costaccount," 
        		+"entry.currentperiod.begindate,entry.currentperiod.enddate,entry.currentperiod.periodyear,entry.currentperiod.periodnumber," 
        		+"entry.startperiod.id,entry.startperiod.begindate,entry.startperiod.enddate,entry.calpolicy,"
        		+"entry.calpolicy.periodtype,entry.isenabled";
        DynamicObject sysPeriod = BusinessDataServiceHelper.loadSingle("cal_sysctrlentity", 
        		fields,new QFilter[] {filter});
        if (sysPeriod == null) {
            return null;
        }
        // 查找对应成本核算账簿的分录
        DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");
        // A system-control record holds several entries, so the entry whose cost account equals
        // the requested id is picked; if none matches, the method returns null.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entryInfo = entrys.get(i);
            long recordCostAccountID = entryInfo.getLong("costaccount.id");
            if (costAccountID.longValue() == recordCostAccountID) {
                retValue = entryInfo;
                break;
            }
        }
        return retValue;
    }
    
	/**
	 * <pre>
	 * 根据当前期间，查询下期。
	 * 条件： 1.期间类型一致；2.同一财年中期间号更大，或财年更大；
	 * 	     	3.排除调整期间；4.按财年、期间号升序。
	 * 	    	 如果有值，取第一行的期间 作为下期；   
	 * </pre>
	 * */
	public DynamicObject getNextPeriod(Object curPeriodId) {
		
		if(curPeriodId == null) return null;
		
		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
		
		Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue(); //期间类型
		//期间类型必须相同
		QFilter filterType = new QFilter("periodtype.id", "=",  periodtypeid);
		//是同一个财年,比当前期间大
		QFilter filterYear = new QFilter("periodyear", "=",  currPeriod.getInt("periodyear"));
		QFilter filterNum = new QFilter("periodnumber", ">", currPeriod.getInt("periodnumber"));
		QFilter pfilter = filterYear.and(filterNum);
		//比当前期间对应的财年大的所有期间
		QFilter pYear = new QFilter("periodyear",">",currPeriod.getInt("periodyear"));     
		// This mirrors getPreviousPeriod: (same year AND larger number) OR later year, sorted
		// ascending. For the last period of year Y, the result is the first non-adjusting period
		// of year Y+1.
		pfilter.or(pYear);   
		//非调整期间
		QFilter q = new QFilter("isadjustperiod", "=", '0');
		
		DynamicObjectCollection cols = 
				QueryServiceHelper.query(entityName, "id",
						new QFilter[] {filterType, pfilter, q}, "periodyear asc, periodnumber asc");
		if (cols.size() > 0) {
			return BusinessDataServiceHelper.loadSingle(cols.get(0).getLong("id"), type);
		}
		return null;
	}

}
