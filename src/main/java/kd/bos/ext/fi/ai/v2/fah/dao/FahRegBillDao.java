/*
 * Reads source-bill registrations from the fah_regbill form and exposes per-bill-type settings:
 * organization field, status field with its allowed values, and business-date field.
 * queryResultBatchToDto is the shared loader: it reads header and key-field entry columns
 * together, groups rows into one DTO per source bill type, and most query methods filter or
 * reshape its result. Allowed statuses are kept as comma-separated text and are split by
 * getFromMulSelect. Date lookups read only the first key-field entry of a bill type, while
 * queryBillInfoByIds goes through the business-data cache instead of the loader.
 */
package kd.bos.ext.fi.ai.v2.fah.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.ai.v2.fah.dto.FahRegBillDTO;
import kd.bos.ext.fi.ai.v2.fah.dto.FahRegBillEntryDTO;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FahRegBillDao {



    private static final String algoKey = "kd.fi.v2.fah.dao.event.RegBillDao";

    private static final String THREAD_CACHE_KEY = "FahRegBillDao.FahRegBillDTOAndFahRegBillEntryDTO";



    /**
     * Entry fields are selected alongside header fields, and the loader treats each returned row
     * as one key-field entry whose header columns repeat.
     */
    private static final String[] selectField = {"id", "enable", "srcbilltype", "srcapp", "srcbillorgfield", "srcbillstatusfield", "writebackplugin", "keyfieldentry.srcbillstatusval", "keyfieldentry.srcbilldatefieldnum", "keyfieldentry.evtstatusfieldnum"};

    /**
     * Trims the whole value, splits on commas and drops blank pieces without trimming each piece:
     * " A,,B " gives [A, B], while "A, B" keeps " B" with its leading space. Null or empty input
     * gives an empty mutable list.
     */
    public static List<String> getFromMulSelect(String value) {
        List<String> multiValues = new ArrayList<>(8);
        if (StringUtils.isEmpty(value)) {
            return multiValues;
        }
        List<String> splitStatus = Arrays.stream(value.trim().split(",")).filter(s -> !s.trim().isEmpty()).collect(Collectors.toList());
        multiValues.addAll(splitStatus);
        return multiValues;
    }

    private static Map<String, FahRegBillDTO> queryResultBatchToDto(QFilter[] queryBatchFilter) {
        Map<String, FahRegBillDTO> billToDTO = new HashMap<>(16);
        try (DataSet rows = QueryServiceHelper.queryDataSet(algoKey, "fah_regbill", StringUtils.join(selectField, ","), queryBatchFilter, null)) {
            for (Row row : rows) {
                // The first row of a bill type builds the DTO from header columns; later rows of
                // the same type, even from another registration, only append entries, so header
                // values come from the first row seen.
                FahRegBillDTO fahRegBillDTO = billToDTO.computeIfAbsent(row.getString("srcbilltype"), (btKey) -> {
                    FahRegBillDTO newDTO = new FahRegBillDTO();
                    newDTO.setId(row.getLong("id"));
                    newDTO.setEnable(row.getString("enable"));
                    newDTO.setSrcBillType(row.getString("srcbilltype"));
                    newDTO.setSrcAppId(row.getString("srcapp"));
                    newDTO.setSrcBillOrgField(row.getString("srcbillorgfield"));
                    newDTO.setSrcBillStatusField(row.getString("srcbillstatusfield"));
                    newDTO.setWriteBackPlugin(row.getString("writebackplugin"));
                    List<FahRegBillEntryDTO> entry = new ArrayList<>(2);
                    newDTO.setEntry(entry);
                    return newDTO;
                });
                // Every row adds one entry built from its status values, business-date field and
                // event-status field.
                FahRegBillEntryDTO entryDTO = new FahRegBillEntryDTO(row.getString("keyfieldentry.srcbillstatusval"), row.getString("keyfieldentry.srcbilldatefieldnum"), row.getString("keyfieldentry.evtstatusfieldnum"));
                fahRegBillDTO.addEntryDTO(entryDTO);
            }
        }
        return billToDTO;
    }

    /**
     * 批量获取注册单据表的数据
     *
     * @param billTypes 可以单个获取，也可以多个获取
     * @return 注册单据对应的DTO列表
     */
    public static List<FahRegBillDTO> batchQueryRegBillByBillType(Collection<String> billTypes) {
        if (billTypes == null || billTypes.isEmpty()) {
            return Collections.emptyList();
        }
        // Only registrations whose enable equals "1" are returned, in map-value order rather than
        // the order of billTypes.
        QFilter[] queryBatchFilter = new QFilter[]{new QFilter("srcbilltype", "in", billTypes), new QFilter("enable", "=", "1")};
        Map<String, FahRegBillDTO> billTypeToDto = queryResultBatchToDto(queryBatchFilter);
        return new ArrayList<>(billTypeToDto.values());
    }

    /**
     * Loads id, srcbilltype and enable through the business-data cache, keyed by primary key, with
     * no enable filter; a null or empty list returns an empty map without querying.
     */
    public static Map<Object, DynamicObject> queryBillInfoByIds(List<Long> pkId) {
        if (pkId == null || pkId.isEmpty()) {
            return new HashMap<>(2);
        }
        QFilter filter = new QFilter("id", "in", pkId);
        return BusinessDataServiceHelper.loadFromCache("fah_regbill", "id,srcbilltype,enable", filter.toArray());
    }

    /**
     * 获取所有启用的单据注册表的信息
     *
     * @return 所有信息
     */
    public static List<FahRegBillDTO> queryAllEnableInfo() {
        QFilter[] queryBatchFilter = new QFilter[]{new QFilter("enable", "=", "1")};
        // The loader returns an empty map when nothing is enabled, and the method then returns an
        // immutable empty list.
        Map<String, FahRegBillDTO> billToDtoMap = queryResultBatchToDto(queryBatchFilter);
        if (billToDtoMap.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(billToDtoMap.values());
    }
    /**
     * 获取所有的单据注册表的单据类型
     *
     * @return 所有启用的单据类型
     */
    public static Set<String> getRegBillNumbers() {
        Set<String> billTypes = new HashSet<>(16);
        // Bill types come from queryAllEnableInfo, so disabled registrations are left out.
        List<FahRegBillDTO> fahRegBillDTOS = queryAllEnableInfo();
        for (FahRegBillDTO dto : fahRegBillDTOS) {
            billTypes.add(dto.getSrcBillType());
        }
        return billTypes;
    }

    /**
     * 查询单据类型随之的允许单据状态
     *
     * @param billType 单据类型
     * @return 单据状态字段与允许的状态值
     */
    public static Tuple<String, List<String>> queryAllowBillStatus(String billType) {
        // Blank input, or a type that is not registered and enabled, yields an empty field name
        // paired with an empty list.
        if (billType == null || billType.isEmpty()) {
            return new Tuple<>("", new ArrayList<>(2));
        }
        List<FahRegBillDTO> fahRegBillDTOS = batchQueryRegBillByBillType(Collections.singleton(billType));
        if (fahRegBillDTOS.isEmpty()) {
            return new Tuple<>("", new ArrayList<>(2));
        }
        FahRegBillDTO fahRegBillDTO = fahRegBillDTOS.get(0);

        // Statuses of all key-field entries are concatenated in entry order without removing
        // duplicates: entries "A,B" and "B,C" give [A, B, B, C].
        List<String> statuses = fahRegBillDTO.getEntry().stream().map(entry -> {
            return getFromMulSelect(entry.getSrcBillStatusVal());
        }).flatMap(Collection::stream).collect(Collectors.toList());
        return new Tuple<>(fahRegBillDTO.getSrcBillStatusField(), statuses);
    }

    /**
     * 获取单据类型的状态的映射
     *
     * @param billTypes 单据类型
     * @return key:单据类型，value:允许的状态值
     */
    public static Map<String, List<String>> getBillType2Status(Collection<String> billTypes) {
        List<FahRegBillDTO> regBillDTOs = batchQueryRegBillByBillType(billTypes);
        // The loader groups by bill type, so each DTO has a distinct key and toMap meets no
        // duplicate; a null or empty billTypes gives an empty map.
        return regBillDTOs.stream().collect(Collectors.toMap(FahRegBillDTO::getSrcBillType, dto -> {
            return dto.getEntry().stream().map(entry -> getFromMulSelect(entry.getSrcBillStatusVal())).flatMap(Collection::stream).collect(Collectors.toList());
        }));
    }

    /**
     * 获取注册单据类型中的业务日期
     *
     * @param srcBillType 源单类型
     * @return 业务日期字段
     */
    public static String querySrcDate(String srcBillType) {
        if (srcBillType == null || srcBillType.isEmpty()) {
            return "";
        }
        List<FahRegBillDTO> fahRegBillDTOS = batchQueryRegBillByBillType(Collections.singleton(srcBillType));
        if (fahRegBillDTOS.isEmpty()) {
            return "";
        }
        // Only the first key-field entry's date field is used, even when a type has several
        // entries.
        return fahRegBillDTOS.get(0).getEntry().get(0).getSrcBillDateFieldNum();
    }

    public static Map<String, String> batchQuerySrcDate(Collection<String> srcBillTypes) {
        if (srcBillTypes == null || srcBillTypes.isEmpty()) {
            return new HashMap<>(2);
        }
        Map<String, String> dateMap = new HashMap<>(2);
        List<FahRegBillDTO> fahRegBillDTOS = batchQueryRegBillByBillType(srcBillTypes);
        for (FahRegBillDTO fahRegBillDTO : fahRegBillDTOS) {
            // Bill types that are not registered and enabled are simply absent from the returned
            // map.
            dateMap.put(fahRegBillDTO.getSrcBillType(), fahRegBillDTO.getEntry().get(0).getSrcBillDateFieldNum());
        }
        return dateMap;
    }

    /**
     * 获取注册单据类型中的业务组织
     *
     * @param srcBillType 源单类型
     * @return 业务组织字段
     */
    public static String querySrcOrg(String srcBillType) {
        if (srcBillType == null || srcBillType.isEmpty()) {
            return "";
        }
        List<FahRegBillDTO> fahRegBillDTOS = batchQueryRegBillByBillType(Collections.singleton(srcBillType));
        if (fahRegBillDTOS.isEmpty()) {
            return "";
        }
        // The organization field comes from the registration header, not from an entry.
        return fahRegBillDTOS.get(0).getSrcBillOrgField();
    }

    public static Map<String, String> batchQuerySrcOrg(Collection<String> srcBillTypes) {
        if (srcBillTypes == null || srcBillTypes.isEmpty()) {
            return new HashMap<>(2);
        }
        List<FahRegBillDTO> fahRegBillDTOS = batchQueryRegBillByBillType(srcBillTypes);
        Map<String, String> orgMap = new HashMap<>(4);
        for (FahRegBillDTO fahRegBillDTO : fahRegBillDTOS) {
            // As with dates, types without an enabled registration have no key in the result.
            orgMap.put(fahRegBillDTO.getSrcBillType(), fahRegBillDTO.getSrcBillOrgField());
        }
        return orgMap;
    }

    public static Map<String, Tuple<String, String>> batchQuerySrcDateAndSrcOrg(Collection<String> srcBillTypes) {
        if (srcBillTypes == null || srcBillTypes.isEmpty()) {
            return new HashMap<>(2);
        }
        List<FahRegBillDTO> fahRegBillDTOS = batchQueryRegBillByBillType(srcBillTypes);
        Map<String, Tuple<String, String>> map = new HashMap<>();
        for (FahRegBillDTO fahRegBillDTO : fahRegBillDTOS) {
            List<FahRegBillEntryDTO> entry = fahRegBillDTO.getEntry();
            // The tuple is (date field, organization field); a type with a null or empty entry
            // list gets an empty date field while still carrying its header organization field.
            if (entry == null || entry.isEmpty()) {
                map.put(fahRegBillDTO.getSrcBillType(), new Tuple<>("", fahRegBillDTO.getSrcBillOrgField()));
            } else {
                map.put(fahRegBillDTO.getSrcBillType(), new Tuple<>(fahRegBillDTO.getEntry().get(0).getSrcBillDateFieldNum(), fahRegBillDTO.getSrcBillOrgField()));
            }
        }
        return map;
    }
}
