/*
 * Opens the vouchers linked to the selected bills: general ledger vouchers and subledger
 * ("fah_subledger") entries. A bill view must hold a saved bill before the operation runs. The
 * selected ids are then resolved through DapVoucherUtil, grouped by bill type when the entity is
 * "ai_event". A single voucher opens as a bill in a new tab, several open as a filtered list.
 */
package kd.bos.ext.fi.ai.operate;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.FahPermissionUtil;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TraceVoucher extends FormOperate {

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        // Short-circuits: the save check runs only if the base pre-check passes.
        return super.beforeInvokeOperation(result) && isSaveBill();
    }

    boolean isSaveBill() {
        // Only bill views are checked. List views always pass, and an empty selection is caught
        // later.
        if ((getView() instanceof IBillView)) {
            IBillModel billModel = (IBillModel) getView().getModel();
            String pkValue = billModel.getPKValue() == null ? "" : billModel.getPKValue().toString();
            // A null key becomes "", and a key of "0" also counts as an unsaved bill.
            if (StringUtils.isBlank(pkValue) || pkValue.equals("0")) {
                getView().showTipNotification(ResManager.loadKDString("请先保存单据。", "TraceVoucher_0", "bos-ext-fi"));
                return false;
            }
        }
        return true;
    }

    @Override
    protected OperationResult invokeOperation() {
        //获取要联查凭证的单据列表
        Set<Object> billIds = getSelectedBillIds();
        // Returning null means no operation result is produced. The tip is the only feedback.
        if (billIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要联查的数据。", "TraceVoucher_1", "bos-ext-fi"));
            return null;
        }

        Set<Long> vchIdsSet = new HashSet<>(billIds.size());
        Set<Long> xlaIdsSet = new HashSet<>(billIds.size());
        String entityId = getEntityId();
        // Event records can mix bill types, so ids are grouped per type and each group's voucher
        // and subledger ids are merged into the two sets.
        if ("ai_event".equals(entityId)) {
            //根据业务类型分组
            Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(billIds.stream().map(e -> (Long) e).collect(Collectors.toList()));
            //遍历分组获取对应的总账凭证id、 分类账
            for (Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
                String billType = billTypeGroup.getKey();
                List<Long> subIds = billTypeGroup.getValue();
                List<Object> collect = subIds.stream().map(e -> (Object) e).collect(Collectors.toList());
                // 获取凭证Id
                Set<Long> vchIds = DapVoucherUtil.getBuildData(collect, billType);
                // 获取分类账Id
                Set<Long> xlaIds = DapVoucherUtil.getBuildXlaData(collect, billType);
                vchIdsSet.addAll(vchIds);
                xlaIdsSet.addAll(xlaIds);
            }
        } else {
            // Any other entity uses its own id as the bill type for both lookups.
            vchIdsSet = DapVoucherUtil.getBuildData(billIds, entityId);
            xlaIdsSet = DapVoucherUtil.getBuildXlaData(billIds, entityId);
        }

        if (vchIdsSet.isEmpty() && xlaIdsSet.isEmpty()) {
            String msg = ResManager.loadKDString("单据没有关联的凭证。", "TraceVoucher_4", "bos-ext-fi");
            getView().showTipNotification(msg);
            return null;
        } else if (vchIdsSet.size() == 1 && vchIdsSet.iterator().next() == 0) {
            getView().showTipNotification(ResManager.loadKDString("单据生成的凭证无需传递总账。",
                    "TraceVoucher_5", "bos-ext-fi"));
            if (xlaIdsSet.isEmpty()) {
                return null;
            }
            vchIdsSet = new HashSet<>();
        }
        //传递总账
        if (!vchIdsSet.isEmpty()) {
            // The voucher form id is resolved from the first voucher id alone and used for the
            // whole set.
            String entity = (String) DispatchServiceHelper.invokeBizService("fi",
                    "ai", "BuildVoucherService", "getVoucherEntity", new Object[]{vchIdsSet.iterator().next()});
            showGlVoucher(entity, vchIdsSet);
        }
        //传递分类账
        if (!xlaIdsSet.isEmpty()) {
            showSubledger("fah_subledger", xlaIdsSet);
        }
        return null;
    }


    private void showGlVoucher(String entity, Set<Long> voucherids) {
        // 单条，跳转
        if (voucherids.size() == 1) {
            //单条，跳转到表单
            long voucherId = voucherids.iterator().next();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(voucherId);
            showParameter.setFormId(entity);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            long orgId = 0;
            // Reads the voucher's org. orgId stays 0 if no row matches, and with several rows the
            // last one wins.
            try (DataSet ds = QueryServiceHelper.queryDataSet("TraceVoucher_queryvoucher",
                    entity, "org", new QFilter[]{new QFilter("id", "=", voucherId)},
                    null)) {
                for (Row row : ds) {
                    orgId = row.getLong("org");
                }
            }
            long userId = Long.parseLong(RequestContext.get().getUserId());
            int i = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "83bfebc8000017ac", entity, "4715a0df000000ac");
            // A permission check result of 1 opens the voucher editable. Any other value opens it
            // read-only.
            if (i == 1) {
                showParameter.setStatus(OperationStatus.EDIT);
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
            }

            //联查过来的单据按开关设置成无权限过滤的。
            FahPermissionUtil.setIgnorePermissionIfFlagEnabled(showParameter);

            getView().showForm(showParameter);
        } else {
            //多条，跳转到列表, 传入所选的总账凭证id、组织、账簿类型字段
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(entity);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            FahPermissionUtil.setIgnorePermissionIfFlagEnabled(showParameter);
            for (Long pkid : voucherids) {
                showParameter.addLinkQueryPkId(pkid);
            }
            // The list gets the linked ids plus empty "org" and "booktype" parameters, with both
            // filter panels hidden.
            showParameter.getCustomParams().put("org", "");
            showParameter.getCustomParams().put("booktype", "");
            getView().showForm(showParameter);
        }
    }

    private void showSubledger(String entity, Set<Long> subledgerIds) {
        // Subledger entries always open read-only, with no permission check. A single id opens the
        // bill, several open a list.
        if (subledgerIds.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(entity);
            showParameter.setPkId(subledgerIds.iterator().next());
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(entity);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            subledgerIds.forEach(showParameter::addLinkQueryPkId);
            getView().showForm(showParameter);
        }
    }

    @Override
    protected void afterInvokeOperation(OperationResult opResult) {

    }


    /**
     * Same key rules as FahOperateUtil.getSelectedBillIds, but returns a new mutable set of
     * Object. Non-Long keys are skipped, and other view types give an empty set.
     */
    protected Set<Object> getSelectedBillIds() {
        Set<Object> billIds = new HashSet<>();
        if (getView() instanceof IListView) {
            IListView listView = (IListView) getView();
            for (ListSelectedRow row : listView.getSelectedRows()) {
                if (row.getPrimaryKeyValue() instanceof Long) {
                    Long billId = (Long) row.getPrimaryKeyValue();
                    billIds.add(billId);
                }
            }
        } else if (getView() instanceof IBillView) {
            IBillView billView = (IBillView) getView();
            IBillModel billModel = (IBillModel) billView.getModel();
            if (billModel.getPKValue() instanceof Long) {
                Long billId = (Long) billModel.getPKValue();
                billIds.add(billId);
            }
        }
        return billIds;
    }
}
