// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * An operation that runs the entity operation bound to its key on the bills of the view: the
 * bill of a bill's view, or the selected rows of a list by their primary keys (the operation
 * service reads them from the store).
 */
public class DefaultEntityOperate extends FormOperate {
    /** The most bills one run takes; the stand-in runs all the selected bills at once. */
    protected int getBatchSize() {
        return 10000;
    }

    @Override
    protected OperationResult invokeOperation() {
        OperateOption option = getOption() == null ? OperateOption.create() : getOption();
        if (getView() instanceof IListView) {
            List<Object> ids = new ArrayList<>();
            for (ListSelectedRow row : ((IListView) getView()).getSelectedRows()) {
                ids.add(row.getPrimaryKeyValue());
            }
            return OperationServiceHelper.executeOperate(getOperateKey(), getEntityId(), ids.toArray(), option);
        }
        return OperationServiceHelper.executeOperate(getOperateKey(), getEntityId(),
                new DynamicObject[] {getView().getModel().getDataEntity()}, option);
    }
}
