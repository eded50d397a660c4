// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
