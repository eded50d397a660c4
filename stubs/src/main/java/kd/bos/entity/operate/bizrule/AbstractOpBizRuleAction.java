// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.operate.bizrule;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * A rule bound to an operation in the entity's metadata ("rules"). The operation service makes it
 * by class name and fires its events: onAddValidators before validation, endOperationTransaction
 * inside the transaction after the operation's work, afterExecuteOperationTransaction after it.
 */
public abstract class AbstractOpBizRuleAction {
    protected MainEntityType billEntityType;
    private OperateOption option;

    /** Host side: the entity and option of the operation the rule runs in. */
    public void setContext(MainEntityType billEntityType, OperateOption option) {
        this.billEntityType = billEntityType;
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
