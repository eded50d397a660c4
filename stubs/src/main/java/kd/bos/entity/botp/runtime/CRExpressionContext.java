// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.ExpressionContext;

/** The context of a conversion rule's formula: the source row it is evaluated on. */
public class CRExpressionContext implements ExpressionContext {
    private final DynamicObject activeRow;

    /** Host side: the context of that source row. */
    public CRExpressionContext(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    public DynamicObject getActiveRow() {
        return activeRow;
    }
}
