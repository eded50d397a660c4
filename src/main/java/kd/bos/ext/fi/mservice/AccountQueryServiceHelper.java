/*
 * Static wrappers that run general-ledger account queries through the fi/gl "AccountQuerySDK"
 * business service. Each one builds an AccountQueryParam from the select fields, chart id and org,
 * then sets a cut-off (period id or date, or none) and any extension filters. Some also set parent
 * long numbers or flexes. It calls validate() once every setter has run and passes the param to a
 * remote method whose name mostly matches the wrapper's. The wrapper then unwraps the DataSet from
 * the DataSetDTO reply.
 */
package kd.bos.ext.fi.mservice;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.ext.fi.bd.DataSetDTO;
import kd.bos.ext.fi.bd.account.AccountQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

/**
 * 科目查询服务
 */
@SdkService(name = "\u603b\u8d26\u79d1\u76ee\u67e5\u8be2\u670d\u52a1")
public class AccountQueryServiceHelper {

	/**
	 * 查总账科目
	 * @param selectFields 查询的字段
	 * @param orgId 业务组织ID
	 * @param accountTableId 科目表ID
	 * @param endPeriodId 截止期间ID
	 * @param accountExtFilters 扩展过滤条件
	 * @return 数据集
	 */
	public static DataSet query(String selectFields, Long orgId, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters) {
		// create takes the chart id before the org id, the reverse of this method's parameter
		// order, so keep the argument order when copying this line.
		AccountQueryParam param = AccountQueryParam.create(selectFields, accountTableId, orgId);
		param.setEndPeriodId(endPeriodId);
		// A null filter list leaves the extension filters unset, while an empty list sets an empty
		// array.
		if(accountExtFilters != null) {
			param.setExtQFilters(accountExtFilters.toArray(new QFilter[0]));
		}
		// validate runs after every setter so it checks the finished param, and anything it throws
		// stops the method before the remote call is made.
		param.validate();
		// The reply must be a DataSetDTO or the cast throws ClassCastException, and a null reply
		// makes the next line throw NullPointerException.
		DataSetDTO data = (DataSetDTO)DispatchServiceHelper.invokeBizService("fi", "gl", "AccountQuerySDK", "query", new Object[]{param});
		return data.getDataSet();
	}
	
	/**
	 * 查总账科目
	 * @param selectFields 查询的字段
	 * @param orgId 业务组织ID
	 * @param accountTableId 科目表ID
	 * @param endDate 截止日期
	 * @param accountExtFilters 扩展过滤条件
	 * @return 数据集
	 */
	public static DataSet query(String selectFields, Long orgId, long accountTableId, Date endDate, List<QFilter> accountExtFilters) {
		AccountQueryParam param = AccountQueryParam.create(selectFields, accountTableId, orgId);
		// This overload is identical to the period version except that the cut-off is a date
		// instead of a period id.
		param.setEndDate(endDate);
		if(accountExtFilters != null) {
			param.setExtQFilters(accountExtFilters.toArray(new QFilter[0]));
		}
		param.validate();
		DataSetDTO data = (DataSetDTO)DispatchServiceHelper.invokeBizService("fi", "gl", "AccountQuerySDK", "query", new Object[]{param});
		return data.getDataSet();
	}
	
	/**
	 * 含历史的总账信息查询，查数日期为具体日期而不是只能为期间
	 * @param selectFields 查询的字段
	 * @param orgId 业务组织ID
	 * @param accountTableId 科目表ID
	 * @param endDate 查询日期
	 * @param accountExtFilters 扩展过滤条件
	 * @return 数据集
	 */
	public static DataSet queryWithHistory(String selectFields, Long orgId, long accountTableId, Date endDate, List<QFilter> accountExtFilters) {
		AccountQueryParam param = AccountQueryParam.create(selectFields, accountTableId, orgId);
		param.setEndDate(endDate);
		if(accountExtFilters != null) {
			param.setExtQFilters(accountExtFilters.toArray(new QFilter[0]));
		}
		param.validate();
		// The param is built the same way as query with a date; only the remote method name
		// differs.
		DataSetDTO data = (DataSetDTO)DispatchServiceHelper.invokeBizService("fi", "gl", "AccountQuerySDK", "queryWithHistory", new Object[]{param});
		return data.getDataSet();
	}

	/**
	 * 使用余额表及日分录数据查询总账数据
	 *
	 * @param selectFields 查询的字段
	 * @param orgId 业务组织ID
	 * @param accountTableId 科目表ID
	 * @param endDate 查询日期
	 * @param accountExtFilters 扩展过滤条件
	 * @return 数据集
	 */
	public static DataSet queryUseAccountData(String selectFields, Long orgId, long accountTableId, Date endDate, List<QFilter> accountExtFilters) {
		AccountQueryParam param = AccountQueryParam.create(selectFields, accountTableId, orgId);
		param.setEndDate(endDate);
		if(accountExtFilters != null) {
			param.setExtQFilters(accountExtFilters.toArray(new QFilter[0]));
		}
		param.validate();
		// The param is the same as in queryWithHistory; the remote queryUseAccountData method
		// decides how the data is read.
		DataSetDTO data = (DataSetDTO)DispatchServiceHelper.invokeBizService("fi", "gl", "AccountQuerySDK", "queryUseAccountData", new Object[]{param});
		return data.getDataSet();
	}
	
	
	/**
	 * Restricts the query to the given parent long numbers and cuts it off at the end period.
	 */
	public static DataSet queryAllSubordinate(String selectFields, Long orgId, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {
		AccountQueryParam param = AccountQueryParam.create(selectFields, accountTableId, orgId);
		param.setEndPeriodId(endPeriodId);
		if(accountExtFilters != null) {
			param.setExtQFilters(accountExtFilters.toArray(new QFilter[0]));
		}
		// The parent numbers are copied into a HashSet, so duplicates collapse, for example
		// ["1001","1001","1002"] becomes two entries, and a null collection throws
		// NullPointerException here.
		param.setLongNums(new HashSet<>(specificParentLongNums));
		param.validate();
		DataSetDTO data = (DataSetDTO)DispatchServiceHelper.invokeBizService("fi", "gl", "AccountQuerySDK", "queryAllSubordinate", new Object[]{param});
		return data.getDataSet();
	}

	/**
	 * No end period or date is set, so the cut-off is left to the remote queryAllSubordinateLatest
	 * method.
	 */
	public static DataSet queryAllSubordinateLatest(String selectFields, Long orgId, long accountTableId, List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {
		AccountQueryParam param = AccountQueryParam.create(selectFields, accountTableId, orgId);
		if(accountExtFilters != null) {
			param.setExtQFilters(accountExtFilters.toArray(new QFilter[0]));
		}
		param.setLongNums(new HashSet<>(specificParentLongNums));
		param.validate();
		DataSetDTO data = (DataSetDTO)DispatchServiceHelper.invokeBizService("fi", "gl", "AccountQuerySDK", "queryAllSubordinateLatest", new Object[]{param});
		return data.getDataSet();
	}
	
	public static DataSet queryAllSubordinateWithFlex(List<String> flexes, String selectFields, Long orgId, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {
		AccountQueryParam param = AccountQueryParam.create(selectFields, accountTableId, orgId);
		param.setEndPeriodId(endPeriodId);
		if(accountExtFilters != null) {
			param.setExtQFilters(accountExtFilters.toArray(new QFilter[0]));
		}
		param.setLongNums(new HashSet<>(specificParentLongNums));
		// The flex list is passed as given, with no null or duplicate check here.
		param.setFlexes(flexes);
		param.validate();
		DataSetDTO data = (DataSetDTO)DispatchServiceHelper.invokeBizService("fi", "gl", "AccountQuerySDK", "queryAllSubordinateWithFlex", new Object[]{param});
		return data.getDataSet();
	}
	
	/**
	 * Builds the same param as queryAllSubordinate and differs only in the remote method name.
	 */
	public static DataSet queryAllSubordinateWithHistory(String selectFields, Long orgId, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {
		AccountQueryParam param = AccountQueryParam.create(selectFields, accountTableId, orgId);
		param.setEndPeriodId(endPeriodId);
		if(accountExtFilters != null) {
			param.setExtQFilters(accountExtFilters.toArray(new QFilter[0]));
		}
		param.setLongNums(new HashSet<>(specificParentLongNums));
		param.validate();
		DataSetDTO data = (DataSetDTO)DispatchServiceHelper.invokeBizService("fi", "gl", "AccountQuerySDK", "queryAllSubordinateWithHistory", new Object[]{param});
		return data.getDataSet();
	}

	/**
	 * Combines flexes with a period cut-off and parent long numbers, then sends them to the
	 * history-and-flex remote method.
	 */
	public static DataSet queryAllSubordinateWithHistoryAndFlex(List<String> flexes, String selectFields, Long orgId, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {
		AccountQueryParam param = AccountQueryParam.create(selectFields, accountTableId, orgId);
		param.setFlexes(flexes);
		param.setEndPeriodId(endPeriodId);
		if(accountExtFilters != null) {
			param.setExtQFilters(accountExtFilters.toArray(new QFilter[0]));
		}
		param.setLongNums(new HashSet<>(specificParentLongNums));
		param.validate();
		DataSetDTO data = (DataSetDTO)DispatchServiceHelper.invokeBizService("fi", "gl", "AccountQuerySDK", "queryAllSubordinateWithHistoryAndFlex", new Object[]{param});
		return data.getDataSet();
	}

}
