/*
 * Subclasses the SDK parameter without adding any fields and passes every constructor argument
 * straight to it.
 */
package kd.bos.ext.fi.fcm;

import java.util.List;

/**
 * 检查项可执行条件：与 SDK 参数 {@link kd.bos.ext.fi.gl.mservice.param.CheckItemExecutionParam} 相同，
 * 供执行器在本进程内使用。
 */
public class CheckItemExecutionParam extends kd.bos.ext.fi.gl.mservice.param.CheckItemExecutionParam {

    private static final long serialVersionUID = 1L;

    /**
     * A null or 0 periodId is refused, as in the SDK parameter.
     */
    public CheckItemExecutionParam(String bizAppId, String subBizAppCode, Long orgId, Long periodId,
            List<Long> checkItemIds, String operationId) {
        super(bizAppId, subBizAppCode, orgId, periodId, checkItemIds, operationId);
    }

    /**
     * Calls the SDK parameter's no-argument constructor, so nothing is checked here and the fields
     * are left for setters to fill.
     */
    public CheckItemExecutionParam() {
    }
}
