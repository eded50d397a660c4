// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.formula;

/** What a formula is evaluated against. */
public interface ExpressionContext {
}
