/*
 * Opens the accounting events linked to the selected bills. beforeInvokeOperation cancels the
 * operation for an unsaved bill. invokeOperation gathers the event ids for the selection and opens
 * either one event read-only or a list of all of them. For a single event it first reads the
 * event's org and calls the permission check with it before opening the form. Each early exit
 * shows a tip and returns null, and afterInvokeOperation is empty.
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
import kd.bos.util.CollectionUtils;

/**
 *联查会计事件 
 */
public class TraceFahEvent extends FormOperate{

	@Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        if(!super.beforeInvokeOperation(result)) {
			return false;
		}
        
        // Only a bill view has one current record; a null, blank or "0" primary key means the bill
        // was never saved, so the trace is cancelled with a tip.
        if(getView() instanceof IBillView) {
        	IBillModel billModel = (IBillModel)this.getView().getModel();
			String pkValue = billModel.getPKValue() == null ? "" : billModel.getPKValue().toString();			
			if (StringUtils.isBlank(pkValue) || pkValue.equals("0")) {
				this.getView().showTipNotification(ResManager.loadKDString("请先保存单据。", "TraceFahEvent_0", "bos-ext-fi", new Object[0]));
				return false;
			}
        }
        
        return true;
    }

    @Override
    protected OperationResult invokeOperation() {
    	    	
    	Set<Long> billIds = getSelectedBillIds();    	
    	String entityId = this.getEntityId();
    	if (billIds.isEmpty()) {
    		this.getView().showTipNotification(ResManager.loadKDString("请选择需要联查的数据。", "TraceFahEvent_1", "bos-ext-fi", new Object[0]));
    		return null;
    	}
    	
    	String entity = "fah_event";
    	Set<Long> evtIdsSet = new HashSet<Long>(billIds.size());
    	
    	// "ai_event" ids are grouped by bill type and each group is looked up under its own key,
    	// with all event ids merged into one set so duplicates collapse.
    	if("ai_event".equals(this.getEntityId())) {
    		Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(billIds);
    		
    		for (Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) { 
    			String billType = billTypeGroup.getKey();
    			List<Long> subIds = billTypeGroup.getValue();
    			Set<Long> evtIds = FahVoucherUtil.getBuildEvtData(subIds,billType);
			    evtIdsSet.addAll(evtIds);
    		}
        	
    	} else {
    		// Other entities are looked up in one call with their own entity id as the bill type,
    		// replacing the presized set.
    		evtIdsSet = FahVoucherUtil.getBuildEvtData(billIds,entityId);
    	}
    	
    	
    	if (CollectionUtils.isEmpty(evtIdsSet)) {
    		this.getView().showTipNotification(ResManager.loadKDString("单据没有关联的会计事件。", "TraceFahEvent_2", "bos-ext-fi", new Object[0]));
    		return null;
    	}
    	
    	// A single event opens as a bill form on the fah_event entity; more than one falls through
    	// to the list below.
    	if(evtIdsSet.size() == 1) {
    		long eventId = evtIdsSet.iterator().next();
        	BillShowParameter showParameter = new BillShowParameter();	
        	showParameter.setPkId(eventId);
        	showParameter.setFormId(entity);
        	showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);	
        	// orgId stays 0 when no row matches the event id, and the loop keeps the org of the
        	// last row it reads.
        	long orgId = 0;
        	DataSet ds = QueryServiceHelper.queryDataSet("TraceFahEvent.getOrgForCheckPermission", entity, "org", new QFilter[]{
    				new QFilter("id", "=", eventId)
    		}, null);
        	
    		// The finally block closes the DataSet even when reading a row throws.
    		try {
				for (Row row : ds) {
				    orgId = row.getLong("org"); 
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
    		
    		// The check uses the current user, the org dimension with the event's org, and fixed
    		// ids passed as they stand.
    		long userId =RequestContext.get().getCurrUserId();
        	PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "83bfebc8000017ac", entity, "4715a0df000000ac"); // NOSONAR
        	
        	// The form opens in view status with the right flag already set, so it is shown
        	// read-only.
        	showParameter.setStatus(OperationStatus.VIEW);
        	showParameter.setHasRight(true);
      	
    	    this.getView().showForm(showParameter);
    	} else {
	    	// Several events open the fah_event list limited to these ids, with both filter panels
	    	// hidden and empty org and booktype parameters.
	    	ListShowParameter showParameter = new ListShowParameter();
	    	
	    	showParameter.setBillFormId(entity);
	    	showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	    	showParameter.setShowFilter(false);
	    	showParameter.setShowQuickFilter(false);
	    	
	    	for (Long pkid : evtIdsSet) {
				showParameter.addLinkQueryPkId(pkid);
			}
	    	
	    	showParameter.getCustomParams().put("org", "");
	    	showParameter.getCustomParams().put("booktype", "");
	    	
	    	this.getView().showForm(showParameter);
    	}
    	
        return null;
    }

    @Override
    protected void afterInvokeOperation(OperationResult opResult) {

    }

    protected Set<Long> getSelectedBillIds() {
    	return FahOperateUtil.getSelectedBillIds(getView());
    }
}
