/*
 * Checks that each bill in an operation already has a tracking row in t_ai_daptracker on the "gl"
 * route. Every bill without one gets an error. validate collects the bill ids and looks them up
 * per bill type through getBuildAcctJEAndGLBills. That method splits long id lists into batches,
 * and queryTrackedBillIds runs the query for one batch and returns the matching source bill ids.
 */
package kd.bos.ext.fi.ai.v2.fah.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;

/**
 * 功能：判断单据是否已经生成子分类账
 * 
 */
public class ReverseGLAndAcctJEValidator extends AbstractValidator {

	@Override
    public void validate() {
        MainEntityType type = this.validateContext.getBillEntityType();
        
        // The cast requires every bill primary key to be a Long.
        List<Long> idList = new ArrayList<Long>(dataEntities.length);  
        for (ExtendedDataEntity dataObj : dataEntities) {
        	idList.add((Long) dataObj.getBillPkId());
		}
        
        	
        Set<Long> trackedBillIds = new HashSet<Long>(idList.size());
        // "ai_event" records can belong to several bill types, so ids are grouped by bill type and
        // each group is checked against rows of its own type; other entities use the entity name
        // as the single bill type.
        if ("ai_event".equals(entityKey)) {
        	
    		Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(idList);
    		
    		for (Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) { 
    			List<Long> subIdList = billTypeGroup.getValue();
    			String billType = billTypeGroup.getKey();
    			Set<Long> acctJEAndGLBills = getBuildAcctJEAndGLBills(subIdList,billType);
			    trackedBillIds.addAll(acctJEAndGLBills);
    		}
        	
        } else {
        	 trackedBillIds = getBuildAcctJEAndGLBills(idList,type.getName());
        }
        
        // 判断单据是否已经生成子分类账
        for (ExtendedDataEntity dataObj : dataEntities) {
        	// Errors for "ai_event" include the record's number field so the user can tell which
        	// record failed; other bills get a message without it.
        	if (!trackedBillIds.contains(dataObj.getBillPkId())) {
        		if("ai_event".equals(entityKey)) {
        			addErrorMessage(dataObj,
							String.format(
									ResManager.loadKDString(
											"编号“%1$s”尚未生成子分类账。",
											"ReverseGLAndAcctJEValidator_1",
											"bos-ext-fi", new Object[0]),dataObj.getValue("number"))
							);
        		} else {
        			addErrorMessage(
							dataObj,
							ResManager.loadKDString(
									"尚未生成子分类账。",
									"ReverseGLAndAcctJEValidator_2",
									"bos-ext-fi", new Object[0]));
        		}
        	}
        }
    }
	
	/**
	 * 查询已有跟踪记录的单据ID，超过2000条时分批查询
	 */
	private Set<Long> getBuildAcctJEAndGLBills(Collection<Long> billPks,String billType) {
		int size = billPks.size();
		
		// Above 2000 ids the list is queried in batches of at most 2000; for example, 4500 ids
		// give batches of 2000, 2000 and 500, and the last one is flushed by the i == size test.
		if (size > 2000) {
			Set<Long> trackedBillIds = new HashSet<Long>(billPks.size());
			
			Set<Object> batch = new HashSet<>(billPks.size());
			int i = 0;
			for (Object billid : billPks) {
				batch.add(billid);
				i++;
				
				if (i % 2000 == 0 || i == size) {
					String joinids = StringUtils.join(batch.toArray(), ',');
					trackedBillIds.addAll(queryTrackedBillIds(billType, joinids));
					batch.clear();
				}
			}
			
			return trackedBillIds;
		} else {
			// 2000 ids or fewer are joined into one comma-separated list and queried at once.
			String joinids = StringUtils.join(billPks.toArray(), ','); 
			return queryTrackedBillIds(billType, joinids);
		}
		
	}
	
	private Set<Long> queryTrackedBillIds(String billType,String joinids) {
		return DB.query(DBRoute.of("gl"),
				"select fsourcebillid from t_ai_daptracker where fsourcebillid in (" + joinids + ") and fbilltype = ?" ,
				new Object[] {billType},
				e->{
					// Each matching fsourcebillid is added to a set, so several tracker rows for
					// one bill collapse into a single id.
					Set<Long> idSet = new HashSet<Long>(16);
					while (e.next()) {
						idSet.add(e.getLong("fsourcebillid"));
					}
					
					return idSet;
				});
	}

}
