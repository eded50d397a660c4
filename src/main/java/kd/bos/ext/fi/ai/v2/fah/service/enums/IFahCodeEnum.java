package kd.bos.ext.fi.ai.v2.fah.service.enums;

/**
 * 定义代码的接口
 *
 */
public interface IFahCodeEnum<T> {

    //<editor-fold desc="方法">
    T getCode();
    //</editor-fold>
}
