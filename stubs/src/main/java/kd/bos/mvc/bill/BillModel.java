// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.FormView;

/** The data of a bill's view. */
public class BillModel extends FormDataModel implements IBillModel {
    /** Host side: the model of the view over the bill. */
    public BillModel(DynamicObject dataEntity, FormView view) {
        super(dataEntity, view);
    }

    @Override
    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }
}
