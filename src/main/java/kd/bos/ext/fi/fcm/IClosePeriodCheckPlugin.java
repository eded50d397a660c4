package kd.bos.ext.fi.fcm;

/**
 * 插件类检查项的扩展接口：检查项方式为插件时，执行器按类名创建实现类并调用 execute。
 */
public interface IClosePeriodCheckPlugin {

    /**
     * @param context 组织、期间及检查项自定义参数
     * @return 检查结果，不能为 null
     */
    CheckResult execute(CheckContext context);
}
