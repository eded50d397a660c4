// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;

/** A user-defined function of formulas: the formula engine takes an instance for a context and calls it by name. */
public interface BOSUDFunction {
    String getName();

    Object call(Object... params);

    BOSUDFunction getInstance(ExpressionContext expContext);
}
