// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.operate.result;

/** One message of an operation on a bill. */
public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
