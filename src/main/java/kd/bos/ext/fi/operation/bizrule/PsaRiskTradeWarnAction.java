/*
 * Blocks an operation for any bill that the risk-control helper flags under the error-control
 * model, by adding a validator that attaches an error message to each such bill. The validator
 * collects the ids of all entities in the batch and takes the form id from the first entity. It
 * passes both to getErrorMessageInfo, which builds one message per flagged bill id. Messages are
 * attached only to entities whose id maps to a non-empty message. Other entities pass this
 * validator unchanged.
 */
package kd.bos.ext.fi.operation.bizrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.psa.faketran.enums.RiskControlModel;
import kd.bos.ext.fi.psa.faketran.helper.RiskFloatHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

public class PsaRiskTradeWarnAction extends AbstractOpBizRuleAction {

    private static final Log logger = LogFactory.getLog(PsaRiskTradeWarnAction.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Only KDBizException is rethrown from the catch below. Any other failure,
                // including a lookup error, is logged and swallowed, so the validator adds no
                // errors and the operation continues.
                try {
                    logger.info("开始虚假贸易预警服务");
                    // Ids go into a set, so duplicate ids collapse, and one helper call covers the
                    // whole batch.
                    Set<Long> idSet = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getLong("id")).collect(Collectors.toSet());
                    ExtendedDataEntity firstEntity = dataEntities[0];
                    // The form id comes from the first entity only, so the lookup treats every
                    // entity in the batch as one entity type.
                    String formId = firstEntity.getDataEntity().getDataEntityType().getName();

                    Map<Long, String> messageMap = getErrorMessageInfo(idSet, formId);

                    if (!messageMap.isEmpty()) {
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            DynamicObject bill = dataEntity.getDataEntity();
                            Long pkId = bill.getLong("id");
                            String controlMessage = messageMap.getOrDefault(pkId, null);
                            if (StringUtils.isNotEmpty(controlMessage)) {
                                logger.info("严控提示信息：" + controlMessage);
                                // Attaching an error message to the entity is what stops that bill
                                // from proceeding.
                                addErrorMessage(dataEntity, controlMessage);
                            }
                        }
                    }
                    logger.info("结束虚假贸易预警服务");
                } catch (Exception ex) {
                    logger.info(ExceptionUtils.getExceptionStackTraceMessage(ex));
                    // 抛出业务异常，阻止流程
                    if (ex instanceof KDBizException) {
                        throw ex;
                    }
                }
            }
        });
    }


    /**
     * Builds a map from bill id to message. Example: billNo "B1" with policyNameList ["X","Y"]
     * gives the first text with B1 filled in, then "X、Y", then "，" and the closing text. A missing
     * billId defaults to 0, and a later entry with the same billId overwrites an earlier one.
     */
    public static Map<Long, String> getErrorMessageInfo(Set<Long> idSet, String formId) {
        Map<Long, String> returnMap = new HashMap<>();
        List<Map<String, Object>> riskErrorDataList = RiskFloatHelper.getErrorBill(formId, idSet, RiskControlModel.ERROR_CONTROL.getCode());

        for (Map<String, Object> riskErrorData : riskErrorDataList) {
            StringBuilder sb = new StringBuilder();
            String billNo = (String) riskErrorData.getOrDefault("billNo", "");
            long billId = (long) riskErrorData.getOrDefault("billId", 0L);
            List<String> typeNameList = (List<String>) riskErrorData.getOrDefault("policyNameList", new ArrayList<String>(0));

            sb.append(ResManager.loadKDString("单据编号“%s”疑似存在。", "PsaRiskTradeWarnAction_0", "bos-ext-fi", new Object[] { billNo }));
            // The separator is written only between names, never after the last. An empty list
            // puts "，" straight after the first sentence.
            for (int i = 0; i < typeNameList.size(); i++) {
                String typeName = typeNameList.get(i);
                sb.append(typeName);
                if (i != typeNameList.size() - 1) {
                    sb.append("、");
                }
            }
            sb.append("，");
            sb.append(ResManager.loadKDString("禁止业务流转，请查看虚假贸易分析详情。", "PsaRiskTradeWarnAction_1", "bos-ext-fi"));
            returnMap.put(billId, sb.toString());
        }
        return returnMap;
    }
}
