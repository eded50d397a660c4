/*
 * Contract for a plugin that serves as a custom business data source. It describes the entities it
 * supports, lists the ids of source bills that need processing, narrows given ids to valid ones,
 * writes a business event status back to bills, and returns bill data as a DataSet. Each call
 * takes its own parameter object from the models package, and each of those objects carries the
 * registered bill type.
 */
package kd.bos.ext.fi.ai.v2.fah.datasource.common;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.v2.fah.datasource.common.models.FahBaseSourceBillParam;
import kd.bos.ext.fi.ai.v2.fah.datasource.common.models.FahSupportedEntityInfo;
import kd.bos.ext.fi.ai.v2.fah.datasource.common.models.QueryNeedProcessSourceBillParam;
import kd.bos.ext.fi.ai.v2.fah.datasource.common.models.QuerySourceBillParam;
import kd.bos.ext.fi.ai.v2.fah.datasource.common.models.UpdateSourceBillParam;
import kd.sdk.annotation.SdkPublic;

/**
 * 提供自定义业务数据源的插件
 */
@SdkPublic
public interface IFahCustomXLADataSource {

    /**
     * 获取支持的实体版本
     *
     * @return 版本
     */
    String getVersion();

    /**
     * 是否直接提供主实体类型，如果为true，则使用插件提供的主实体类型
     *
     * @return 默认是false
     * @see IFahCustomXLADataSource#getAllSupportEntityTypes(String, Map)
     */
    default boolean directProvideMainEntityType() {
        // Boolean.FALSE is unboxed to the primitive false, so an implementation that doesn't
        // override this keeps the default described above.
        return Boolean.FALSE;
    }

    /**
     * Main entity type for the registered bill type and the plugin registration params; per the
     * doc above, it is used only when directProvideMainEntityType returns true.
     */
    MainEntityType getRegisterEntityType(String registerBillType, Map<String, String> pluginRegisterParam);

    /**
     * 获取所有支持的实体
     *
     * @param registerBillType 登记单据标识
     * @param pluginRegisterParam 插件登记参数
     * @return 支持的实体信息
     */
    FahSupportedEntityInfo getAllSupportEntityTypes(String registerBillType, Map<String, String> pluginRegisterParam);

    /**
     * 获取需要处理的业务单据ID
     */
    Iterator<Long> getNeedProcessBillIds(QueryNeedProcessSourceBillParam queryParam);

    /**
     * 根据单据ID和单据登记标识来筛选出合法的业务单据
     *
     * @param queryParam 查询参数
     * @return 合法的业务单据ID
     */
    List<Long> checkBillValidAcctStatus(FahBaseSourceBillParam queryParam);

    /**
     * 根据单据ID和单据登记标识来更新业务单据的业务事件状态
     *
     * @param updateParam 更新参数
     */
    boolean updateBillEventStatus(UpdateSourceBillParam updateParam);

    /**
     * 查询业务数据
     *
     * @param qSourceParam 查询参数
     * @return 查询结果
     */
    DataSet queryBillData(QuerySourceBillParam qSourceParam);

}
