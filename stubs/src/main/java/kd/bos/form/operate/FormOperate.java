// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.operate;

/** An operation of the form itself: it runs nothing on the entity unless a subclass does. */
public class FormOperate extends AbstractOperate {
}
