/*
 * Checks bills against the project budget service before an operation and records its verdict on
 * the entities. validate() first reads an application parameter. When it is true, all bills go to
 * the service in one batchValidateBudget call; otherwise only a single bill is allowed, and it is
 * sent to validateBudget. Either way the returned object goes to setErrorMsg, which turns the
 * service's flags into errors or warnings on every entity.
 */
package kd.bos.ext.pmgt.validate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * <p>
 * 项目管理-预算更新校验器，调用项目云预算服务进行校验
 * 
 */
public class ProjectBudgetUpdateValidator extends AbstractValidator {


    @Override
    public void validate() {
        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = getDataEntities();

        boolean enableBatchOp = enableBatchOpParam();
        if (enableBatchOp) {
            List<DynamicObject> bills = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                    .collect(Collectors.toList());
            Object result = DispatchServiceHelper.invokeBizService("pmgt", "pmbs",
                    "ProjectBudgetService", "batchValidateBudget", new Object[] { bills, operateKey });
            setErrorMsg(dataEntities, result);
        } else {
            // Without batch mode a multi-row operation fails as a whole by exception rather than
            // marking single rows, and the user is told to pick one record.
            if (dataEntities.length > 1) {
                throw new KDBizException(ResManager.loadKDString("受项目云预算控制的单据，不支持批量操作业务，请只选择一条记录。",
                        "ProjectBudgetUpdateValidator_0", "bos-ext-fi"));
            }
            DynamicObject bill = dataEntities[0].getDataEntity();
            Object result = DispatchServiceHelper.invokeBizService("pmgt", "pmbs",
                    "ProjectBudgetService", "validateBudget", new Object[] { bill, operateKey });
            setErrorMsg(dataEntities, result);
        }
    }

    /**
     * Returns false unless a parameter row for the fixed app id and key holds the text true,
     * compared without case; values other than true or false are ignored, and when several rows
     * match, the last recognized one in iteration order decides.
     */
    private static boolean enableBatchOpParam() {
        boolean enableBatchOp = false;
        QFilter qFilter = new QFilter("appid", "=", "03PF22H/7KKW");
        qFilter.and("key", "=", "PMGT_BUDGET_ENABLE_BATCH_OP");
        Map<Object, DynamicObject> customParamAppMap = BusinessDataServiceHelper.loadFromCache("bos_customparam_app",
                "id,value", new QFilter[] { qFilter });
        if (!customParamAppMap.isEmpty()) {
            Set<Map.Entry<Object, DynamicObject>> customParamApps = customParamAppMap.entrySet();
            for (Map.Entry<Object, DynamicObject> customParamApp : customParamApps) {
                DynamicObject dyObj = customParamApp.getValue();
                Object value = dyObj.get("value");
                if (value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false"))) {
                    enableBatchOp = Boolean.parseBoolean(value.toString());
                }
            }
        }
        return enableBatchOp;
    }

    private void setErrorMsg(ExtendedDataEntity[] dataEntities, Object result) {
        // The result's type is not fixed here, so it is first converted with fastjson and reparsed
        // as text into a JSONObject to read outOfControl, outOfRemind and msg uniformly.
        Object resultObject = JSON.toJSON(result);
        JSONObject resultJson = JSON.parseObject(resultObject.toString());
        boolean outOfControl = resultJson.getBoolean("outOfControl");
        boolean outOfRemind = resultJson.getBoolean("outOfRemind");
        String msg = resultJson.getString("msg");
        // Without a message nothing is recorded, even if a flag is set.
        if (StringUtils.isEmpty(msg)) {
            return;
        }
        // Control takes precedence, so when both flags are set only errors are added; in batch
        // mode the one message goes on every entity, not only on those over budget.
        if (outOfControl) {// 超过预警值且控制，设置错误提示
            for (ExtendedDataEntity dataEntity : dataEntities) {
                addErrorMessage(dataEntity, msg);
            }
        } else if (outOfRemind) { // 超过预警值但不控制，设置警告提示
            for (ExtendedDataEntity dataEntity : dataEntities) {
                addWarningMessage(dataEntity, msg);
            }
        }
    }
}
