/*
 * Writes a has-voucher mark onto bills after a voucher is created or deleted, taking one of three
 * paths by entity number. The three listed entities get their fvoucherflag column set by direct
 * SQL on their own table. fa_card_fin rows are read back and then updated in batches keyed by
 * number, org and depreuseid. Any other entity goes to the inherited write-back only if its
 * metadata has a field aliased fhasvoucher, and the overridden hooks supply that field, the values
 * for create and delete, and the route. validate runs ahead of the write-back and checks only
 * deletes, collecting an error reason per bill id.
 */
package kd.fi.fa.formplugin.dap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;

/**
 * 单据回写凭证标记实现。
 *
 */
public class FaBillWriteBackVoucher extends AbstractDapWriteBackImpl {

    /**
     * Entities whose table is updated directly through a flag column instead of through the
     * inherited write-back.
     */
    private static final List<String> SPECIAL_BILL_NUMBER = Arrays.asList("fa_change_dept", "fa_mergebill", "fa_assetsplitbill");
    /**
     * Entity number of the card whose rows are re-read so that every row sharing the same number,
     * org and depreuseid is updated.
     */
    private static String FIN_BILL_NUMBER = "fa_card_fin";


    /**
     * 回写标记到单据上。
     * @param operation 操作动作。生成凭证为Create；删除凭证为Delete；
     * @param billEntityNumber 单据实体编码。
     * @param billToVch 关联查询得到的单据关联凭证的映射关系。
     */
    @Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        //特殊单据回写凭证标记字段
       if(SPECIAL_BILL_NUMBER.contains(billEntityNumber)){
           // The entity alias is used as the table name in the update statement.
           MainEntityType mt = EntityMetadataCache.getDataEntityType(billEntityNumber);
           if (VoucherOperation.Create == operation) {
               // Bill ids are joined into the IN list, so ids 5 and 7 give "fid in (5,7)"; create
               // writes "C".
               DB.execute(getDBRoute(), "update "+mt.getAlias()+" set fvoucherflag = ?  where fid in ("
                       + StringUtils.join(billToVch.keySet().toArray(), ',') + ")", new Object[]{"C"});
           } else if(VoucherOperation.Delete==operation){
               // Delete writes "B" over the same id list; any other operation leaves the rows
               // untouched.
               DB.execute(getDBRoute(), "update "+mt.getAlias()+" set fvoucherflag = ?  where fid in ("
                       + StringUtils.join(billToVch.keySet().toArray(), ',') + ")", new Object[]{"B"});
           }
       } else if(FIN_BILL_NUMBER.equals(billEntityNumber)){
           // These ids only select card rows; the updates below match on the triple read from
           // those rows, not on fid.
           final Set<Long> finIdSet =billToVch.keySet();
           //查询财务信息
           SqlBuilder queryFinCardSql = new SqlBuilder();
           queryFinCardSql.append("select fnumber,forg,fdepreuseid from t_fa_card_fin where", new Object[0]);
           queryFinCardSql.appendIn("fid",finIdSet.toArray());
           // try-with-resources closes the DataSet once the loop of whichever branch runs has
           // consumed it.
           try (DataSet finDs = DB.queryDataSet("kd.fi.fa.formplugin.dap.FaBillWriteBackVoucher", DBRoute.of("fa"), queryFinCardSql)) {
               //批量更新财务卡片
               List<Object[]> updateParams = new ArrayList<>(16);
               // Create sets fhasvoucher to '1' on every row matching each selected card's number,
               // org and depreuseid.
               if (VoucherOperation.Create == operation) {
                   String updateSql = "update t_fa_card_fin set fhasvoucher = '1' where fnumber = ? and forg = ? and fdepreuseid = ?;";
                   for (Row fin : finDs) {
                       String fnumber = fin.getString("fnumber");
                       long orgId = fin.getLong("forg");
                       Long depreUseId = fin.getLong("fdepreuseid");
                       Object[] param = {fnumber, orgId, depreUseId};
                       updateParams.add(param);
                       // Flushes at 10000 parameter rows to keep the batch bounded; for 25000
                       // rows, two batches of 10000 run inside the loop and the remaining 5000
                       // after it.
                       if (updateParams.size() >= 10000) {
                           DB.executeBatch(DBRoute.of("fa"), updateSql, updateParams);
                           updateParams.clear();
                       }
                   }
                   // Sends the partial remainder; skipped when no rows were read or the count was
                   // an exact multiple of 10000.
                   if (updateParams.size() > 0) {
                       DB.executeBatch(DBRoute.of("fa"), updateSql, updateParams);
                   }
               }else if(VoucherOperation.Delete == operation){
                   // Delete mirrors the create path but writes '0'.
                   String updateSql = "update t_fa_card_fin set fhasvoucher = '0' where fnumber = ? and forg = ? and fdepreuseid = ?;";
                   for (Row fin : finDs) {
                       String fnumber = fin.getString("fnumber");
                       long orgId = fin.getLong("forg");
                       Long depreUseId = fin.getLong("fdepreuseid");
                       Object[] param = {fnumber, orgId, depreUseId};
                       updateParams.add(param);
                       if (updateParams.size() >= 10000) {
                           DB.executeBatch(DBRoute.of("fa"), updateSql, updateParams);
                           updateParams.clear();
                       }
                   }
                   if (updateParams.size() > 0) {
                       DB.executeBatch(DBRoute.of("fa"), updateSql, updateParams);
                   }
               }
           }
       } else {
           //判断单据是否有"是否生成凭证"字段
           long voucherFieldCount = EntityMetadataCache.getDataEntityType(billEntityNumber).getAllFields().values().
                   stream().filter(v -> "fhasvoucher".equals(v.getAlias())).count();
           // Entities without a field aliased fhasvoucher are skipped silently, so delegation
           // happens only when that column exists.
           if (voucherFieldCount > 0) {
               super.writeBack(operation, billEntityNumber, billToVch);
           }
       }
    }

    /**
     * 单据上是否生成凭证字段
     * @return
     */
    @Override
    protected String getVchStatusField() {
        // Same alias the else branch of writeBack looks for before delegating.
        return "fhasvoucher";
    }

    /**
     * 生成凭证时的默认值
     * @return
     */
    @Override
    protected Object getVchEnableStatus() {
        // Boolean true for create, whereas the direct card update writes the string '1'.
        return true;
    }

    /**
     * 删除凭证时的默认值
     * @return
     */
    @Override
    protected Object getVchDisableStatus() {
        // Boolean false for delete, whereas the direct card update writes the string '0'.
        return false;
    }

    /**
     * 获取对应的数据库路由
     * @return
     */
    @Override
    protected DBRoute getDBRoute() {
        // The special-bill updates reach this route through getDBRoute, while the card path names
        // "fa" directly.
        return DBRoute.of("fa");
    }

    /**
     * 回写前校验方法。允许对某条记录报错，将错误原因返回。
     * @param operation
     * @param billEntityNumber
     * @param billToVch
     * @return key为待报错的单据Id，value为报错原因。
     */
    @Override
    public Map<Long, String> validate(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        // Sized to the input; for any operation other than Delete it stays empty, so nothing is
        // rejected.
        Map<Long, String> resultMap = new HashMap<>(billToVch.size());
        // Entries with a null voucher are dropped before mapping, which keeps getId from being
        // called on null.
        if (VoucherOperation.Delete == operation) {
            //构造单据Id与凭证id映射关系进行校验
            Map<Long, Long> billToVchIdMap = billToVch.entrySet().stream().filter(v-> v.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().getId()));
            //凭证日期控制
            AccDateValidateUtil.validateAccDateDelete(billEntityNumber, billToVchIdMap, resultMap);
        }
        // Keys are bill ids to reject and values the reasons; empty means every bill may proceed.
        return resultMap;
    }
}
