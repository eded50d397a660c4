// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

/** The validators of an operation, which its rules may add to. */
public class AddValidatorsEventArgs {
    private final List<AbstractValidator> validators;

    /** Host side: the operation's list of validators (adding here adds to the operation). */
    public AddValidatorsEventArgs(List<AbstractValidator> validators) {
        this.validators = validators;
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }
}
