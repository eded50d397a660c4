// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.service.operation.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.service.operation.EntityOperateService;

/** Runs an operation's validators, in order, each on all the bills of the pass (a step each, see EntityOperateService). */
public class ValidationService {
    private final List<AbstractValidator> validators = new ArrayList<>();

    /** The validators (the list itself). */
    public List<AbstractValidator> getValidators() {
        return validators;
    }

    public ValidateResultCollection validate(ValidateContext validateContext) {
        ValidateResultCollection results = new ValidateResultCollection();
        for (AbstractValidator validator : validators) {
            List<Object> ids = new ArrayList<>();
            for (ExtendedDataEntity bill : validateContext.getDataEntities()) {
                ids.add(bill.getBillPkId());
            }
            // Each validator run is added to EntityOperateService's list of steps, which the
            // platform's service does not do.
            EntityOperateService.getSteps().add(validateContext.getBillEntityType().getName() + "."
                    + validateContext.getOperateKey() + ": validator " + validator.getClass().getName() + " on " + ids);
            validator.setContext(validateContext, results);
            validator.validate();
        }
        return results;
    }
}
