package kd.bos.ext.fi.invoice;

import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.invoice.param.InvoiceResult;

/**
 * 发票明细查询插件：各业务应用实现，总账按应用取实现类查询单据关联的发票。
 */
public interface IViewInvoicePlugin {

    /**
     * @param billMap 单据标识到单据 id 的映射
     * @return 单据关联的发票
     */
    List<InvoiceResult> view(Map<String, List<Long>> billMap);
}
