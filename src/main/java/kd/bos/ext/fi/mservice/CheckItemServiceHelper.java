/*
 * Queries period-close check items and app account settings from fi/fcm "CheckItemMService". Each
 * method sends a string or Long argument and parses the JSON reply into CheckItemDetail objects or
 * an AppAcountSettingDO, and parse errors surface as IOException.
 */
package kd.bos.ext.fi.mservice;

import java.io.IOException;
import java.util.List;

import kd.bos.ext.fi.fcm.mservice.AppAcountSettingDO;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.ext.fi.fcm.mservice.CheckItemQueryParam;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.JSONUtils;
import kd.sdk.annotation.SdkService;

/**
 * 检查项服务
 */
@SdkService(name="\u7ed3\u8d26\u68c0\u67e5\u9879\u670d\u52a1")
public class CheckItemServiceHelper {

	public static List<CheckItemDetail> queryCheckItems(CheckItemQueryParam param) throws IOException {
		// The param is sent as its toString() output, so the remote side must accept that string
		// format, and a null param throws NullPointerException.
		String result = (String)DispatchServiceHelper.invokeBizService("fi", "fcm", "CheckItemMService", "queryCheckItems", new Object[]{param.toString()});
		return JSONUtils.cast(result, List.class, CheckItemDetail.class);
	}
	
	public static List<CheckItemDetail> listCheckItemsByIdList(List<Long> ids) throws IOException {
		// ids.toString() gives the list's bracketed form, for example [1, 2], and a null list
		// throws NullPointerException.
		String result = (String)DispatchServiceHelper.invokeBizService("fi", "fcm", "CheckItemMService", "listCheckItemsByIdList", new Object[]{ids.toString()});
		return JSONUtils.cast(result, List.class, CheckItemDetail.class);
	}
	
	public static AppAcountSettingDO queryAppAccountSettingByAppId(Long appId) throws IOException {
		// The appId goes over as a Long, not as a string, unlike the other two methods.
		String result = (String)DispatchServiceHelper.invokeBizService("fi", "fcm", "CheckItemMService", "queryAppAccountSettingByAppId", new Object[]{appId});
		return JSONUtils.cast(result, AppAcountSettingDO.class);
	}
}
