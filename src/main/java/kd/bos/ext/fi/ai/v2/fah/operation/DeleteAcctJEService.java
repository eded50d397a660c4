/*
 * Runs the standard delete, then asks the remote service IDeleteAcctJEService in "fi"/"ai" to
 * delete the journal entries tied to the bills that were deleted. excute calls the parent first
 * and passes on only the successful ids. deleteAcctJE adds any error text the service returns to
 * the same OperationResult. preparePropertys also loads the number field for "ai_event" bills.
 */
package kd.bos.ext.fi.ai.v2.fah.operation;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 删除：同时删除关联的凭证
 *
 */
public class DeleteAcctJEService extends EntityOperateService{
    private static final Log logger = LogFactory.getLog(DeleteAcctJEService.class);

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
    	if("ai_event".equals(this.getBillEntityType().getName())) {
    		fieldKeys.add("number");
    	}
    	super.preparePropertys(fieldKeys);
    }
    
    @Override
    public OperationResult excute(Object[] ids) throws Exception {
        OperationResult result = super.excute(ids);
        // When no bill was deleted, no vouchers need removing, so the remote call is skipped.
        if(result.getSuccessPkIds().isEmpty()) {
            return result;
        }

        return deleteAcctJE(result);
    }

    protected void executeOperate(DynamicObject[] dynamicObjects) {
        
    }
    
    /**
     * 删除关联的凭证。如果凭证无法删除，将错误信息写入操作结果并标记为失败
     */
    OperationResult deleteAcctJE(OperationResult result) {
        String billType = this.getBillEntityType().getName();
        //只查询成功数据
        List<Object> successPkIds = result.getSuccessPkIds();
        // Primary keys arrive as Object; each is turned into a Long through its string form, so a
        // key that is not a decimal number throws NumberFormatException.
        Set<Long> successPkIdSet = successPkIds.stream()
                .map(m -> Long.parseLong(m.toString())).collect(Collectors.toSet());
        //删除总账凭证逻辑走删除会计引擎服务 单独封装
        Map<String, String> paramMap = new HashMap<>(2);
        // The parameter map is empty, so the service receives "{}".
        String paramJsonStr = JSON.toJSONString(paramMap);
        // The service gets the entity name as bill type, the Long id set and the JSON string, and
        // returns error text; null or empty text means no errors.
        String errorMsg = (String) DispatchServiceHelper.invokeBizService("fi", "ai",
                "IDeleteAcctJEService", "deleteAcctJE", new Object[]{billType,successPkIdSet,paramJsonStr});

        //错误信息
        if(StringUtils.isNotEmpty(errorMsg)) {
            try{
                // The text is read as a JSON array of OperateErrorInfo; each entry is added to the
                // result and the result is marked failed, while an empty array leaves the result
                // as it was.
                List<OperateErrorInfo> errorInfoList = JSON.parseArray(errorMsg, OperateErrorInfo.class);
                if(!errorInfoList.isEmpty()) {
                    for(OperateErrorInfo operateErrorInfo : errorInfoList) {
                        result.addErrorInfo(operateErrorInfo);
                    }
                    result.setSuccess(false);
                }
            }catch (Exception e) {
                // Text that cannot be read as such an array is kept as the result message, and the
                // result is still marked failed.
                result.setMessage(errorMsg);
                result.setSuccess(false);
            }
        }
        return result;
    }
}
