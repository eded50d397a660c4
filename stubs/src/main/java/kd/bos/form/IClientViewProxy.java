// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form;

/** Actions sent to the client side of a view; the stand-in records them. */
public interface IClientViewProxy {
    void addAction(String action, Object argument);
}
