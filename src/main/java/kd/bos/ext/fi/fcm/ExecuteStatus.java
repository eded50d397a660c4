/*
 * Each constant carries a one-character code, read with getCode, declared in the order pass, fail,
 * error.
 */
package kd.bos.ext.fi.fcm;

/**
 * 检查项执行状态；code 记入检查日志的结果字段。
 */
public enum ExecuteStatus {
    /** 通过：没有满足检查条件的数据 */
    PASS("1"),
    /** 不通过：存在满足检查条件的数据，或插件判定不通过 */
    FAIL("2"),
    /** 执行异常：配置错误、超时或插件出错 */
    ERROR("3");

    private final String code;

    ExecuteStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
