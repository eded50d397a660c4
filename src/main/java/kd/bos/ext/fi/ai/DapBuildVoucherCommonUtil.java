/*
 * Keeps per-bill-type voucher settings and a per-bill record table: it reads generate-voucher
 * settings from entity metadata, lists a bill's operations, registers operation rule sets, creates
 * a bill's _DAPW and _DAPN tables, and inserts or deletes _DAPW rows for bills. Table name and
 * route come from getBillTable, and insert and delete do nothing and return false unless
 * getDistributeHasDapWBill reports that the _DAPW table exists. Two caches are shared across
 * calls: a local cache for table info, operation maps and entity existence, and a distributed
 * cache for table existence, the system-wide parameter flag and event checks.
 * registerDapWriteAndBlackOpService creates the tables and refreshes the table-existence cache, so
 * it has to run before rows can be written.
 */
package kd.bos.ext.fi.ai;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DapBuildVoucherLocalCache;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class DapBuildVoucherCommonUtil {

	/**
	 * Shared logger; the batch parameter load logs its elapsed time here and DDL failures in
	 * createDapTableToBill are logged as errors.
	 */
	private static Log logger = LogFactory.getLog(DapBuildVoucherCommonUtil.class);
	/**
	 * Namespace part of every local cache key built here, so entries for operation maps, table
	 * info and entity existence do not clash with other users of the same local cache.
	 */
	private static final String DapConfigCacheKey = "fi-ai-dapconfigs";
	
	/**
	 * Tag passed as the first argument to most DB.queryDataSet calls and to
	 * QueryServiceHelper.queryDataSet in the deprecated write method.
	 */
	private static final String algoKey="kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil";

	/**
	 * Single distributed-cache key under which a JSON map from "getDistributeHasDapWBill_" plus
	 * bill type to a table-exists flag is stored for every bill type.
	 */
	public static final String HAS_DAPW_DAPN_TABLE = "has_dapw_dapn_table";
	/**
	 * Used both as the field name read from the parameter JSON and as the distributed-cache key
	 * for the combined flag computed across all organizations.
	 */
	public static final String ISBIZVOUCHER = "isbizvoucher";
	/**
	 * Distributed-cache key of one JSON map from "billtype-oper" to whether an active event
	 * subscription generates a voucher.
	 */
	public static final String HASEVENT = "haseventtogeneratevoucher";

	/**
	 * Reads the reloper JSON of the bill's first generatevoucher operation whose parameter is a
	 * map, and returns it as operation key to string value (null values kept). Each call returns a
	 * new map filled from the cache on a hit; on a miss the map that is cached is also the one
	 * returned.
	 */
	public static Map<String, String> getBuildVoucherOptFromBill(String billtype) {
		
		String key = "getBuildVoucherOptFromBill" + billtype;
		LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION,DapConfigCacheKey,key);
		Map<String, String> result = new HashMap<String, String>();
		Map<String,String> cachedata = DapBuildVoucherLocalCache.get(cacheKey, Map.class);
		
		// A bill type missing from bos_entityobject returns an empty map before anything is
		// cached, so the existence check repeats on every call for such a type.
		if (cachedata == null) {
			if(!QueryServiceHelper.exists("bos_entityobject", billtype)) {
				return result;
			};
			List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(billtype);
			for (Map<String, Object> entryOperate : dataEntityOperate) {
				if (!"generatevoucher".equals(entryOperate.get("type"))) {
					continue;
				}
				if (!(entryOperate.get("parameter") instanceof Map)) {
					continue;
				}
				@SuppressWarnings({ "unchecked", "unused" })
				Map<String, String> operate = ((Map<String, String>) entryOperate.get("parameter"));
				// The operation parameter holds a nested JSON string under its own "parameter"
				// key; reloper inside it is again a JSON string and is parsed a second time.
				if (operate.get("parameter")!=null) {
					@SuppressWarnings({ "unchecked", "unused" })
					Map<String, Object> operCol = (Map<String, Object>) SerializationUtils
							.fromJsonString(operate.get("parameter"), Map.class);
					Object reloper = operCol.get("reloper");
					if (reloper != null) {
						@SuppressWarnings("unchecked")
						Map<Object, Object> reloperMap = (Map<Object, Object>) SerializationUtils
								.fromJsonString(reloper.toString(), Map.class);
						reloperMap.entrySet().stream().forEach(v -> {
							result.put(v.getKey().toString(),
									v.getValue() != null ? v.getValue().toString() : null);
						});
					}
				}
				// Stops after the first generatevoucher operation with a map parameter, even when
				// that one has no nested parameter or reloper, so later generatevoucher operations
				// are never read.
				break;
			}
			// An empty result is cached too, so bills without reloper settings are not parsed
			// again while the cache entry lives.
			DapBuildVoucherLocalCache.put(cacheKey, result);
			return result;
		}else {
			result.putAll(cachedata);
		}
		
		return result;
	}

	/**
	 * Builds combo items for the operations of the bill's root bill type. Keys that contain any
	 * filtered word as a substring are dropped when needFilterOper is true, and audit is appended
	 * when it is missing from the list.
	 */
	public static List<ComboItem> getAllOperationFromBill(String billType, Boolean needFilterOper) {
		List<ComboItem> result = new ArrayList<ComboItem>(16);
		Set<String> opers = new HashSet<String>();
		// Follows master designs up to 10 levels, so operations of a derived bill are taken from
		// the bill it extends.
		billType = getSourceBillType(billType, 10);
		if(QueryServiceHelper.exists("bos_entityobject", billType)) {
			Set<String> filteredOpers = filterOperations();
			// The filter set is built on every call and cleared here rather than skipped, so match
			// then always returns false.
			if (!needFilterOper) {
				filteredOpers.clear();
			}
			Map<String, String> operMap = getFormOperMap(billType);
			ComboItem citem;
			for (Map.Entry<String, String> entry : operMap.entrySet()) {
				// Substring match: "voucher" also drops "generatevoucher", and "export" drops any
				// key containing it.
				if (match(filteredOpers, entry.getKey())) {
					continue;
				}
				citem = new ComboItem();
				LocaleString name = SerializationUtils
						.fromJsonString(SerializationUtils.toJsonString(entry.getValue()), LocaleString.class);
				citem.setCaption(name);
				citem.setValue(entry.getKey());
				result.add(citem);
				opers.add(citem.getValue());
			}
			// If audit was filtered out or is not in the type-to-name map, it is looked up
			// directly; any exception from that lookup is swallowed and audit is then simply left
			// out.
			if(!opers.contains("audit")) {
				Map<String, Object> autditOp = null;
				try {
					autditOp = EntityMetadataCache.getDataEntityOperate(billType, "audit");
				}catch(Exception e) {}
				if(autditOp!=null) {
					citem = new ComboItem();
					citem.setCaption(SerializationUtils
							.fromJsonString(SerializationUtils.toJsonString(autditOp.get("name")), LocaleString.class));
					citem.setValue("audit");
					result.add(citem);	
					opers.add("audit");
				}
			}
		}
		return result;
	}

	/**
	 * Loads the whole parameter table for view 10 and the fixed app id in one query, then keeps
	 * only rows whose organization is in orgIds. Organizations with no row are absent from the
	 * result; a missing or null flag counts as false, and for an organization with several rows
	 * the last one read wins.
	 */
	public static Map<Long,Boolean> loadBatchAppParameByOrgToIsBizvoucher(List<Long> orgIds) {
		long start = System.currentTimeMillis();
		Map<Long,Boolean> result = new HashMap<>(8);
		String sql = "select a.fdata parm,a.forgid org from T_bas_sysparameter a left join t_bas_sysparaconsole b on a.fparamid = b.fid where a.fviewtypeid = '10' and b.fappid = '83bfebc8000017ac'";
		try (DataSet queryDataSet = DB.queryDataSet(algoKey, DBRoute.of("sys"), sql)){
			Iterator<Row> iterator = queryDataSet.iterator();
			Row row;
			Map<String, Object> paramData;
			String data;
			Long orgId;
			// Copied into a set so the per-row membership test is a hash lookup rather than a scan
			// of the list.
			Set<Long> orgIdSet = new HashSet<>(orgIds);
			while (iterator.hasNext()) {
				row = iterator.next();
				data = row.getString("parm");
				orgId = row.getLong("org");
				if(data!=null&&orgIdSet.contains(orgId)) {
					paramData = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
					Object isBizVoucher = paramData.get(ISBIZVOUCHER);
					boolean enabled = isBizVoucher != null ? (boolean)isBizVoucher : false;
					result.put(orgId, enabled);
				}
			}
		}
		long end = System.currentTimeMillis();
		logger.info("--DAP--记录本次获取全部参数的时间，组织数量："+orgIds.size()+";时间:"+(end-start));
		return result;
	}
	
	/**
	 * Caches the bos_entityobject existence check per bill type, including a false result, so
	 * unknown types are not queried again while the entry lives.
	 */
	private static Boolean isBillEntityData(String billtype) {
		String key = "dap_check_billentity_" + billtype;
		LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION,
				DapConfigCacheKey, key);
		Boolean result = DapBuildVoucherLocalCache.get(cacheKey, Boolean.class);
		if(result==null) {
			result = QueryServiceHelper.exists("bos_entityobject", billtype);
			DapBuildVoucherLocalCache.put(cacheKey, result);
		}
		return result;
	}
	
	/**
	 *执行白名单的新增或删除操作
	 * @param billtype
	 * @param oper
	 * @param billids
	 * @param executeType
	 */
	@SdkDeprecated
	public static Boolean executeWriteBillDBOperation(String billtype, String oper, List<Long> billids,executeType executeType) {
		// Nothing to write counts as success (true); a bill type that is not an entity counts as
		// failure (false).
		if(StringUtils.isBlank(billtype)||billids.isEmpty())
			return true;
		if(!isBillEntityData(billtype))
			return false;
		Map<Long,Long> billAndMainOrgId = new HashMap<>(billids.size());
		// Reads each bill's main organization through the entity's main-org field; bills not
		// returned by the query, or entities with no main-org field, get no entry and are later
		// written with organization 0.
		String mainOrg = EntityMetadataCache.getDataEntityType(billtype).getMainOrg();
		if(!StringUtils.isBlank(mainOrg)) {
			try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(algoKey, billtype, mainOrg+"_id,"+mainOrg+",id", new QFilter("id","in",billids).toArray(), null)) {
				Iterator<Row> iterator = queryDataSet.iterator();
				while(iterator.hasNext()) {
					Row row = iterator.next();
					Long mainOrgId = row.getLong(mainOrg+"_id");
					Long id = row.getLong("id");
					billAndMainOrgId.put(id, mainOrgId);
				}
			}
		}
		return executeWriteBillDBOperation(billtype, oper, billids, billAndMainOrgId, executeType);
	}
	
	/**
	 *执行白名单的新增或删除操作
	 * @param billtype
	 * @param oper
	 * @param billids
	 * @param billAndMainOrgId 每个单据对应的主组织id
	 * @param writeType
	 */
	public static Boolean executeWriteBillDBOperation(String billtype, String oper, List<Long> billids,Map<Long,Long> billAndMainOrgId,executeType writeType) {
		// Same return rules as the overload above; the caller supplies the bill-to-organization
		// map instead of having it queried.
		if(StringUtils.isBlank(billtype)||billids.isEmpty())
			return true;
		if(!isBillEntityData(billtype))
			return false;
		if(StringUtils.isBlank(oper)) {
			// A blank operation is recorded as audit, so such rows match later lookups that use
			// "audit".
			oper = "audit";//因为有可能有没有操作的单据
		}
		logger.info("--DAP--执行白名单的删除和新增，oper：{}, billtype:{}", oper, billtype);
		// Only DELETEWRITE deletes; any other value, INSERTWRITE included, inserts.
		return (executeType.DELETEWRITE==writeType) ? 
				executeWriteBillDeleteOperation(billtype, oper, billids,billAndMainOrgId) : executeWriteBillInsertOperation(billtype, oper, billids,billAndMainOrgId);
	}

	/**
	 *执行白名单删除操作
	 * @param billtype
	 * @param oper
	 * @param billids
	 * @return
	 */
	private static Boolean executeWriteBillDeleteOperation(String billtype, String oper, List<Long> billids,Map<Long,Long> billAndMainOrgId) {
		//批量删除
		if(!getDistributeHasDapWBill(billtype))
			return false;
		String tableName = getWriteTableName(billtype);
		String dbRouteKey = getDBRouteKey(billtype);
		// The delete does not filter on FOPER, so rows for every operation of a bill and
		// organization are removed together.
		String sql = "DELETE FROM " + tableName + " WHERE FSOURCEBILLID = ? AND FBILLTYPE = ? AND FORGID = ?";
		// Deletes run in batches of 2000 parameter sets, one executeBatch call per batch.
		List<List<Long>> batchids = splitbatch(billids,2000);
		for(List<Long> ids:batchids) {
			List<Object[]> params = new ArrayList<Object[]>(ids.size());
			ids.stream().forEach(v->{
				// A bill without a mapped organization is matched with organization 0, the same
				// value the insert path writes.
				params.add(new Object[] { v,billtype,billAndMainOrgId.get(v)==null?0L:billAndMainOrgId.get(v) });
			});
			if(!params.isEmpty()) {
				exceteBatchSql(sql,params, dbRouteKey);
			}
		}
		return true;
	}
	
	/**
	 *执行白名单新增操作
	 * @param billtype
	 * @param oper
	 * @param billids
	 * @return
	 */
	private static Boolean executeWriteBillInsertOperation(String billtype, String oper, List<Long> billids,Map<Long,Long> billAndMainOrgId) {
		// Returns false without writing when the _DAPW table is not known to exist, so callers
		// must create the tables first.
		if(!getDistributeHasDapWBill(billtype))
			return false;
		//新增之前先验证下是否已经新增过了
		billids = distinctWriteBill(billtype, oper, billids,billAndMainOrgId);
		String tableName = getWriteTableName(billtype);
		String dbRouteKey = getDBRouteKey(billtype);
		String sql = "INSERT INTO " + tableName + "(FID,FCREATETIME,FSOURCEBILLID,FBILLTYPE,FOPER,FORGID) VALUES (?,?,?,?,?,?)";
		List<List<Long>> batchids = splitbatch(billids,2000);
		for(List<Long> ids:batchids) {
			List<Object[]> params = new ArrayList<Object[]>(ids.size());
			// One timestamp is shared by every row of a batch.
			Timestamp ts = new Timestamp(new Date().getTime());
			// Ids are read from index 1 up, so one more id than the batch size is requested and
			// newIds[0] goes unused. For a batch of 2000 ids, 2001 ids are generated.
			long[] newIds = DB.genLongIds(tableName, ids.size()+1);
			// Starts at 1 to match the extra id requested above.
			int i=1;
			for(Long id:ids) {
				params.add(new Object[] {newIds[i],ts,id,billtype,oper,billAndMainOrgId.get(id)==null?0L:billAndMainOrgId.get(id) });
				++i;
			}

			if(!params.isEmpty()) {
				exceteBatchSql(sql,params, dbRouteKey);
			}
		}
		return true;
	}
	
	/**
	 *拆分数据集合
	 * @param <T>
	 * @param billids 数据集合 
	 * @param batchSize 批量大小
	 * @return
	 */
	public static <T> List<List<T>>splitbatch(List<T> billids,int batchSize) {
		List<List<T>> result = new ArrayList<List<T>>(16);
		int MaxSize = billids.size();
		if(MaxSize<=batchSize) {
			result.add(billids);
		}else {
			int rowindex = 0;
			List<T> subList;
			do
			{
				int firstIndex = rowindex;
				rowindex += batchSize;
				rowindex = rowindex > MaxSize ? MaxSize : rowindex;
				// subList returns views backed by billids, so the source list must not be
				// structurally changed while the batches are in use.
				subList = billids.subList(firstIndex, rowindex);
				result.add(subList);
				
			} while (rowindex != MaxSize);
		}
		return result;
	}
	
	/**
	 *执行批量操作 
	 * @param sql
	 * @param params
	 * @param dbroute
	 * @return
	 */
	public static Boolean exceteBatchSql(String sql,List<Object[]> params,String dbroute) {
		// Returns true on every path; the update counts are not inspected beyond their length.
		if(!params.isEmpty()) {
			int[] executeBatch = DB.executeBatch(DBRoute.of(dbroute), sql, params);
			if(executeBatch.length>0) return true;
		}
		return true;
	}

	/**
	 * 可能会出现一部分按钮不需要开启配置的操作
	 * 需要过滤掉
	 * 
	 * @return
	 */
	private static Set<String> filterOperations() {
		// Words whose presence anywhere in an operation key excludes it from
		// getAllOperationFromBill.
		Set<String> filterOpers = new HashSet<>(23);
		filterOpers.add("close");
		filterOpers.add("refresh");
		filterOpers.add("import");
		filterOpers.add("export");
		filterOpers.add("voucher");
		return filterOpers;
	}

	/**
	 * 通过表单号获取表单操作 通过菜单工具获取配置好的表单操作
	 * 
	 * @param formNumber
	 * @return
	 */
	private static Map<String, String> getFormOperMap(String formNumber) {
		// Maps each operation type to its name in the request language, falling back to zh_CN when
		// no language is set. A name with no text for that language maps to null, and a later
		// operation with the same type overwrites an earlier one.
		Map<String, String> operMap = new HashMap<>(16);
		String langStr = "zh_CN";
		Lang lang = RequestContext.get().getLang();
		if (lang != null) {
			langStr = lang.toString();
		}
		List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(formNumber);
		for (Map<String, Object> map : dataEntityOperate) {
			@SuppressWarnings("unchecked")
			LinkedHashMap<Object, Object> textmap = (LinkedHashMap<Object, Object>) map.get("name");
			String operName = (String) textmap.get(langStr);
			operMap.put((String) map.get("type"), operName);
		}
		return operMap;
	}

	/*
	 * 遍历获取按钮的值和名字 形成一个<key,name>的map
	 */
	@SuppressWarnings("unused")
	private static void iterateFormOperData(Map<String, String> operMap, Map<String, Object> formOperMap) {
		String langStr = "zh_CN";
		Lang lang = RequestContext.get().getLang();
		if (lang != null) {
			langStr = lang.toString();
		}
		@SuppressWarnings("unchecked")
		List<LinkedHashMap<String,Object>> list;
		if (formOperMap.get("items") != null && formOperMap.get("items") instanceof List) {
			list = (List<LinkedHashMap<String,Object>>) formOperMap.get("items");
			for (int i = 0; i < list.size(); i++) {
				String operName = "", operValue = "";
				LinkedHashMap<String,Object> map = list.get(i); 
				@SuppressWarnings("unchecked")
				LinkedHashMap<Object, Object> textmap;
				if (map.get("text") != null) {
					textmap = (LinkedHashMap<Object, Object>) map.get("text");
					operName = (String) textmap.get(langStr);
				} else if (map.get("title") != null) {
					textmap = (LinkedHashMap<Object, Object>) map.get("title");
					operName = (String) textmap.get(langStr);
				}
				if (map.get("opk") != null) {
					operValue = (String) map.get("opk");
				} else if (map.get("operationKey") != null) {
					operValue = (String) map.get("operationKey");
				}
				if (!"".equals(operName) && !"".equals(operValue)) {
					operMap.put(operValue, operName);
				}
				iterateFormOperData(operMap, map);
			}
		}
	}

	/**
	 * True when key contains any element of set as a substring; an empty set never matches.
	 */
	private static boolean match(Set<String> set, String key) {
		for (String str : set) {
			if (key.indexOf(str) >= 0) {
				return true;
			}
		}
		return false;
	}
	
	// -------------------------------------分割线------------------------------------
	// api相关操作接口
	
	public static String getWriteTableName(String billtype) {
		// The record table is the bill's main table name with "_DAPW" appended; getBlackTableName
		// appends "_DAPN" to the same name.
		return getBillTable(billtype).get("tablename") + "_DAPW";
	}
	
	public static String getBlackTableName(String billtype) {
		return getBillTable(billtype).get("tablename") + "_DAPN";
	}
	
	public static String getDBRouteKey(String billtype) {
		// The route comes from the bill's business app in metadata, not from the entity type.
		return getBillTable(billtype).get("dbroute");
	}
	
	/**
	 * Follows fmasterid from the design row to its master design and repeats until a design has no
	 * master (blank or "0"), at most maxsize times. If several rows match, the last non-blank master
	 * wins.
	 */
	public static String getSourceBillType(String billtype,int maxsize) {
		//判断父类单据是否为0
		String querysql = "select fmasterid from t_meta_entitydesign where fnumber = ?";
		Object[] param = new Object[] { billtype };
		boolean needGet = false;
		Object newId = null;
		try(DataSet queryDataSet = DB.queryDataSet(querysql, DBRoute.of("sys.meta"), querysql, param)){
			Iterator<Row> iterator = queryDataSet.iterator();
			while (iterator.hasNext()) {
				Row row = iterator.next();
				Object masterid = row.get("fmasterid");
				if(StringUtils.isNotBlank(masterid)&&!("0".equals(masterid))) {
					needGet = true;
					newId = masterid;
				}
			}
		}
		// maxsize counts the remaining hops; when it reaches 0 the current bill type is returned
		// even if it still has a master.
		if(needGet && maxsize > 0) {
			String qs = "select fnumber from t_meta_entitydesign where fid = ?";
			Object[] params = new Object[] {newId};
			String newbilltype = "";
			// If several designs share the master id, the last fnumber read is used for the next
			// step.
			try(DataSet parentDataSet = DB.queryDataSet(querysql, DBRoute.of("sys.meta"),qs,params)){
				Iterator<Row> iterator = parentDataSet.iterator();
				while (iterator.hasNext()) {
					Row row = iterator.next();
					newbilltype = row.getString("fnumber");
				}
			}
			--maxsize;
			return getSourceBillType(newbilltype, maxsize);
		}
		return billtype;
	}
	
	/**
	 * Reads the shared table-existence map from the distributed cache and answers from it when
	 * this bill type has an entry. Otherwise it checks the database (false for non-entities),
	 * stores the answer in the map and writes the whole map back. A cached false stays until
	 * updateDistributeCache rewrites it.
	 */
	public static Boolean getDistributeHasDapWBill(String billtype){
		boolean result = true;
		DistributeCache DCache = CacheHelper.getDistributeCache(CacheModule.HASDAPW_DAPN_TABLE);
		Map<String, Boolean> CacheResult = new HashMap<String, Boolean>(16);
		String serResult = DCache.get(HAS_DAPW_DAPN_TABLE);
		if(StringUtils.isNotBlank(serResult)) {
			@SuppressWarnings("unchecked")
			Map<String, Boolean> fromJsonString = (Map<String, Boolean>)SerializationUtils.fromJsonString(serResult,Map.class);
			CacheResult = fromJsonString;
		}
		String key = "getDistributeHasDapWBill_" + billtype;
		if(CacheResult.get(key)==null) {
			Boolean billEntityData = isBillEntityData(billtype);
			if(billEntityData) {
				String writeTableName = getWriteTableName(billtype);
				// The check is made on the route from getDBRouteKey, where the insert and delete
				// statements also run.
				boolean exitsTable = DB.exitsTable(DBRoute.of(getDBRouteKey(billtype)), writeTableName);
				logger.info("--DAP--getDistributeHasDapWBill:" + writeTableName + ":" + exitsTable);
				result = exitsTable;
			}else {
				result = false;
			}
			CacheResult.put(key,result);
			DCache.put(HAS_DAPW_DAPN_TABLE, SerializationUtils.toJsonString(CacheResult));
		}else {
			result = CacheResult.get(key);
		}
		
		return result;
	}
	
	/**
	 *筛选不需要添加的单据
	 * @param billType
	 * @param oper
	 * @param billIds
	 * @param billAndMainOrgId
	 * @return
	 */
	private static List<Long> distinctWriteBill(String billType,String oper, List<Long> billIds,Map<Long, Long> billAndMainOrgId) {
		if(getDistributeHasDapWBill(billType)&& billIds != null && !billIds.isEmpty()){
			List<Long> result = new ArrayList<>(billIds);
			String tableName = getWriteTableName(billType);
			String dbRouteKey = getDBRouteKey(billType);
			// Ids are embedded as literals in the IN list, 5000 per query; the bill type and
			// operation are bound parameters.
			List<List<Long>> splitBatch = splitbatch(billIds, 5000);
			for(List<Long> newIds : splitBatch) {
				List<String> collect = newIds.stream().map(String::valueOf).collect(Collectors.toList());
				String join = String.join(",", collect);
				String sql = "SELECT FSOURCEBILLID,FORGID FROM " + tableName
						+ " WHERE FSOURCEBILLID IN (" + join + ") AND FBILLTYPE = ? AND FOPER = ?";
				try(DataSet queryDataSet = DB.queryDataSet(algoKey, DBRoute.of(dbRouteKey), sql, new Object[] {billType, oper});) {
					for(Row row : queryDataSet) {
						Object srcBillId = row.getLong("FSOURCEBILLID");
						Object orgId = row.get("FORGID");
						// Unmapped bills are compared with organization 0, matching what the
						// insert path writes.
						Long newOrgId = billAndMainOrgId.get(srcBillId)!=null?billAndMainOrgId.get(srcBillId):0L;
						if(newOrgId.equals(orgId)) {
							// remove(Object) removes one occurrence of the id, so a bill listed
							// twice keeps one copy per extra occurrence.
							result.remove(srcBillId);
						}
					}
				}
			}
			return result;
		}else
			return new ArrayList<Long>(8);
	}

	/**
	 * 获取系统参数从缓存
	 * @param orgId
	 * @return
	 */
	public static Boolean getEnableBizVoucherSystemParam(Long orgId) {
		// Reads one organization's flag through the platform parameter cache; a missing value
		// counts as false.
		Object isbizvoucher = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("83bfebc8000017ac", "10", orgId, 0L), ISBIZVOUCHER);
		return isbizvoucher!=null?(boolean)isbizvoucher:false;
	}
	
	/**
	 * 获取系统参数
	 * @return
	 */
	public static Boolean getEnableBizVoucherSystemParam() {
		// True when any organization in view 10 has the flag set. The answer, false included, is
		// stored in the distributed cache and returned as is until that entry is cleared, so later
		// parameter changes are not seen while it remains.
		Boolean result = false;
		DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.ISBIZVOUCHER);
		String json = distributeCache.get(ISBIZVOUCHER);
		if (json != null) {
			result = SerializationUtils.fromJsonString(json, Boolean.class);
		}else {
			String sql = "select forgid from T_ORG_Structure where FViewID = 10";
			List<Long> orgIds = new ArrayList<>(16);
			try (DataSet queryDataSet = DB.queryDataSet(algoKey, DBRoute.of("sys"), sql)){
				Iterator<Row> iterator = queryDataSet.iterator();
				while (iterator.hasNext()) {
					Row row = iterator.next();
					Long id = row.getLong("forgid");
					orgIds.add(id);
				}
			}
			Map<Long,Boolean> allSystemParams = loadBatchAppParameByOrgToIsBizvoucher(orgIds);
			// Organizations without a stored parameter are absent from the map and so do not
			// affect the result.
			for (Boolean sp : allSystemParams.values()) {
				if (sp==true) {
					result = sp;
					break;
				}
			}
			distributeCache.put(ISBIZVOUCHER, SerializationUtils.toJsonString(result));
		}
		return result;
	}

	/**
	 * 判断是否有事件订阅
	 * @param billtype
	 * @param oper
	 * @return
	 */
	public static Boolean checkHasEventToGenerateVoucher(String billtype,String oper){
		// Finds events registered for this entity and operation, then checks whether any
		// subscription to them with status "1" has a service config whose text contains the
		// generatevoucher operation marker. Each answer, false included, is added to the shared
		// map in the distributed cache under "billtype-oper".
		String generateVoucherOperMarker = "\"operation\":\"generatevoucher\"";
		Boolean result = false;
		String key = billtype+"-"+oper;
		Map<String,Boolean> cache = new HashMap<>(16);
		DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.HASEVENT);
		String json = distributeCache.get(HASEVENT);
		if (json != null) {
			cache = (Map<String,Boolean>)SerializationUtils.fromJsonString(json, Map.class);;
			if(cache.get(key)!=null) return cache.get(key);
		}
		List<Long> eventIds = new ArrayList<>(16);
		String sql = "select fid from t_evt_event where fentity = ? and fopernumber = ?";
		// The event table is reached through the route of the evt_event entity resolved by
		// getDBRouteKey.
		try(DataSet queryDataSet = DB.queryDataSet(sql, DBRoute.of(getDBRouteKey("evt_event")), sql, new Object[] {billtype, oper})){
			Iterator<Row> iterator = queryDataSet.iterator();
			while (iterator.hasNext()) {
				eventIds.add(iterator.next().getLong("fid"));
			}
		}
		if(!eventIds.isEmpty()) {
			QFilter eventQF = new QFilter("event", "in", eventIds);
			QFilter statusQF = new QFilter("status", "=", "1");
			DynamicObject[] subscriptions = BusinessDataServiceHelper.load("evt_subscription", "serviceconfig", new QFilter[] {eventQF,statusQF});
			Object sconfig;
			for(DynamicObject subscription : subscriptions) {
				sconfig = subscription.get("serviceconfig");
				if(sconfig!=null&&sconfig.toString().contains(generateVoucherOperMarker)) {
					result = true;
					break;
				};
			}
		}
		cache.put(key, result);
		distributeCache.put(HASEVENT, SerializationUtils.toJsonString(cache));
		return result;
	}
	
	/**
	 * 按照单据生成白名单表和黑名单表
	 * @param billtype
	 * @return
	 */
	public static Boolean createDapTableToBill(String billtype){
		// Creates the _DAPN and _DAPW tables and their indexes with IF NOT EXISTS guards against
		// the KSQL catalog views, so a second call adds nothing. Returns false when the bill type
		// is not an entity or any statement fails.
		Boolean result = true;
		if(!QueryServiceHelper.exists("bos_entityobject", billtype)) {
			return false;
		}
		String table_b = getBlackTableName(billtype);
		StringBuilder sbf_b = new StringBuilder();
		sbf_b.append("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '").append(table_b)
				.append("') CREATE TABLE ").append(table_b).append("( ")
				.append(" fid bigint DEFAULT 0 not null primary key, ")
				.append(" fcreatetime datetime, ")
				.append(" fsourcebillid bigint default 0 not null, ")
				.append(" fsourcebillno varchar(30) default(' ') not null, ")
				.append(" forgid bigint default 0 not null, ")
				.append(" fcreatorid bigint default 0 not null, ")
				.append(" fbilltype varchar(50)  default(' ') not null")
				.append(")");
		StringBuilder sbf_b_index = new StringBuilder();
		// Index names are capped at 28 characters: "IDX" plus up to 18 table-name characters plus
		// "_BINDEX", or plus up to 16 characters plus "_T_BINDEX" or "_T_WINDEX". Two long names
		// sharing the same first characters produce the same index name, and the guard then skips
		// the second index.
		String sbf_b_index_key = table_b.length() > 18 ? ("IDX" + table_b.substring(0, 18) + "_BINDEX") : ("IDX" + table_b + "_BINDEX");
		sbf_b_index.append("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '").append(sbf_b_index_key)
								.append("') CREATE INDEX ").append(sbf_b_index_key).append(" ON ").append(table_b).append(" ( fsourcebillid,fbilltype ) ");
		
		StringBuilder sbf_b_index_t = new StringBuilder();
		String sbf_b_index_key2 = table_b.length() > 16 ? ("IDX" + table_b.substring(0, 16) + "_T_BINDEX") : ("IDX" + table_b + "_T_BINDEX");
		sbf_b_index_t.append("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '").append(sbf_b_index_key2)
								.append("') CREATE INDEX ").append(sbf_b_index_key2).append(" ON ").append(table_b).append(" ( fbilltype,forgid,fcreatetime,fsourcebillno,fcreatorid ) ");
		
		
		String table_w = getWriteTableName(billtype);
		
		StringBuilder sbf_w = new StringBuilder();
		sbf_w.append("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '").append(table_w)
				.append("') CREATE TABLE ").append(table_w)
				.append("( ")
				.append(" fid bigint DEFAULT 0 not null primary key, ")
				.append(" fcreatetime datetime, ")
				.append(" fsourcebillid bigint default 0 not null, ")
				.append(" forgid bigint default 0 not null, ")
				.append(" fbilltype varchar(50)  default(' ') not null, ")
				.append(" foper varchar(50)  default(' ') not null")
				.append(")");
		StringBuilder sbf_w_index_t = new StringBuilder();
		String sbf_w_index_key2 = table_w.length() > 16 ? ("IDX" + table_w.substring(0, 16) + "_T_WINDEX") : ("IDX" + table_w + "_T_WINDEX");
		sbf_w_index_t.append("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '").append(sbf_w_index_key2)
								.append("') CREATE INDEX ").append(sbf_w_index_key2).append(" ON ").append(table_w).append(" ( fsourcebillid,fbilltype,foper,forgid ) ");

		// DDL runs on the entity type's route key, while reads and writes elsewhere use the
		// business-app route from getBillTable.
		String dbRouteKey = EntityMetadataCache.getDataEntityType(billtype).getDBRouteKey();
		try (TXHandle h = TX.required()) {
			try {
				DB.execute(DBRoute.of(dbRouteKey), sbf_b.toString());
				DB.execute(DBRoute.of(dbRouteKey), sbf_w.toString());
				DB.execute(DBRoute.of(dbRouteKey), sbf_b_index.toString());
				DB.execute(DBRoute.of(dbRouteKey), sbf_b_index_t.toString());
				DB.execute(DBRoute.of(dbRouteKey), sbf_w_index_t.toString());
			} catch (Throwable e1) {
				result = false;
				logger.error(e1.getMessage());
				// Any failure marks the whole transaction for rollback, so the five statements are
				// applied together or not at all.
				h.markRollback();
			}
		}
		// Refreshed even after a failure, so the cached flag follows whether the _DAPW table
		// really exists afterwards.
		updateDistributeCache(billtype);
		return result;
	}

	/**
	 * Rechecks whether the bill's _DAPW table exists and overwrites that bill's entry in the
	 * shared distributed map, so a false stored earlier by getDistributeHasDapWBill is replaced.
	 */
	private static void updateDistributeCache(String billtype) {
		DistributeCache DCache = CacheHelper.getDistributeCache(CacheModule.HASDAPW_DAPN_TABLE);
		String serResult = DCache.get(HAS_DAPW_DAPN_TABLE);
		Map<String, Boolean> CacheResult = new HashMap<String, Boolean>(16);
		if(serResult!=null) {
			CacheResult = (Map<String,Boolean>)SerializationUtils.fromJsonString(serResult,Map.class);
		}
		boolean exitsTable = DB.exitsTable(DBRoute.of(getDBRouteKey(billtype)), getWriteTableName(billtype));
		// same key as read by getDistributeHasDapWBill
		CacheResult.put("getDistributeHasDapWBill_" + billtype, exitsTable);
		DCache.put(HAS_DAPW_DAPN_TABLE, SerializationUtils.toJsonString(CacheResult));
	}

	/**
	 * 注册生成凭证状态和不需要生成凭证的配置
	 * @param isopen
	 * @param billtype 单据类型
	 * @return
	 */
	public static Boolean registerDapWriteAndBlackOpService(Boolean isopen,String billtype){
		// Keys of the reloper map become operations that may build a voucher and its non-null
		// values become operations that do not; with neither, audit and unaudit are used. Entries
		// already saved under both rules are merged in. When isopen is true, delete is added to
		// the no-voucher list, the three rule sets are saved and the tables are created, and the
		// result is that of the table creation. When false, the three rule sets are deleted, the
		// tables stay, and true is returned.
		Boolean result = true;
		Map<String, String> buildVoucherOptFromBill = getBuildVoucherOptFromBill(billtype);
		List<String> needBuildOps = new ArrayList<>(buildVoucherOptFromBill.keySet());
		Set<String> notBuildOps = new HashSet<>(buildVoucherOptFromBill.values());
		notBuildOps = notBuildOps.stream().filter(Objects::nonNull).collect(Collectors.toSet());
		if(needBuildOps.isEmpty()&&notBuildOps.isEmpty()) {
			needBuildOps.add("audit");
			notBuildOps.add("unaudit");
		}
		needBuildOps.addAll(getOpBizRuleSet(billtype, "DapBusinessCanCreateVoucher"));
		notBuildOps.addAll(getOpBizRuleSet(billtype, "DapBusinessNotBuildVoucher"));
		if(isopen) {
			notBuildOps.add("delete");;
			List<String> needOps = needBuildOps.stream().distinct().collect(Collectors.toList());
			OpBizRuleSetWriter.saveOpBizRuleSet(billtype, "DapBusinessCanCreateVoucher", needOps);
			OpBizRuleSetWriter.saveOpBizRuleSet(billtype, "DapBusinessSaveCanCreateVch", Collections.singletonList("save"));
			List<String> notNeedOps = notBuildOps.stream().distinct().collect(Collectors.toList());
			OpBizRuleSetWriter.saveOpBizRuleSet(billtype, "DapBusinessNotBuildVoucher", notNeedOps);
			result = createDapTableToBill(billtype);
		}else {
			OpBizRuleSetWriter.deleteOpBizRuleSet(billtype, "DapBusinessCanCreateVoucher");
			OpBizRuleSetWriter.deleteOpBizRuleSet(billtype, "DapBusinessSaveCanCreateVch");
			OpBizRuleSetWriter.deleteOpBizRuleSet(billtype, "DapBusinessNotBuildVoucher");
		}
		return result;
	}

	/**
	 * Looks up the bill's main table name and database route, matching the metadata row by id
	 * equal to the bill type, and caches both per bill type. With no matching row both values are
	 * empty strings, and that result is cached as well; with several rows the last one wins.
	 */
	private static Map<String, String> getBillTable(String billtype) {
		String key = "getBillTable" + billtype;

		LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION, DapConfigCacheKey, key);

		Map<String, String> result = new HashMap<>(2);
		Map<String, String> cachedata = DapBuildVoucherLocalCache.get(cacheKey, Map.class);
		if (cachedata == null) {
			String sql = "select a.ftablename tn,b.fdbroute dr from t_meta_mainentityinfo a left join t_meta_bizapp b on a.fbizappid = b.fid where a.fid = ?";
			String tableName = "", dbRoute = "";
			try(DataSet queryDataSet = DB.queryDataSet(algoKey, DBRoute.of("sys.meta"), sql,new Object[] {billtype})){
				Iterator<Row> iterator = queryDataSet.iterator();
				while (iterator.hasNext()) {
					Row row = iterator.next();
					tableName = row.getString("tn");
					dbRoute = row.getString("dr");
				}
			}
			result.put("tablename", tableName);
			result.put("dbroute", dbRoute);
			DapBuildVoucherLocalCache.put(cacheKey, result);
		} else {
			result.putAll(cachedata);
		}
		return result;
	}

	/**
	 * Returns the operation keys saved under a named rule for an entity, read straight from
	 * metadata so it includes entries saved before this call.
	 */
	private static List<String> getOpBizRuleSet(String entityNumber,String opKey){
		List<String> result = new ArrayList<>();
		String sql = "select foperationkey from t_meta_opbizrulesetentry where fid in (select fid from t_meta_opbizruleset where fobjecttypeid = ? and fopbizrule = ?)";
		Object[] param = new Object[] {entityNumber,opKey};
		try(DataSet queryDataSet  = DB.queryDataSet(algoKey, DBRoute.of("sys.meta"), sql,param)){
			Iterator<Row> iterator = queryDataSet.iterator();
			while (iterator.hasNext()) {
				result.add(iterator.next().getString("foperationkey"));
			}
		}
		return result;
	}
	
	// 执行单据状态类型，是插入白名单还是删除白名单
	public static enum executeType {
		INSERTWRITE, DELETEWRITE
	}
	
	/**
	 * 判断单据是否生成了凭证
	 * @param billType
	 * @param billIds
	 * @return
	 */
	public static Collection<Long> queryHasVoucherBillId(String billType, Collection<Long> billIds) {
	    // Returns the subset of billIds that have at least one ai_daptracker row for this bill
	    // type, querying 5000 ids at a time; the set removes duplicates and has no order.
	    Set<Long> hasVchBillIds = new HashSet<>(billIds.size());
	    QFilter billFilter = new QFilter("billtype", "=", billType);
	    List<List<Long>> splitBatch = splitbatch(new ArrayList<>(billIds), 5000);
	    for (List<Long> batch : splitBatch) {
	        QFilter billIdFilter = new QFilter("sourcebillid", "in", batch);
	        try (
	            DataSet rows = QueryServiceHelper.queryDataSet("DapBuildVoucherCommonUtil#getHasVoucherBillId", "ai_daptracker", "sourcebillid", new QFilter[] { billFilter, billIdFilter }, null, -1)
	        ) {
	            for (Row row : rows) {
	                hasVchBillIds.add(row.getLong("sourcebillid"));
	            }
	        } 
	    }
	    return hasVchBillIds;
	}

}
