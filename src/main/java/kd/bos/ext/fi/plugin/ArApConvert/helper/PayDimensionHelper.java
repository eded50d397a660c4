/*
 * Finds which dimension fields on a bill's material entry correspond to which fields on its plan
 * entry. getPayDimensionId and hasPayDimension read the dimension reference from the bill. That
 * reference is recdimension on ar_finarbill and paydimension on any other entity.
 * getDimFieldMapping sends the entity number and that id to the bd/sbd RecPayDimensionService and
 * wraps the returned matentry and prentry maps in a DimFieldMappingResult. buildDimensionMappings
 * joins those two maps on dimension member code into pairs of material field name and plan field
 * name. The class keeps no state beyond constants, and the output of getDimFieldMapping is the
 * input of buildDimensionMappings.
 */
package kd.bos.ext.fi.plugin.ArApConvert.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 收付款维度辅助工具类
 */
public class PayDimensionHelper {

    private static final Log logger = LogFactory.getLog(PayDimensionHelper.class);
    /**
     * Cloud, app and service name of the remote business service; all three go with the method
     * name getDimFieldMapping on each lookup.
     */
    private static final String CLOUD_ID = "bd", APP_ID = "sbd", SERVICE_NAME = "RecPayDimensionService";
    /**
     * Keys of the two maps inside the service reply; both maps are keyed by dimension member code.
     */
    private static final String DIM_MAP_KEY_MAT_ENTRY = "matentry";
    private static final String DIM_MAP_KEY_PR_ENTRY = "prentry";

    private static final String ENTITY_FINARBILL = "ar_finarbill";
    private static final String FIELD_PAY_DIMENSION = "paydimension";
    private static final String FIELD_REC_DIMENSION = "recdimension";

    /**
     * 获取收付款维度的字段映射关系
     * @param entityNumber 业务单据标识
     * @param payDimensionId 收付款维度ID
     * @return 包含物料分录和计划分录字段映射的结果对象，参数无效或调用失败时返回null
     */
    public static DimFieldMappingResult getDimFieldMapping(String entityNumber, Long payDimensionId) {
        logger.info("bos-ext-fi-getDimFieldMapping: entityNumber={}, payDimensionId={}", entityNumber, payDimensionId);

        // A null or zero id means there is no dimension to look up, so no remote call is made and
        // the caller gets null, the same as on any failure.
        if (entityNumber == null || payDimensionId == null || payDimensionId == 0) {
            return null;
        }

        try {
            // The reply is cast without a check; a reply that is not a Map throws
            // ClassCastException, which the catch below turns into null.
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                    CLOUD_ID,
                    APP_ID,
                    SERVICE_NAME,
                    "getDimFieldMapping",
                    new Object[]{entityNumber, payDimensionId});

            logger.info("bos-ext-fi-getDimFieldMapping: result{}", result);
            return parseDimFieldMappingResult(result);
        } catch (Exception e) {
            // The exception travels as the last element of the argument array, after the two
            // values for the placeholders.
            logger.error("bos-ext-fi-getDimFieldMapping-error: entityNumber={}, payDimensionId={}",
                    new Object[]{entityNumber, payDimensionId, e});
            return null;
        }
    }

    /**
     * 解析接口返回的Map参数
     * @param result 接口返回的Map结果
     * @return DimFieldMappingResult对象
     */
    private static DimFieldMappingResult parseDimFieldMappingResult(Map<String, Object> result) {
        // A missing or empty reply yields null rather than an empty result object, so callers must
        // check for null.
        if (result == null || result.isEmpty()) {
            return null;
        }

        DimFieldMappingResult mappingResult = new DimFieldMappingResult();

        // 解析matentry：key为维度成员code，value为物料分录的字段路径
        Object matEntryObj = result.get(DIM_MAP_KEY_MAT_ENTRY);
        // If matentry is absent the mapping stays null, and buildDimensionMappings then returns an
        // empty map.
        Map<String, String> matEntryMap = (Map<String, String>) matEntryObj;
        mappingResult.setMatEntryMapping(matEntryMap);

        // 解析prentry：key为维度成员code，value为计划分录的字段路径
        Object prEntryObj = result.get(DIM_MAP_KEY_PR_ENTRY);
        // If prentry is absent the plan mapping stays null, and every material field is then
        // dropped by buildDimensionMappings.
        Map<String, String> prEntryMap = (Map<String, String>) prEntryObj;
        mappingResult.setPlanEntryMapping(prEntryMap);

        return mappingResult;
    }

    /**
     * 根据单据获取收付款维度字段名
     * @param finBill 业务单据
     * @return 维度字段名（recdimension 或 paydimension）
     */
    private static String getDimensionFieldName(DynamicObject finBill) {
        String entityName = finBill.getDataEntityType().getName();
        // Only ar_finarbill uses recdimension; every other entity falls back to paydimension.
        if (ENTITY_FINARBILL.equals(entityName)) {
            return FIELD_REC_DIMENSION;
        }
        return FIELD_PAY_DIMENSION;
    }

    /**
     * 从单据中获取收付款维度ID
     * @param finBill 业务单据
     * @return 收付款维度ID，如果字段不存在或值为空则返回null
     */
    public static Long getPayDimensionId(DynamicObject finBill) {
        if (finBill == null) {
            return null;
        }
        String dimField = getDimensionFieldName(finBill);
        // A bill type without the dimension field returns null instead of failing in
        // getDynamicObject.
        if (!finBill.containsProperty(dimField)) {
            return null;
        }
        DynamicObject payDimension = finBill.getDynamicObject(dimField);
        return payDimension == null ? null : payDimension.getLong("id");
    }

    /**
     * 判断单据是否有收付款维度
     * @param finBill 业务单据
     * @return true-有收付款维度，false-无收付款维度
     */
    public static boolean hasPayDimension(DynamicObject finBill) {
        Long payDimensionId = getPayDimensionId(finBill);
        // Zero counts as no dimension, matching the guard in getDimFieldMapping.
        return payDimensionId != null && payDimensionId != 0;
    }

    /**
     * 构建物料分录和计划分录的维度字段映射关系
     * 将matentry和prentry的维度成员关联，返回物料分录字段名到计划分录字段名的映射
     *
     * @param mappingResult DimFieldMappingResult对象
     * @return Map<String, String> key为物料分录维度字段名，value为计划分录维度字段名
     */
    public static LinkedHashMap<String, String> buildDimensionMappings(DimFieldMappingResult mappingResult) {
        // LinkedHashMap keeps pairs in the order the matentry map yields its entries.
        LinkedHashMap<String, String> dimensionMappings = new LinkedHashMap<>(8);

        if (mappingResult == null) {
            return dimensionMappings;
        }

        // 获取matentry和prentry的映射关系
        Map<String, String> matEntryMapping = mappingResult.getMatEntryMapping();
        Map<String, String> planEntryMapping = mappingResult.getPlanEntryMapping();

        // 如果matentry为空，直接返回空dimensionMappings
        if (matEntryMapping == null || matEntryMapping.isEmpty()) {
            // Without material fields nothing can be paired, so the plan mapping is never read.
            return dimensionMappings;
        }

        // 遍历matentry的映射关系，分别提取matentry和prentry的字段名
        for (Map.Entry<String, String> entry : matEntryMapping.entrySet()) {
            String dimMemberCode = entry.getKey();
            String matFieldPath = entry.getValue();

            // 获取物料分录字段名（作为key）
            String detailKey = extractFieldName(matFieldPath);
            // extractFieldName gives null only for a null or empty path.
            if (detailKey == null) {
                continue;
            }

            // 获取计划分录字段名（作为value）
            String planKey = null;
            // Join on member code: matentry {"D1":"a.x"} with prentry {"D1":"b.y"} gives x -> y. A
            // code found only in matentry, or one whose plan path is empty, adds no pair.
            if (planEntryMapping != null && planEntryMapping.containsKey(dimMemberCode)) {
                String planFieldPath = planEntryMapping.get(dimMemberCode);
                planKey = extractFieldName(planFieldPath);
            }

            if (planKey != null) {
                // If two member codes end in the same material field name, the later pair
                // overwrites the earlier one.
                dimensionMappings.put(detailKey, planKey);
            }
        }

        return dimensionMappings;
    }

    /**
     * 从字段路径中提取字段名
     * 例如："entryentity.coststyle" -> "coststyle"
     *
     * @param fieldPath 字段路径
     * @return 字段名
     */
    private static String extractFieldName(String fieldPath) {
        if (fieldPath == null || fieldPath.isEmpty()) {
            return null;
        }

        int dotIndex = fieldPath.lastIndexOf('.');
        // The last dot must be neither the first nor the last character. "a.b.c" gives "c", while
        // ".x", "x." and "x" are returned unchanged.
        if (dotIndex > 0 && dotIndex < fieldPath.length() - 1) {
            return fieldPath.substring(dotIndex + 1);
        }

        return fieldPath;
    }

    /**
     * 收付款维度字段映射结果对象
     */
    public static class DimFieldMappingResult {

        /**
         * 物料分录字段映射关系
         * key为维度成员code，value为物料分录的字段路径
         */
        private Map<String, String> matEntryMapping;

        /**
         * 计划分录字段映射关系
         * key为维度成员code，value为计划分录的字段路径
         */
        private Map<String, String> planEntryMapping;

        /**
         * The getters and setters hand over the maps themselves, so changes a caller makes to them
         * also show up here.
         */
        public Map<String, String> getMatEntryMapping() {
            return matEntryMapping;
        }

        public void setMatEntryMapping(Map<String, String> matEntryMapping) {
            this.matEntryMapping = matEntryMapping;
        }

        public Map<String, String> getPlanEntryMapping() {
            return planEntryMapping;
        }

        public void setPlanEntryMapping(Map<String, String> planEntryMapping) {
            this.planEntryMapping = planEntryMapping;
        }
    }
}
