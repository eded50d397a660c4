/*
 * Runs a close-period check locally through the shared ClosePeriodCheckExecutor.instance instead
 * of a remote dispatch.
 */
package kd.bos.ext.fi.mservice;

import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.CheckItemExecutionParam;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.sdk.annotation.SdkService;

/**
 * 期末结账检查项服务
 */
@SdkService(name="\u671f\u672b\u7ed3\u8d26\u68c0\u67e5\u670d\u52a1")
public class ClosePeriodCheckServiceHelper {
	
	public static CheckExecutionResult execute(CheckItemExecutionParam executionParam) {
		return ClosePeriodCheckExecutor.instance.execute(executionParam);
	}
	
}
