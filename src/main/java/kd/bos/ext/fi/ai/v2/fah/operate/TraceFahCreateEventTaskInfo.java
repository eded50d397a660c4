/*
 * Opens the generation records behind the selected bills. beforeInvokeOperation cancels the
 * operation for an unsaved bill. invokeOperation then collects the ids of the related generation
 * tasks and shows either one task's result page or a list of all of them. Each early exit shows a
 * tip and returns null instead of an error result, and afterInvokeOperation does nothing.
 */
package kd.bos.ext.fi.ai.v2.fah.operate;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.FahVoucherUtil;
import kd.bos.ext.fi.ai.operate.FahOperateUtil;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.util.CollectionUtils;

/**
 * 查看生成记录 
 */
public class TraceFahCreateEventTaskInfo extends FormOperate{

	@Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        if(!super.beforeInvokeOperation(result)) {
			return false;
		}
		// Only a bill view has a single current record to check; a list view skips this and relies
		// on the empty-selection check in invokeOperation.
		if(getView() instanceof IBillView) {
			IBillModel billModel = (IBillModel)this.getView().getModel();
			String pkValue = billModel.getPKValue() == null ? "" : billModel.getPKValue().toString();
			// A null key is turned into "" above, so a null, blank or "0" primary key all count as
			// an unsaved bill and the operation is cancelled with a tip.
			if (StringUtils.isBlank(pkValue) || pkValue.equals("0")) {
				this.getView().showTipNotification(ResManager.loadKDString("请先保存单据。", "TraceFahCreateEventTaskInfo_0", "bos-ext-fi", new Object[0]));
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
    		this.getView().showTipNotification(ResManager.loadKDString("请选择需要联查的数据。", "TraceFahCreateEventTaskInfo_1", "bos-ext-fi", new Object[0]));
    		return null;
    	}
    	
    	Set<Long> taskIdsSet = new HashSet<Long>(billIds.size());
    	
    	// "ai_event" records can belong to several bill types, so their ids are split into groups
    	// keyed by bill type and each group is looked up under its own key; the task ids are
    	// merged into one set, so a task found by two groups appears once.
    	if("ai_event".equals(this.getEntityId())) {
    		
    		Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(billIds);
    		
    		for (Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) { 
    			String billType = billTypeGroup.getKey();
    			List<Long> subIds = billTypeGroup.getValue();
    			Set<Long> taskIds = FahVoucherUtil.getCreateEvtTaskInfo(subIds,billType);
			    taskIdsSet.addAll(taskIds);
    		}
        	
    	} else {
    		// Any other entity is looked up in one call, with its own entity id as the bill type,
    		// and the returned set replaces the presized one.
    		taskIdsSet = FahVoucherUtil.getCreateEvtTaskInfo(billIds,entityId);
    	}
    	
    	
    	if (CollectionUtils.isEmpty(taskIdsSet)) {
    		this.getView().showTipNotification(ResManager.loadKDString("单据没有关联的会计事件。", "TraceFahEvent_2", "bos-ext-fi", new Object[0]));
    		return null;
    	}
    	
    	String entity = "fah_request_task";
    	// Exactly one task opens its result page directly; for example, two selected bills that
    	// share one task still land here.
    	if(taskIdsSet.size() == 1) {  //打开生成结果页面
    		long taskId = taskIdsSet.iterator().next();
    		
        	FormShowParameter showParameter = new FormShowParameter();
        	showParameter.setFormId("fah_gen_result");
        	showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        	showParameter.setCustomParam("eventGenOpr",  FahVoucherUtil.getTaskType(taskId));// 生成记录类型      	        	
        	showParameter.setCustomParam("requestId", taskId);// 生成记录ID
        	// billId is passed only when one bill was selected, because with several bills there
        	// is no single id to pass.
        	if (billIds.size() == 1) {
            	long billId = billIds.iterator().next();
            	showParameter.setCustomParam("billId", billId);
            }
        	
        	this.getView().showForm(showParameter);
        	
    	} else {
	    	// Two or more tasks open the fah_request_task list limited to exactly these ids, with
	    	// both filter panels hidden so only the linked rows show; org and booktype are handed
	    	// to the list as empty custom parameters.
	    	ListShowParameter showParameter = new ListShowParameter();
	    	
	    	showParameter.setBillFormId(entity);
	    	showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	    	showParameter.setShowFilter(false);
	    	showParameter.setShowQuickFilter(false);
	    	
	    	for (Long pkid : taskIdsSet) {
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
