/*
 * Builds a query filter that restricts records to the current accounting period of the cost
 * accounts chosen in the user's filter. getQFilter stores the main entity name and then calls
 * collectAcctIdsAndPeriodIds, which rewrites the org and cost-account filter rows onto the
 * system-control entity and reads each matching account's current period. It throws when those
 * accounts disagree on the period. The single period becomes a writeoffdate range. A remote
 * write-off service may also supply an earliest date, which adds a lower bound on bookdate. The
 * entity field must be set before getCalOrgField runs, because it picks the org field prefix from
 * it.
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

/**
 * <p>按核销期间过滤的自定义比较插件</p>
 */
public class CalWriteofPeriodCustomComparePlugin extends AbstractFilterContantParser {

	private static final Log log = LogFactory.getLog(CalWriteofPeriodCustomComparePlugin.class);

	//主实体名称
	private String entity;

	@Override
	protected QFilter getQFilter(FilterContantParserArgs args) {
		MainEntityType main = args.getMainEntityType();
		// Set before collecting ids, because getCalOrgField reads it to choose between the calorg.
		// and org. prefixes.
		this.entity = main.getName();
		Set<Long> acctIdSet = new HashSet<>(16);
		Set<Long> curPeriodIdSet = new HashSet<>(16);
		collectAcctIdsAndPeriodIds(args, acctIdSet, curPeriodIdSet);
		// With no period found, the filter asks for writeoffdate both after and before the current
		// time, so the query matches nothing.
		if (curPeriodIdSet.isEmpty()) {
			log.info("CalWriteofPeriodCustomComparePlugin-期间ids为空");
			return this.getWriteoffdateFilter(null);
		}
		// Any period found here is the only one, because the collector throws on more than one.
		// The account set is never empty at this point, since each row adds to both sets together.
		Long onePeriodId = curPeriodIdSet.iterator().next();
		Long oneAcctId = acctIdSet.iterator().next();
		DynamicObject periodDyc = getPeriodDyc(args, onePeriodId, oneAcctId);
		log.info("CalWriteofPeriodCustomComparePlugin-期间==》{}", periodDyc == null ? 0L : periodDyc.getPkValue());
		//构建过滤函数
		QFilter writeoffDateFilter = this.getWriteoffdateFilter(periodDyc);
		//最小记账日期
		if (periodDyc != null) {
			// A single parameter map carries the period id, the bill type, the date field and
			// every collected account id.
			List<Map<String, Object>> paramList = new ArrayList<>(8);
			Map<String, Object> paramMap = new HashMap<>(8);
			paramMap.put("writeoffperiodid", periodDyc.getLong("id"));
			paramMap.put("billtype", "cal_costrecord_subentity");
			paramMap.put("fieldname", "writeoffdate");
			paramMap.put("accountids", new ArrayList<>(acctIdSet));
			paramList.add(paramMap);
			Map<String, Object> resultMap = null;
			try {
				// A failing call is logged and swallowed, so the filter then keeps only the period
				// range.
				resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "cal",
						"WriteOffService", "getMinBookdateByAccountPeriodId", new Object[] { paramList });
			} catch (Exception e) {
				log.error("CalPeriodCustomComparePlugin-获取最小记账日期失败", e);

			}
			if (resultMap != null) {
				Map<String, Object> result = (Map<String, Object>) resultMap.get("resultdata");
				if (result != null) {
					Date minDate = null;
					// Each value is a nested array whose date sits at data[1][1][2]. The loop
					// keeps the earliest one; for example, with an earlier and a later date, the
					// earlier becomes the bookdate lower bound.
					for (Map.Entry<String, Object> e : result.entrySet()) {
						Object[] data = (Object[]) e.getValue();
						Object[] dates = (Object[]) data[1];
						Object[] bookdateObj = (Object[]) dates[1];
						Date date = (Date) bookdateObj[2];
						if (minDate == null || date.before(minDate)) {
							minDate = date;
						}
					}
					if (minDate != null) {
						writeoffDateFilter.and("bookdate", ">=", minDate);
					}
				}
			}
		}
		return writeoffDateFilter;
	}

	private void collectAcctIdsAndPeriodIds(FilterContantParserArgs args, Set<Long> acctIdSet, Set<Long> curPeriodIdSet) {
		List<FilterRow> filterRows = args.getFilterRows();
		// Starts from an always-true condition so each matching row can be chained with and().
		// With no org or account rows, every system-control row is read.
		QFilter sysCtrlF = QFilter.of("1=1");
		for (FilterRow filterRow : filterRows) {
			// Rows are matched by field-name prefix, so any sub-field such as id or number of the
			// org or account field counts.
			boolean isOrg = filterRow.getFilterField().getFieldName().startsWith(getCalOrgField());
			boolean isAcct = filterRow.getFilterField().getFieldName().startsWith(getCostAcctField());
			if (!isOrg && !isAcct)
				continue;
			QFilter filter = filterRow.getFilterResult().getQFilter();
			// When the row yields no ready filter, an "in" filter is built from the raw values.
			// These are parsed to Long when the property type is long.
			if (filter == null) {
				Class<?> propertyType = filterRow.getFilterField().getFieldProp().getPropertyType();
				Object valueToFilter = filterRow.getValue();
				if ("long".equals(propertyType.getTypeName()))
					valueToFilter = filterRow.getValue().stream().map(Long::parseLong).collect(Collectors.toList());
				filter = new QFilter(filterRow.getFilterField().getFieldName(), "in", valueToFilter);
			}
			// Renames the field onto the system-control entity path, for example calorg.id becomes
			// org.id and costaccount.number becomes entry.costaccount.number.
			if (isOrg)
				replaceFieldKey(filter, getCalOrgField(), "org.");
			else if (isAcct)
				replaceFieldKey(filter, getCostAcctField(), "entry.costaccount.");
			sysCtrlF.and(filter);
		}
		DataSet sysCtrlDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_sysctrlentity",
				"entry.costaccount acctid,entry.currentperiod,entry.currentperiod.begindate,entry.currentperiod.enddate",
				sysCtrlF.toArray(), null);
		try {
			for (Row row : sysCtrlDs) {
				// System-control entries without a current period are ignored and contribute no
				// account either.
				Long curPeriodId = row.getLong("entry.currentperiod");
				if (curPeriodId == null)
					continue;
				acctIdSet.add(row.getLong("acctid"));
				curPeriodIdSet.add(curPeriodId);
			}
		} finally {
			sysCtrlDs.close();
		}
		// Accounts on different current periods cannot share one period range, so the query is
		// refused.
		if (curPeriodIdSet.size() > 1) {
			String msg = ResManager.loadKDString("所选组织的账簿当前期间不一致，不支持按期间查询数据，请选择日期范围进行查询或者只查询当前期间一致的账簿。",
					"CalPeriodCustomComparePlugin_0", "fi-cal-formplugin", new Object[0]);
			throw new KDBizException(msg);
		}
	}


	/**
	 * 替换过滤条件的字段前缀
	 */
	private void replaceFieldKey(QFilter filter, String srcField, String tgtField) {
		// Top-level property: prefix replaced in place. Nested filters: a property with no dot
		// becomes the target without its trailing dot, for example "org." gives "org".
		String replaceField = filter.getProperty().replace(srcField, tgtField);
		filter.__setProperty(replaceField);
		List<QFilter.QFilterNest> nests = filter.getNests(true);
		for (QFilter.QFilterNest nest : nests) {
			QFilter curFilter = nest.getFilter();
			int index = curFilter.getProperty().indexOf(".");
			String curReplaceField = curFilter.getProperty().replace(srcField, tgtField);
			if (index < 0)
				curReplaceField = tgtField.substring(0, tgtField.length() - 1);
			curFilter.__setProperty(curReplaceField);
		}
	}

	//获取期间信息
	private DynamicObject getPeriodDyc(FilterContantParserArgs args, Long onePeriodId, Long oneAcctId) {
		DynamicObject periodDyc = null;
		// A period id of zero is treated as no period, giving the empty-result filter.
		if (onePeriodId.equals(0L))
			return periodDyc;
		else
			periodDyc = getCurrentPeriod(oneAcctId);
		return periodDyc;
	}

	/**
	 * A null period gives an impossible range. Otherwise the range runs from begindate to enddate,
	 * with both ends included.
	 */
	private QFilter getWriteoffdateFilter(DynamicObject periodDyc) {
		String writeoffdateField = "writeoffdate";
		QFilter writeoffdateFilter = null;
		if (periodDyc == null) {
			Date now = TimeServiceHelper.now();
			writeoffdateFilter = new QFilter(writeoffdateField, ">", now);
			writeoffdateFilter.and(new QFilter(writeoffdateField, "<", now));//空( null 表不存在的期间）
		} else {
			Date beginDate = periodDyc.getDate("begindate");
			Date endDate = periodDyc.getDate("enddate");
			writeoffdateFilter = new QFilter(writeoffdateField, ">=", beginDate);
			writeoffdateFilter.and(new QFilter(writeoffdateField, "<=", endDate));
		}
		return writeoffdateFilter;
	}
	
	@Override
	protected String getScriptFilter(FilterContantParserArgs filterContantParserArgs) {
		// No script filter is produced; only the QFilter from getQFilter applies.
		return null;
	}

	/**
	 * 获取字段名替换 key
	 *
	 * @return String
	 */
	private String getCostAcctField() {
		return "costaccount.";
	}

	/**
	 * The two price bill entities name their org field org; every other entity uses calorg.
	 */
	private String getCalOrgField() {
		String calOrgField = "calorg.";
		boolean isFieldNameOrg = "cal_price_provbill".equals(entity) || "cal_price_revbill".equals(entity);
		if (isFieldNameOrg) {
			calOrgField = "org.";
		}
		return calOrgField;
	}

	/**
	 * 获取核算成本中心对应的当前期间
	 */
	public DynamicObject getCurrentPeriod(Long costAccountID) {
		// Returns the currentperiod of the entry that matches the account, or null when no
		// system-control record or entry matches.
		DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
		//判断是否获取当前期间
		if (sysCtrl != null) return sysCtrl.getDynamicObject("currentperiod");
		return null;
	}


	/**
	 * 获取系统控制参数
	 */
	public DynamicObject getSysCtrlEntity(Long costAccountID) {
		DynamicObject retValue = null;
		//查询核算成本中心对应的系统控制参数
		QFilter filter = new QFilter("entry.costaccount.id", "=", costAccountID);
		String fields = "org,entry.currentperiod,entry.startperiod,entry.costaccount,entry" +
				".currentperiod.begindate,entry.currentperiod.enddate,entry.currentperiod.periodyear,entry" +
				".currentperiod.periodnumber,entry.startperiod.id,entry.startperiod.begindate,entry.startperiod" +
				".enddate,entry.calpolicy,entry.calpolicy.periodtype,entry.isenabled";
		// Loads the first system-control header having any entry for the account; the loop below
		// then picks the entry itself.
		DynamicObject sysPeriod = BusinessDataServiceHelper.loadSingle("cal_sysctrlentity",
				fields, new QFilter[]{filter});
		if (sysPeriod == null) return null;
		DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entryInfo = entrys.get(i);
			long recordCostAccountID = entryInfo.getLong("costaccount.id");
			// costAccountID is unboxed here for the numeric comparison.
			if (costAccountID == recordCostAccountID) {
				retValue = entryInfo;
				break;
			}
		}
		return retValue;
	}

}
