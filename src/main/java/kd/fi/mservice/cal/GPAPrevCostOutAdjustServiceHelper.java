/*
 * Forwards the period, material IDs, cost account, calculation range, calculation organization and
 * cost-adjust IDs by position to GPAPrevCostOutAdjustService in the fi/calx app; the return value
 * is discarded.
 */
package kd.fi.mservice.cal;

import java.util.Set;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

/**
 * @todo: 成本追溯-生成前期出库调整单
 */
@SdkService(name = "成本追溯-生成前期出库调整单")
public class GPAPrevCostOutAdjustServiceHelper {
    public static void genPrevCostOutAdjust(Long period, Set<Long> materialSet, Long costaccountId, Long calRangeId, Long calOrgId, Long costAdjustId) {
        DispatchServiceHelper.invokeBizService("fi", "calx","GPAPrevCostOutAdjustService",  "genPrevCostOutAdjust", new Object[]{period,materialSet,costaccountId,calRangeId,calOrgId,costAdjustId});
    }
}
