// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.kdtx.sdk.session;

import kd.bos.kdtx.sdk.session.ec.ECSession;

/** Distributed transactions: here only eventual-consistency sessions (see ECSession). */
public class DtxFactory {
    public static ECSession createEC(String name) {
        return new ECSession(name);
    }
}
