// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.validate;

/** How grave a message on a bill is: only Error (and FatalError) stop the bill. */
public enum ErrorLevel {
    Warning, Error, FatalError
}
