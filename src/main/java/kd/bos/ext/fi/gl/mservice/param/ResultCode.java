/*
 * Enumerates the result codes a GL service call reports, each pairing a numeric code with a
 * localized message.
 */
package kd.bos.ext.fi.gl.mservice.param;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description ResultCode参数类
 */
public enum ResultCode {

    /**
     * 成功。
     */
    SUCCESS(0,getSuccessMsg()),
    /**
     * 查询数据超大10万。成功返回代码
     */
    EXCEED(202,getExceedingDataMsg()),

    /**
     * 失败返回代码.
     */
    FAILED(500 ,getFailedMsg());

    /**
     * 结果码
     */
    private long code;
    private String message;

    /**
     * Each constant's message argument is evaluated once, when the enum class is initialized.
     * getMessage therefore keeps that first text even if the locale changes later, while the
     * static message getters load the text afresh on every call.
     */
    ResultCode(long code,String message){
        this.code=code;
        this.message=message;
    }

    public long getCode() {
        return code;
    }

    public String getMessage(){
        return message;
    }

    public static String getSuccessMsg(){
        return ResManager.loadKDString("操作成功。","ResultCode_1","fi-gl-common");
    }

    public static String getFailedMsg(){
        return ResManager.loadKDString("操作失败。","ResultCode_2","fi-gl-common");
    }

    public static String getExceedingDataMsg(){
        return ResManager.loadKDString("返回数据超过上限10万。","ResultCode_3","fi-gl-common");
    }
}
