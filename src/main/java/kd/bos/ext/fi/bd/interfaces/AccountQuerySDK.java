package kd.bos.ext.fi.bd.interfaces;

import kd.bos.ext.fi.bd.DataSetDTO;
import kd.bos.ext.fi.bd.account.AccountQueryParam;

/**
 * 科目查询统一接口
 */
public interface AccountQuerySDK {

    /***
     * 查询单个科目了余额数据
     */
    DataSetDTO query(AccountQueryParam queryParam);

    /***
     * 查询单个科目了余额数据（含历史）
     */
    DataSetDTO queryWithHistory(AccountQueryParam queryParam);

    /***
     * 查询使用数据科目及历史余额
     */
    DataSetDTO queryUseAccountData(AccountQueryParam queryParam);
    /**
     * 查询单个科目了余额数据
     */
    DataSetDTO queryAllSubordinate(AccountQueryParam queryParam);

    /**
     * 查询单个科目了余额数据
     */
    DataSetDTO queryAllSubordinateLatest(AccountQueryParam queryParam);

    /***
     * 查询单个科目了余额数据，与queryAllSubordinate的区别是会把核算尾数合并起来
     */
    DataSetDTO queryAllSubordinateWithFlex(AccountQueryParam queryParam);

    /***
     * 查询单个科目了余额数据（含历史）
     */
    DataSetDTO queryAllSubordinateWithHistory(AccountQueryParam queryParam);

    /***
     * 查询单个科目了余额数据（含历史）与queryAllSubordinateWithHistory的区别是会把核算尾数合并起来
     */
    DataSetDTO queryAllSubordinateWithHistoryAndFlex(AccountQueryParam queryParam);
}
