package kd.bos.ext.fi.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * These are thin wrappers over "fi"/"ai" services. Each result is an unchecked cast, so a wrong
 * element type shows up only when the caller reads it.
 */
@SdkPublic
public class DapServiceHelper {
	/**
	 * 获取所有支持业务化生成凭证的单据
	 *
	 * @return 获取所有单据实体Number
	 */
	public static Set<String> getAllBillEntity4DAP(){
		// The operation takes no arguments.
		return (Set<String>) DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getCanBuildVoucherBillNames",
				new Object[]{});
	}

	/**
	 * 通过单据id查找对应生成的凭证id
	 *
	 * @param entityName 单据实体标识
	 * @param ids 业务单据ID
	 * @return key 业务单据ID <br>
	 * value所有对应生成的凭证id
	 */
	public static Map<Long,Set<Long>> queryVoucherIdsByBillId(String entityName, Collection<Long> ids){
		// The result is keyed by bill ID. Each value holds every voucher generated from that bill.
		return ( Map<Long,Set<Long>>)DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getVoucherInfofromBill",
				new Object[]{entityName,ids});
	}

	/**
	 * 通过一张凭证查找对应的所有来源单据
	 *
	 * @param voucherId 凭证id
	 * @return key 业务单据实体number<br>
	 *        list 业务单据ID
	 */
	public static Map<String,Set<Long>> queryBillIdByVoucherId(Long voucherId){
		return ( Map<String,Set<Long>>)DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getSourceBillInfoByVchId",
				new Object[]{voucherId});
	}

	/**
	 * 通过多张凭证查找对应的所有来源单据
	 *
	 * @param voucherIds 凭证id
	 * @return key 业务单据实体number<br>
	 *        list 业务单据id
	 */
	public static Map<String,Set<Long>> queryBillIdByVoucherId(Collection<Long> voucherIds){
		// Batch form of the single-voucher lookup, calling a separate remote operation.
		return (Map<String,Set<Long>>)DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getSourceBillInfoByVchIdSet",
				new Object[]{voucherIds});
	}

	/**
	 * 业务单据匹配凭证模板
	 * @param entityName 实体标识
	 * @param billIds 业务数据集合
	 * @return 匹配结果
	 */
	public static Map<Object, List<Object>> billMatchVchTemplate(String entityName, Collection<Object> billIds){
		return (Map<Object, List<Object>>)DispatchServiceHelper.invokeBizService("fi", "ai", "SelectTemplteService","matchVchTemplateAndBillId",
				new Object[]{entityName,billIds});
	}

	/**
	 * 凭证模板导出
	 * @param vchTemplateIds 模板id集合
	 * @return 导出结果
	 */
	public static Map<String, Object> exportVchTemplate(Set<Long> vchTemplateIds){
		// The export service reads its rows from the "listSelectedRowList" key. A null set throws
		// NullPointerException, and an empty set sends an empty row list.
		Map<String, Object> map = new HashMap<>();
		List<ListSelectedRow> listSelectedRowList = new ArrayList<>(vchTemplateIds.size());
		for (Long vchTemplateId : vchTemplateIds) {
			ListSelectedRow listSelectedRow = new ListSelectedRow(vchTemplateId);
			// Each template ID is wrapped as a list row marked selected.
			listSelectedRow.setSelected(true);
			listSelectedRowList.add(listSelectedRow);
		}
		map.put("listSelectedRowList", listSelectedRowList);
		return (Map<String, Object>)DispatchServiceHelper.invokeBizService("fi", "ai", "VchTemplateImAndExportService","exportPacket",
				new Object[]{map});

	}

	/**
	 * 导入凭证模板
	 * @param byte_arr 模板字节流
	 * @param orgId 业务组织id
	 * @return 导入结果
	 */
	public static Map<String, Object> importVchTemplate(byte[] byte_arr,Long orgId){
		Map<String, Object> map = new HashMap<>();
		// The import service reads the keys "byte_arr" and "org".
		map.put("byte_arr",byte_arr);
		map.put("org",orgId);
		return (Map<String, Object>)DispatchServiceHelper.invokeBizService("fi", "ai", "VchTemplateImAndExportService","importPacket",
				new Object[]{map});
	}

	/**
	 * 加入白名单
	 * @param  entityName：单据实体标识
	 * @param  billIds：业务数据集合
	 * @param  relateOperation：关联操作
	 * @return 是否成功
	 */
	public static boolean insertDapWhiteList(String entityName, List<Long> billIds,String relateOperation){
		// Remote order is operation before bill IDs, unlike this signature. The flag 1 adds
		// entries, and a null result throws NullPointerException on unboxing.
		return (boolean)DispatchServiceHelper.invokeBizService("fi", "ai", "DapCommonOperationService","whiteListOperation",
				new Object[]{entityName,relateOperation,billIds,1});
	}

	/**
	 * 移出白名单
	 * @param  entityName：单据实体标识
	 * @param  billIds：业务数据集合
	 * @param  relateOperation：关联操作
	 * @return 是否成功
	 */
	public static boolean deleteDapWhiteList(String entityName, List<Long> billIds,String relateOperation){
		// Same operation as insertDapWhiteList, but the flag 0 removes entries instead.
		return (boolean)DispatchServiceHelper.invokeBizService("fi", "ai", "DapCommonOperationService","whiteListOperation",
				new Object[]{entityName,relateOperation,billIds,0});
	}

	/**
	 * 根据编码获取业务数据模型
	 * @param modelNumber 模型编码
	 * @return 数据json
	 */
	public static String getExtDataModelJsonByNumber(String modelNumber){
		return (String) DispatchServiceHelper.invokeBizService("fi", "ai", "ExtDataModelService","getDataModelByNumber",
				new Object[]{modelNumber});
	}

	/**
	 * 判断数据模型是否为新版本
	 * @param modelNumber 模型编码
	 * @return true 是 false 否
	 */
	public static Boolean isNewDataModel(String modelNumber){
		return (Boolean) DispatchServiceHelper.invokeBizService("fi", "ai", "ExtDataModelService","isNewDataModel",
				new Object[]{modelNumber});
	}
}
