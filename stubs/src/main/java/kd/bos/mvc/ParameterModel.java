// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.mvc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IParameterModel;

/** The data of a parameter form, for one org. */
public class ParameterModel extends FormDataModel implements IParameterModel {
    private final Long orgId;

    /** Host side: the model of the view over the entity, for the org. */
    public ParameterModel(DynamicObject dataEntity, FormView view, Long orgId) {
        super(dataEntity, view);
        this.orgId = orgId;
    }

    @Override
    public Long getOrgId() {
        return orgId;
    }
}
