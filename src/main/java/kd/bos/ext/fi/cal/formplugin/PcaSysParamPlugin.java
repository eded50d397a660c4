/*
 * Guards the profit-center switch on a parameter form. When "profitcenter" is turned on,
 * propertyChanged checks the license, then the accounting organization from the parent view, then
 * that organization's pattern, and then, if a database parameter allows, existing inventory
 * records. If every check passes, it asks for confirmation. confirmCallBack either reverts the
 * switch or locks it and makes "defprofitcenter" visible and required. beforeDoOperation blocks
 * the "donothing" operation while that default is empty, and registerListener limits the default's
 * picker to the profit centers of the same organization.
 */
package kd.bos.ext.fi.cal.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 核算参数：启用利润中心时检查利润中心会计模块许可、组织形态和存货数据，启用后不允许再修改为不启用
 */
public class PcaSysParamPlugin extends AbstractFormPlugin {
	private static final Log logger = LogFactory.getLog(PcaSysParamPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Boolean profitCenter = (Boolean) this.getModel().getValue("profitcenter");
		// An already enabled switch is locked on a new form, the same state confirmCallBack sets
		// after the user accepts.
		if (profitCenter) {
			this.getView().setEnable(false, "profitcenter");
			this.getView().setVisible(true, "defprofitcenter");
		} else {
			this.getView().setVisible(false, "defprofitcenter");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();

		if ("profitcenter".equals(key)) {

			boolean profitCenter = (Boolean) this.getModel().getValue("profitcenter");

			// Only turning the switch on is checked; a false value falls through with nothing
			// done.
			if (profitCenter) {

				// 检查利润中心许可
				boolean hasLicense = checkProfitCenterLicense("bd_profitcenter");
				// Each failed check sets the field back to false and returns, so the confirm
				// dialog is reached only when every check before it passes.
				if (!hasLicense) {
					this.getModel().setValue("profitcenter", false);
					this.getView().showErrorNotification(ResManager.loadKDString(
							"没有“财务+供应链+制造分组”中利润中心会计模块许可，请联系管理员。", "PcaSysParamPlugin_10",
							"bos-ext-fi", new Object[0]));
					return;
				}

				// 获取核算组织
				DynamicObject orgDynamicObj = (DynamicObject) this.getView().getParentView().getModel().getDataEntity()
						.getDynamicObject("orgfield");
				if (orgDynamicObj == null) {
					this.getModel().setValue("profitcenter", false);
					this.getView().showErrorNotification(
							ResManager.loadKDString("请先选择核算组织。", "PcaSysParamPlugin_1", "bos-ext-fi", new Object[0]));
					return;
				}
				long orgId = orgDynamicObj.getLong("id");

				// 判断核算组织形态是否是集团的业务单元
				QFilter filter = new QFilter("id", "=", orgId);
				DynamicObject dynamicObject = (DynamicObject) QueryServiceHelper.queryOne("bos_org",
						"orgpattern.number orgpattern", new QFilter[] { filter });
				// If no organization row is found, the method returns without resetting the field
				// and without showing a confirm.
				if (dynamicObject == null) {
					return;
				}
				String orgpattern = dynamicObject.getString("orgpattern");
				// Only the pattern number "Orgform01" passes; any other value, including null,
				// resets the switch.
				if (!"Orgform01".equals(orgpattern)) {
					this.getModel().setValue("profitcenter", false);
					this.getView().showErrorNotification(ResManager.loadKDString(
							"只支持“形态”是集团的业务单元启用利润中心，且启用后不可修改。", "PcaSysParamPlugin_2",
							"bos-ext-fi", new Object[0]));
					return;
				}

				// 以“标识”检查参数check_profitcenter_data_exist为“是”，做以下检查
				boolean UseDBParam = false;// 通过参数表配置开关
				DynamicObject checkDynamic = QueryServiceHelper.queryOne("cal_dbparam", "value",
						new QFilter[] { new QFilter("key", "=", "check_profitcenter_data_exist") });
				// The inventory check runs when the parameter row is absent or its value is "1";
				// any other stored value skips it.
				if (checkDynamic == null || "1".equals(checkDynamic.getString("value"))) {
					UseDBParam = true;
				}

				if (UseDBParam) {

					// 检查选中组织中是否有存货的数据
					// 检查初始化单和成本核算单
					// （所有业务单元，核算组织）
					List<Long> orgs = new ArrayList<>(16);
					orgs.add(orgId);
					// The search starts from the chosen organization, and the returned list is
					// used as the set of accounting organizations to look through.
					List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(Long.parseLong("10")),
							orgs, true);// 获取下级组织
					// 过滤条件：核算组织在下级组织中且为核算组织
					QFilter dataExistFilter = new QFilter("calorg", "in", orgIds);
					dataExistFilter.and("calorg.fisaccounting", "=", "1");
					boolean dataExist = QueryServiceHelper.exists("cal_initbill", new QFilter[] { dataExistFilter });// 成本初始化单
					// The cost record entity is queried only when no initialization bill matches,
					// so one hit in either entity is enough to reject.
					if (!dataExist) {// 不存在初始化单的场景
						dataExist = QueryServiceHelper.exists("cal_costrecord_subentity",
								new QFilter[] { dataExistFilter });// 成本核算单
					}
					if (dataExist) {
						this.getModel().setValue("profitcenter", false);
						this.getView().showErrorNotification(
								ResManager.loadKDString("已发生存货数据，不允许中途启用利润中心。", "PcaSysParamPlugin_4",
										"bos-ext-fi", new Object[0]));
						return;
					}
				}

				// “启用”后不允许修改为“不启用”，请慎重选择！”
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("profitCenterConfirm", this);
				String confirmTip = ResManager.loadKDString("“启用”后不允许修改为“不启用”，请慎重选择！",
						"PcaSysParamPlugin_5", "bos-ext-fi", new Object[0]);
				this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);

			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		if (callBackId.equals("profitCenterConfirm")) { // 确认是否启用利润中心，选择否时恢复为不启用
			// Any result other than No takes the enabling branch, not only Yes.
			if (MessageBoxResult.No.equals(e.getResult())) {
				this.getModel().setValue("profitcenter", false);
			} else {
				this.getView().setEnable(false, "profitcenter");
				this.getView().setVisible(true, "defprofitcenter");
				BasedataEdit defProfitCenterCtl = (BasedataEdit) this.getView().getControl("defprofitcenter");
				// Marking the default as required on the form matches the check that
				// beforeDoOperation makes before running the operation.
				defProfitCenterCtl.setMustInput(true);
				// 清除利润中心参数缓存
				DispatchServiceHelper.invokeBizService("bd", "bd", "ProfitCenterService", "clearParamCacheMap",
						new Object[] { "enableProfitCenterForAll" });
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		logger.info("PcaSysParamPlugin beforeDoOperation operateKey ==>{}", operateKey);
		if ("donothing".equals(operateKey)) {
			Boolean profitCenter = (Boolean) this.getModel().getValue("profitcenter");
			DynamicObject defProfitCenter = (DynamicObject) this.getModel().getValue("defprofitcenter");
			logger.info("PcaSysParamPlugin beforeDoOperation profitCenter==>{}, defProfitCenter==>{}", profitCenter,
					defProfitCenter);
			// Throwing after cancelling aborts the operation with the message. The
			// enableProfitSettle call below runs for every "donothing" operation that passes this
			// check, whether or not the switch is on.
			if (profitCenter && defProfitCenter == null) {
				args.setCancel(true);
				throw new KDBizException(ResManager.loadKDString("启用利润中心时，默认利润中心必录。", "PcaSysParamPlugin_6",
						"bos-ext-fi", new Object[0]));
			}
			// 启用利润中心结算
			DispatchServiceHelper.invokeBizService("scmc", "ism", "ProfitCenterGetPriceService", "enableProfitSettle",
					new Object[0]);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 默认利润中心按核算组织过滤
		BasedataEdit defProfitCenter = (BasedataEdit) this.getControl("defprofitcenter");
		// The filter is built each time the picker opens, so it follows the parent's current
		// organization.
		defProfitCenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {

			// 获取核算组织
			DynamicObject orgDynamicObj = (DynamicObject) this.getView().getParentView().getModel().getDataEntity()
					.getDynamicObject("orgfield");
			if (orgDynamicObj == null) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("请先选择核算组织。", "PcaSysParamPlugin_1", "bos-ext-fi", new Object[0]));
				return;
			}
			long orgId = orgDynamicObj.getLong("id");

			// 获取当前组织的利润中心
			Set<Long> orgSet = new HashSet<Long>(16);
			orgSet.add(orgId);
			List<Long> ids = null;
			try {
				// The service returns a map keyed by organization id, and any exception from it is
				// rethrown as a KDBizException with the same message.
				Map<Long, List<Long>> map = (Map<Long, List<Long>>) DispatchServiceHelper.invokeBizService("bd", "bd",
						"ProfitCenterService", "getProfitCenterIdsByOrg", new Object[] { orgSet });
				ids = map.get(orgId);
			} catch (Exception exe) {
				throw new KDBizException(exe.getMessage());
			}

			// When the map has no entry for the organization, a single id 0 is used, so the picker
			// is still restricted by an id filter rather than left unfiltered.
			if (ids == null) {
				ids = new ArrayList<>(16);
				ids.add(0L);
			}

			QFilter q = new QFilter("id", "in", ids);
			ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
					.getListFilterParameter();
			List<QFilter> filters = filterParameter.getQFilters();
			// The filter is appended to the picker's existing list filters, so it narrows them
			// rather than replacing them.
			filters.add(q);
		});
	}

	/**
	 * Returns true when either the gray license check or the user's real license check reports a
	 * license, and a null result counts as no license. For example, a null gray result with a real
	 * result that has the license gives true.
	 */
	private boolean checkProfitCenterLicense(String entityName) {
		boolean hasLicense = false;
		LicenseCheckResult grayResult = LicenseGrayServiceHelper.checkGrayLicense(entityName);
		logger.info("PcaSysParamPlugin checkProfitCenterLicense entityName:" + entityName + ",grayResult:" + grayResult);
		if (grayResult != null) {
			logger.info("PcaSysParamPlugin checkProfitCenterLicense grayResult haslicense:"
					+ grayResult.getHasLicense());
		}

		LicenseCheckResult realResult = LicenseServiceHelper
				.checkLicenseRight(RequestContext.get().getCurrUserId(), "516FBN5F9X3S", entityName);
		if (realResult != null) {
			logger.info("PcaSysParamPlugin checkProfitCenterLicense realResult haslicense:"
					+ realResult.getHasLicense());
		}
		logger.info("PcaSysParamPlugin checkProfitCenterLicense entityName:" + entityName + ",realResult:"
				+ realResult);
		if ((grayResult != null && grayResult.getHasLicense()) || (realResult != null && realResult.getHasLicense())) {
			hasLicense = true;
		}
		return hasLicense;
	}
}
