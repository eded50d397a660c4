/*
 * Opens the subledgers built from the selected bills. A bill view must first prove it is saved.
 * The selected ids are then mapped to subledger ids, per actual bill type when the entity is
 * ai_event. A single subledger opens as a read-only bill after an org-level view permission check.
 * Several subledgers open as a list limited to exactly those ids.
 */
package kd.bos.ext.fi.ai.v2.fah.operate;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.FahVoucherUtil;
import kd.bos.ext.fi.ai.operate.FahOperateUtil;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TraceAcctJournalEntry extends FormOperate {
	@Override
	protected boolean beforeInvokeOperation(OperationResult result) {
		// The base checks run first; after that, only bill views are checked, and a null, blank or
		// "0" key is refused.
		if(!super.beforeInvokeOperation(result))
			return false;
		
		if (this.getView() instanceof IBillView) {
            final IBillModel billModel = (IBillModel) this.getView().getModel();
            final String pkValue = (billModel.getPKValue() == null) ? ""
                    : billModel.getPKValue().toString();
            if (StringUtils.isBlank(pkValue) || pkValue.equals("0")) {
            	this.getView().showTipNotification(ResManager.loadKDString("请先保存单据并生成子分类账！","","bos-ext-fi",new Object[0]));
                return false;
            }
        }
		return true;
	}
	
	/**
	 * Returns null on every path, so results reach the user only through notifications and the
	 * forms it opens.
	 */
	@Override
	protected OperationResult invokeOperation() {
		
		
		Set<Long> billIds = getSelectedBillIds();
		if(billIds.isEmpty()) {
			// With nothing selected there is nothing to look up, so a tip ends the operation.
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要联查的数据","","bos-ext-fi",new Object[0]));
			return null;
		}
		
		Set<Long> xlaIds = new HashSet<Long>(billIds.size());
		// ai_event 需按实际单据类型分组查询
		if ("ai_event".equals(getEntityId())) {
            // Each bill type is queried with its own ids and the results are merged. For example,
            // ids {1,2} of type A and {3} of type B give two queries whose union fills xlaIds.
            final Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(billIds);
            for (final Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
                final String billType = billTypeGroup.getKey();
                final List<Long> subIds = billTypeGroup.getValue();
                // 按单据类型查询已生成的子分类账
                final Set<Long> subXlaIds = FahVoucherUtil.getBuildXlaIds(subIds, billType);
                xlaIds.addAll(subXlaIds);
            }
        } else {
            // The returned set replaces the presized one and may be null, which the next check
            // covers.
            xlaIds = FahVoucherUtil.getBuildXlaIds(billIds, getEntityId());
        }
		if (xlaIds == null || xlaIds.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("单据没有关联的子分类账。","","bos-ext-fi",new Object[0]));
			return null;
		}
		
		final String entity = "fah_subledger";
		if(xlaIds.size() == 1) {
			// The only element is the subledger to open.
			long subledgerId = xlaIds.iterator().next();
			
			final BillShowParameter showParameter = new BillShowParameter();
			showParameter.setPkId(subledgerId);
			showParameter.setFormId(entity);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			
			// 构造权限检查数据
			long orgId = 0;
			// Reads the subledger's org for the permission check. If no row comes back, orgId
			// stays 0, and if several rows come back, the last one wins.
			try(DataSet ds = QueryServiceHelper.queryDataSet("TraceAcctJournalEntry_AcctJournalEntry",
					entity,
					"org",
					new QFilter[] { new QFilter("id","=",subledgerId) },
					null)) {
				for (Row row : ds) {
					orgId = row.getLong("org");
				}
			}
			
			// The current user's id is held as a string and parsed for the permission call.
			final long userId = Long.parseLong(RequestContext.get().getUserId());
			// Only a return value of 1 grants the right; any other value denies it.
			final boolean hasViewRight = PermissionServiceHelper.checkPermission(
					userId, 
					"DIM_ORG", 
					orgId, 
					"83bfebc8000017ac", 
					entity, 
					"4715a0df000000ac") == 1;
			if (!hasViewRight) {
				this.getView().showTipNotification(ResManager.loadKDString("没有子分类账的查看权限。","","bos-ext-fi",new Object[0]));
				return null;
			}
			
			showParameter.setStatus(OperationStatus.VIEW);
			// The form opens read-only and is marked as already permitted, because the check above
			// has passed.
			showParameter.setHasRight(true);

            this.getView().showForm(showParameter);
		} else {
			// 打开列表界面
			final ListShowParameter showParameter = new ListShowParameter();
			showParameter.setBillFormId(entity);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setShowFilter(false);
			showParameter.setShowQuickFilter(false);
			// Each subledger id is added as a link-query key, so the list shows just these
			// records.
			for (final Long pkid : xlaIds)
				showParameter.addLinkQueryPkId(pkid);
			// 清空条件栏的值
			showParameter.getCustomParams().put("org", "");
			showParameter.getCustomParams().put("booktype", "");

            this.getView().showForm(showParameter);
		}
		
		return null;
	}

	@Override
	protected void afterInvokeOperation(OperationResult opResult) {
	}
	
	protected Set<Long> getSelectedBillIds(){
		// Selection gathering is delegated to a shared helper that takes the current view.
		return FahOperateUtil.getSelectedBillIds(this.getView());
	}
}
